/*
 * Holds one row of per-extension call statistics: total, inbound and outbound call counts with the
 * matching billed seconds. CDRCallsByExt reads these fields through the getters when it writes its
 * JSON rows.
 */
package com.aldaro.pbx.cc.server.manager.cdr.components;

public class CDRCallsByExtBean {
	private String ext;
	private long calls;
	private long calls_in;
	private long calls_out;
	/**
	 * Billed times are kept as whole seconds; CDRCallsByExt divides each by 60 to report minutes.
	 */
	private long bill_secs;
	private long bill_secs_in;
	private long bill_secs_out;
	
	public String getExt() {
		return ext;
	}
	public void setExt(String ext) {
		this.ext = ext;
	}
	public long getCalls() {
		return calls;
	}
	public void setCalls(long calls) {
		this.calls = calls;
	}
	public long getCalls_in() {
		return calls_in;
	}
	public void setCalls_in(long calls_in) {
		this.calls_in = calls_in;
	}
	public long getCalls_out() {
		return calls_out;
	}
	public void setCalls_out(long calls_out) {
		this.calls_out = calls_out;
	}
	public long getBill_secs() {
		return bill_secs;
	}
	public void setBill_secs(long bill_secs) {
		this.bill_secs = bill_secs;
	}
	public long getBill_secs_in() {
		return bill_secs_in;
	}
	public void setBill_secs_in(long bill_secs_in) {
		this.bill_secs_in = bill_secs_in;
	}
	public long getBill_secs_out() {
		return bill_secs_out;
	}
	public void setBill_secs_out(long bill_secs_out) {
		this.bill_secs_out = bill_secs_out;
	}
	

}
