/*
 * Joins answered counts per queue, taken from the query beans, with unanswered counts taken from
 * queue_log rows, in one sorted map, then answers one row per queue. processAnswered and
 * processAbandoned may be called in either order, and more than once, before toJsonResponse.
 */
package com.aldaro.pbx.cc.server.report.components;

import com.aldaro.pbx.cc.server.report.queuelog.QueueLogRow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Calls by queue: answered calls (counted by the query) and unanswered ones (the ABANDON and
 * EXITWITHTIMEOUT rows) of each queue, in one row {queue, received, answered, panswered,
 * unanswered, punanswered} per queue that has either.
 */
public class CallsByQueue {

	/**
	 * For each queue name, index 0 holds the answered count and index 1 the unanswered count.
	 */
	private TreeMap<String, long[]> queues = new TreeMap<String, long[]>();

	/**
	 * Creates the zeroed pair on first use, so a queue with only one kind of call still gets a
	 * row.
	 */
	private long[] queue(String name) {
		long[] calls = queues.get(name);
		if (calls == null) {
			calls = new long[2];
			queues.put(name, calls);
		}
		return calls;
	}

	public void processAnswered(List<AnsweredCallsByQueueBean> list) {
		if (list != null) {
			for (AnsweredCallsByQueueBean b : list) {
				queue(b.getQueue())[0] += b.getCalls();
			}
		}
	}

	public void processAbandoned(List<QueueLogRow> list) {
		if (list != null) {
			for (QueueLogRow r : list) {
				// Every row given counts once as unanswered, whatever its event.
				queue(r.getQueueName())[1]++;
			}
		}
	}

	public String toJsonResponse() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, long[]> e : queues.entrySet()) {
			long[] calls = e.getValue();
			long received = calls[0] + calls[1];
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("queue", e.getKey());
			row.put("received", received);
			row.put("answered", calls[0]);
			// E.g. 8 answered and 2 unanswered give received 10, panswered 80.0 and punanswered
			// 20.0.
			row.put("panswered", Calls.percent(calls[0], received));
			row.put("unanswered", calls[1]);
			row.put("punanswered", Calls.percent(calls[1], received));
			rows.add(row);
		}
		return Calls.response(rows);
	}

}
