/*
 * Keeps every transfer bean given to process, in arrival order, with their call sum, so each row's
 * pcalls is its share of that sum. Beans with the same agent and destination are kept as separate
 * rows, not merged.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Transferred calls: one row {agent, extension, context, calls, pcalls} per agent and destination,
 * pcalls being its share of all the transfers.
 */
public class AnsweredCallsTransfers implements ReportComponent<AnsweredCallsTransfersBean> {

	private List<AnsweredCallsTransfersBean> list = new ArrayList<AnsweredCallsTransfersBean>();
	private long total;

	@Override
	public void process(List<AnsweredCallsTransfersBean> list) {
		if (list != null) {
			for (AnsweredCallsTransfersBean b : list) {
				this.list.add(b);
				// The total spans all lists given so far; e.g. beans of 3 and 1 calls give pcalls
				// 75.0 and 25.0.
				total += b.getCalls();
			}
		}
	}

	@Override
	public String toJsonResponse() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (AnsweredCallsTransfersBean b : list) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("agent", b.getAgent());
			row.put("extension", b.getExtension());
			row.put("context", b.getContext());
			row.put("calls", b.getCalls());
			row.put("pcalls", Calls.percent(b.getCalls(), total));
			rows.add(row);
		}
		return Calls.response(rows);
	}

}
