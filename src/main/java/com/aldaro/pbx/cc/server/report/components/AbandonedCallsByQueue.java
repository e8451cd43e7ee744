/*
 * Counts the given queue-log rows per queue name and hands the totals to Calls.counts to build the
 * response.
 */
package com.aldaro.pbx.cc.server.report.components;

import com.aldaro.pbx.cc.server.report.queuelog.QueueLogRow;

import java.util.List;
import java.util.TreeMap;

/**
 * Unanswered calls (ABANDON, EXITWITHTIMEOUT) by queue. One {queue, calls, pcalls} row each.
 */
public class AbandonedCallsByQueue implements ReportComponent<QueueLogRow> {

	/**
	 * A TreeMap keeps the rows sorted by queue name; counts add up across process calls, and a
	 * null list adds nothing.
	 */
	private TreeMap<String, Long> counts = new TreeMap<String, Long>();

	@Override
	public void process(List<QueueLogRow> list) {
		if (list != null) {
			for (QueueLogRow r : list) {
				counts.merge(r.getQueueName(), 1L, Long::sum);
			}
		}
	}

	@Override
	public String toJsonResponse() {
		return Calls.counts("queue", counts);
	}

}
