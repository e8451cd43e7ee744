/*
 * Holds one agent call event as plain fields with getters and setters, and nothing here checks or
 * converts them. The raw duration stays in data2, while call_time carries a formatted copy that is
 * set alongside it. toString is for log output only and reports the event's age rather than its
 * time.
 */
package com.aldaro.pbx.cc.server.report.components;

import org.apache.log4j.Logger;

/**
 * One row of agent call data, filled from a query row by AgentCallCreator. Gson sends it to the
 * client with its field names as the JSON keys.
 */
public class AgentCallBean {

	public static Logger logger = Logger.getLogger(AgentCallBean.class);

	private static final String SEP = ",";
	
	private long id;
	private String queue_id;
	private String agent;
	private String caller_id;
	/**
	 * Read as whole seconds since the epoch, since toString compares it with the current time in
	 * seconds.
	 */
	private long time_unix;
	private String event;
	private String data2;
	private String call_time;
	private String call_date;
	private String callid;
	
	public AgentCallBean() {
		super();
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getQueue_id() {
		return queue_id;
	}

	public void setQueue_id(String queue) {
		this.queue_id = queue;
	}

	public long getTime_unix() {
		return time_unix;
	}

	public void setTime_unix(long time_unix) {
		this.time_unix = time_unix;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	@Override
	public String toString() {
		// This is the age in seconds: with ct at 1000 and time_unix at 940 the output shows 60,
		// and an unset time_unix of 0 makes it show the full current epoch second count.
		long ct = System.currentTimeMillis()/1000;
		return "AgentCallBean: "+ getId() + SEP + getQueue_id() + SEP +
			getAgent() + SEP + (ct - getTime_unix()) + SEP + getEvent();
	}

	public String getCaller_id() {
		return caller_id;
	}

	public void setCaller_id(String caller_id) {
		this.caller_id = caller_id;
	}

	public String getData2() {
		return data2;
	}

	public void setData2(String data2) {
		this.data2 = data2;
	}

	public String getCall_time() {
		return call_time;
	}

	public void setCall_time(String duration) {
		this.call_time = duration;
	}

	public String getCall_date() {
		return call_date;
	}

	public void setCall_date(String call_date) {
		this.call_date = call_date;
	}

	public String getCallid() {
		return callid;
	}

	public void setCallid(String callid) {
		this.callid = callid;
	}
	
}
