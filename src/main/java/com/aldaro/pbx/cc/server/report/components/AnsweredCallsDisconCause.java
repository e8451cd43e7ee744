/*
 * Adds up answered calls per hang-up cause over every list given to process, then answers the
 * totals through Calls.counts, sorted by cause.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.util.List;
import java.util.TreeMap;

/**
 * Answered calls by the side that hung up (COMPLETEAGENT, COMPLETECALLER). One {cause, calls,
 * pcalls} row each.
 */
public class AnsweredCallsDisconCause implements ReportComponent<AnsweredCallsDisconCauseBean> {

	private TreeMap<String, Long> counts = new TreeMap<String, Long>();

	@Override
	public void process(List<AnsweredCallsDisconCauseBean> list) {
		if (list != null) {
			for (AnsweredCallsDisconCauseBean b : list) {
				// Equal causes are summed, so counts split across lists still give one row per
				// cause.
				counts.merge(b.getCause(), b.getCalls(), Long::sum);
			}
		}
	}

	@Override
	public String toJsonResponse() {
		return Calls.counts("cause", counts);
	}

}
