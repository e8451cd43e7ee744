/*
 * Each level carries the lower-case name used in reference keys and filters, and a rank from 1 to
 * 3 that is appended to names when categories are sorted.
 */
package com.aldaro.pbx.cc.server.manager.provisioningModel;

/**
 * Where a provisioning file or category lives: SYSTEM in provisioning/, USER in
 * user_provisioning/, TENANT in user_provisioning/&lt;tenant&gt;/. The value is the lower-case
 * name used in keys and labels; the order number sorts equal names by level.
 */
public enum Level {

	SYSTEM("system", 1),
	USER("user", 2),
	TENANT("tenant", 3);

	private final String value;
	private final int orderNum;

	Level(String value, int orderNum) {
		this.value = value;
		this.orderNum = orderNum;
	}

	public String getValue() {
		return value;
	}

	public int getOrderNum() {
		return orderNum;
	}

}
