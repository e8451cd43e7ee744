/*
 * A transfer count for one agent, extension and context, built by AnsweredCallsTransfersCreator
 * and listed unchanged by AnsweredCallsTransfers.
 */
package com.aldaro.pbx.cc.server.report.components;

/**
 * Transfers by one agent to one destination: the TRANSFER event's data1 (extension) and data2
 * (context).
 */
public class AnsweredCallsTransfersBean {

	private String agent;
	private String extension;
	private String context;
	/**
	 * The number of TRANSFER events for this agent and destination.
	 */
	private long calls;

	public AnsweredCallsTransfersBean(String agent, String extension, String context, long calls) {
		this.agent = agent;
		this.extension = extension;
		this.context = context;
		this.calls = calls;
	}

	public String getAgent() {
		return agent;
	}

	public String getExtension() {
		return extension;
	}

	public String getContext() {
		return context;
	}

	public long getCalls() {
		return calls;
	}

}
