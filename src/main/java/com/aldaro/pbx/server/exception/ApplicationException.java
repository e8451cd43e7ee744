/*
 * An unchecked exception carrying a message for the user and where to show it; as a
 * RuntimeException it needs no throws clause.
 */
package com.aldaro.pbx.server.exception;

import com.aldaro.pbx.common.notification.DisplayType;

/**
 * An error shown to the user; the message is a message key or plain text, and the display type
 * says where the client shows it.
 */
public class ApplicationException extends RuntimeException {

	private final DisplayType displayType;

	public ApplicationException(String message, DisplayType displayType) {
		super(message);
		this.displayType = displayType;
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

}
