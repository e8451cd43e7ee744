/*
 * Maps each data-source operation to its string in the request; e.g. _operationType=fetch asks for
 * a grid list.
 */
package com.aldaro.pbx.server;

/**
 * Operations of a data-source request. PARAMETER is the name of the request parameter that
 * carries the operation; the others are its values.
 */
public enum DSOperationType {

	PARAMETER("_operationType"),
	FETCH("fetch"),
	UPDATE("update"),
	ADD("add"),
	REMOVE("remove");

	private final String value;

	DSOperationType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
