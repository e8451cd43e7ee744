/*
 * Carries a queue id and an epoch-second time, filled through setters and read by JSON
 * serialization of its fields.
 */
package com.aldaro.pbx.cc.server.report.components;

/**
 * Since when (epoch seconds) an agent is in a queue, or paused in it; sent to the client as JSON.
 */
public class AgentQueueTimeBean {

	private String queue_id;
	private long time_unix;

	public void setQueue_id(String queue_id) {
		this.queue_id = queue_id;
	}

	public void setTime_unix(long time_unix) {
		this.time_unix = time_unix;
	}

}
