/*
 * Names the two places an error can appear, each with the string sent to the client under
 * jsonName.
 */
package com.aldaro.pbx.common.notification;

/**
 * Where the client shows an error: as a passing notification or in a window.
 */
public enum DisplayType {

	NOTIFICATION("notification"),
	WINDOW("window");

	/** Key of the display type in an error response. */
	public static String jsonName = "displayType";

	private final String value;

	DisplayType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
