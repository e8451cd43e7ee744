/*
 * Puts each completed call into the smallest wait that covers its hold time, then reports running
 * totals. Each call to process adds to the same counts, so toJsonResponse covers every list given
 * so far.
 */
package com.aldaro.pbx.cc.server.report.components;

import com.aldaro.pbx.cc.server.report.queuelog.QueueLogRow;
import com.aldaro.pbx.server.manager.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Service level: of the answered calls (COMPLETEAGENT, COMPLETECALLER), how many were answered
 * within each wait, by their hold time (data1). A call held exactly as long as a wait is within
 * it. Rows {wait, calls (within the wait), delta (within it but not the wait before), pcalls}.
 */
public class AnsweredCallsServiceLevel implements ReportComponent<QueueLogRow> {

	private static final int[] WAITS = { 15, 30, 45, 60, 75, 90 };

	private long[] delta = new long[WAITS.length];
	private long answered;

	@Override
	public void process(List<QueueLogRow> list) {
		if (list == null) {
			return;
		}
		for (QueueLogRow r : list) {
			if ("COMPLETEAGENT".equals(r.getEventName()) || "COMPLETECALLER".equals(r.getEventName())) {
				answered++;
				long h = Utils.parseLongIfNull(r.getData1(), 0L);
				// Only the first wait that covers h is counted: a hold of 20 goes to the 30 wait
				// alone. A hold over 90 fits no wait, so it counts in answered but in no row, and
				// the 90 row then stays below 100 percent.
				for (int i = 0; i < WAITS.length; i++) {
					if (h <= WAITS[i]) {
						delta[i]++;
						break;
					}
				}
			}
		}
	}

	@Override
	public String toJsonResponse() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		long calls = 0;
		for (int i = 0; i < WAITS.length; i++) {
			// This is a running sum. With delta {2, 1, 0, ...} and 4 answered, the 15 row shows
			// calls 2 (50.0) and the 30 row shows calls 3 (75.0).
			calls += delta[i];
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("wait", WAITS[i]);
			row.put("calls", calls);
			row.put("delta", delta[i]);
			row.put("pcalls", Calls.percent(calls, answered));
			rows.add(row);
		}
		return Calls.response(rows);
	}

}
