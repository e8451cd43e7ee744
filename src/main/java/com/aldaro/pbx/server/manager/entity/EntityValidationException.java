/*
 * An unchecked exception for a failed field rule; the message joins object, field and rule, e.g.
 * queue.name: required.
 */
package com.aldaro.pbx.server.manager.entity;

/**
 * A request that fails a validation rule of an entity field; answered with the field and the
 * message key.
 */
public class EntityValidationException extends RuntimeException {

	private final String fieldName;
	/**
	 * The rule's message key alone, without the object and field prefix.
	 */
	private final String validationMessage;

	public EntityValidationException(String objectName, String fieldName, String validationMessage) {
		super(objectName + "." + fieldName + ": " + validationMessage);
		this.fieldName = fieldName;
		this.validationMessage = validationMessage;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getValidationMessage() {
		return validationMessage;
	}

}
