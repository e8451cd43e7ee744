/*
 * Counts the given queue-log rows per event name and hands the totals to Calls.counts to build the
 * response.
 */
package com.aldaro.pbx.cc.server.report.components;

import com.aldaro.pbx.cc.server.report.queuelog.QueueLogRow;

import java.util.List;
import java.util.TreeMap;

/**
 * Unanswered calls by how they ended: ABANDON (the caller hung up) or EXITWITHTIMEOUT (the
 * queue's timeout). One {cause, calls, pcalls} row each.
 */
public class AbandonedCallsDisconCause implements ReportComponent<QueueLogRow> {

	private TreeMap<String, Long> counts = new TreeMap<String, Long>();

	@Override
	public void process(List<QueueLogRow> list) {
		if (list != null) {
			for (QueueLogRow r : list) {
				// Example: two ABANDON rows and one EXITWITHTIMEOUT row give ABANDON=2 and
				// EXITWITHTIMEOUT=1 in sorted key order; counts accumulate over repeated process
				// calls.
				counts.merge(r.getEventName(), 1L, Long::sum);
			}
		}
	}

	@Override
	public String toJsonResponse() {
		return Calls.counts("cause", counts);
	}

}
