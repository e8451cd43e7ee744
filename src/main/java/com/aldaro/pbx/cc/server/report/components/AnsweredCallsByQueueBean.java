/*
 * One queue name and its answered-call count, built by AnsweredCallsByQueueCreator from the
 * queueName and total_calls2 columns.
 */
package com.aldaro.pbx.cc.server.report.components;

/**
 * Answered calls of one queue.
 */
public class AnsweredCallsByQueueBean {

	private String queue;
	private long calls;

	public AnsweredCallsByQueueBean(String queue, long calls) {
		this.queue = queue;
		this.calls = calls;
	}

	public String getQueue() {
		return queue;
	}

	public long getCalls() {
		return calls;
	}

}
