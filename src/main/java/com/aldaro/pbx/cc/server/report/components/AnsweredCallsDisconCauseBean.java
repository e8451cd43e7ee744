/*
 * Pairs a hang-up cause with its call count, read from the causeName and calls columns; the values
 * never change after construction.
 */
package com.aldaro.pbx.cc.server.report.components;

/**
 * Answered calls that ended the same way (COMPLETEAGENT: the agent hung up, COMPLETECALLER: the
 * caller did).
 */
public class AnsweredCallsDisconCauseBean {

	private String cause;
	private long calls;

	public AnsweredCallsDisconCauseBean(String cause, long calls) {
		this.cause = cause;
		this.calls = calls;
	}

	public String getCause() {
		return cause;
	}

	public long getCalls() {
		return calls;
	}

}
