/*
 * Reports only the unanswered figures gathered by Calls, as rows added through its add helper.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The unanswered part of Calls: calls the caller abandoned and calls that left the queue on its
 * timeout.
 */
public class AbandonedCalls extends Calls {

	public AbandonedCalls() {
		super(null, null);
	}

	@Override
	public String toJsonResponse() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Both percentages share the unanswered total as base; e.g. 3 abandoned and 1 timeout give
		// unanswered 4, percent(3, 4) and percent(1, 4).
		add(rows, "unanswered", abandoned + timeout);
		add(rows, "abandoned", abandoned);
		add(rows, "pabandoned", percent(abandoned, abandoned + timeout));
		add(rows, "timeout", timeout);
		add(rows, "ptimeout", percent(timeout, abandoned + timeout));
		return response(rows);
	}

}
