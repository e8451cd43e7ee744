/*
 * Holds one agent's answered-call totals as AnsweredCallsByAgentCreator reads them from the
 * total_calls2, total_hold2 and total_time2 columns; the values never change after construction.
 */
package com.aldaro.pbx.cc.server.report.components;

/**
 * Answered calls of one agent: their number and summed hold and talk seconds.
 */
public class AnsweredCallsByAgentBean {

	/**
	 * The label from the agents map when it has one, otherwise the queue_log agent name.
	 */
	private String agent;
	private long calls;
	private long holdtime;
	private long calltime;

	public AnsweredCallsByAgentBean(String agent, long calls, long holdtime, long calltime) {
		this.agent = agent;
		this.calls = calls;
		this.holdtime = holdtime;
		this.calltime = calltime;
	}

	public String getAgent() {
		return agent;
	}

	public long getCalls() {
		return calls;
	}

	public long getHoldtime() {
		return holdtime;
	}

	public long getCalltime() {
		return calltime;
	}

}
