/*
 * Holds one filter criterion. The no-argument constructor allows creation without values, as when
 * read from JSON, and setValue lets the value be replaced after parsing.
 */
package com.aldaro.pbx.server.manager.entity;

/**
 * One filter criterion of a data-source request, read from JSON such as
 * {"fieldName":"name","operator":"iContains","value":"abc"}.
 */
public class Criteria {

	private String fieldName;
	private String operator;
	private String value;

	public Criteria() {
	}

	public Criteria(String fieldName, String operator, String value) {
		this.fieldName = fieldName;
		this.operator = operator;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
