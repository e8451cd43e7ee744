/*
 * Carries one queue_log event, filled by QueueLogCreator and read by Calls,
 * AnsweredCallsServiceLevel and CallsByQueue; the values never change after construction.
 */
package com.aldaro.pbx.cc.server.report.queuelog;

/**
 * One queue_log event as the report queries read it: when (epoch seconds), where, what, and
 * the first two data fields (on completions data1 is the hold time and data2 the talk time, in
 * seconds).
 */
public class QueueLogRow {

	/**
	 * Epoch seconds; Calls multiplies them by 1000 to build dates.
	 */
	private long timeId;
	private String queueName;
	private String eventName;
	/**
	 * Kept as text; Calls and AnsweredCallsServiceLevel parse it as a number only for completion
	 * events.
	 */
	private String data1;
	private String data2;

	public QueueLogRow(long timeId, String queueName, String eventName, String data1, String data2) {
		this.timeId = timeId;
		this.queueName = queueName;
		this.eventName = eventName;
		this.data1 = data1;
		this.data2 = data2;
	}

	public long getTimeId() {
		return timeId;
	}

	public String getQueueName() {
		return queueName;
	}

	public String getEventName() {
		return eventName;
	}

	public String getData1() {
		return data1;
	}

	public String getData2() {
		return data2;
	}

}
