/*
 * Immutable holder of a queue id, an epoch-second time and an event name, built once per
 * result-set row by AgentTimeCreator.
 */
package com.aldaro.pbx.cc.server.report.components;

/**
 * An agent's queue event and its time (epoch seconds).
 */
public class AgentTimeBean {

	private String queue_id;
	private long time_unix;
	private String event;

	public AgentTimeBean(String queue_id, long time_unix, String event) {
		this.queue_id = queue_id;
		this.time_unix = time_unix;
		this.event = event;
	}

	public String getQueue_id() {
		return queue_id;
	}

	public long getTime_unix() {
		return time_unix;
	}

	public String getEvent() {
		return event;
	}

}
