/*
 * Carries one call record's start time and billed seconds, the two values the traffic report reads
 * from each row.
 */
package com.aldaro.pbx.cc.server.manager.cdr.components;

import java.util.Date;

public class CDRCalls4TrafficBean {
	
	private Date calldate;
	private Long billsec;
	
	public Date getCalldate() {
		return calldate;
	}
	
	public void setCalldate(Date calldate) {
		this.calldate = calldate;
	}
	
	public Long getBillsec() {
		return billsec;
	}
	
	public void setBillsec(Long billsec) {
		this.billsec = billsec;
	}
	
}
