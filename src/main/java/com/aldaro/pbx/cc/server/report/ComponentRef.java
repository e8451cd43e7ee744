/*
 * Holds the immutable name of a report component.
 */
package com.aldaro.pbx.cc.server.report;

/**
 * A report component: the name a report request selects it by, and the key of its label.
 */
public class ComponentRef {

	private final String name;

	public ComponentRef(String name, String labelKey) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
