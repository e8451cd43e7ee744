/*
 * Holds an agent's last queue event as QueueAgentLastStateCreator reads it, and renders it as one
 * comma-joined line.
 */
package com.aldaro.pbx.cc.server.report.components;

/**
 * The last membership or pause event of an agent in a queue.
 */
public class QueueAgentLastStateBean {

	private static final String SEP = ",";

	private String agent;
	private String queue;
	private long timeId;
	private String event;

	public QueueAgentLastStateBean(String agent, String queue, long timeId, String event) {
		this.agent = agent;
		this.queue = queue;
		this.timeId = timeId;
		this.event = event;
	}

	/**
	 * "agent,queue,event,seconds since the event" for the queue monitor.
	 */
	public String toString4QM(long nowEpochSec) {
		// E.g. timeId 940 and now 1000 give agent,queue,event,60. Commas inside the values are
		// passed through unchanged.
		return agent + SEP + queue + SEP + event + SEP + (nowEpochSec - timeId);
	}

}
