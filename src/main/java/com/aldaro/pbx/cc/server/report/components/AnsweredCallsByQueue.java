/*
 * Sums answered calls per queue over every list passed to process, then answers them through
 * Calls.counts, sorted by queue name.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.util.List;
import java.util.TreeMap;

/**
 * Answered calls by queue. One {queue, calls, pcalls} row each.
 */
public class AnsweredCallsByQueue implements ReportComponent<AnsweredCallsByQueueBean> {

	private TreeMap<String, Long> counts = new TreeMap<String, Long>();

	@Override
	public void process(List<AnsweredCallsByQueueBean> list) {
		if (list != null) {
			for (AnsweredCallsByQueueBean b : list) {
				// A queue that appears twice, in one list or across calls, has its counts added;
				// e.g. 3 and 4 give 7.
				counts.merge(b.getQueue(), b.getCalls(), Long::sum);
			}
		}
	}

	@Override
	public String toJsonResponse() {
		return Calls.counts("queue", counts);
	}

}
