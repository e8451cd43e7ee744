/*
 * Static string helpers: two emptiness tests that also count the literal text "null" as empty (the
 * second also counts "0"), and three joiners that build comma-style lists. The joiners return
 * null, not an empty string, for a null or empty input.
 */
package com.aldaro.pbx.cc.server;

import java.util.List;

public class UtilsServer {
	public static boolean isValueEmpty(String value) {
		if(value == null || value.isEmpty() || value.equals("null"))
			return true;
		else
			return false;
	}

	public static boolean isValueEmptyOrZero(String value) {
		if(value == null || value.isEmpty() || value.equals("null") || value.equals("0"))
			return true;
		else
			return false;
	}

	/**
	 * Each item is wrapped in the quote char and followed by the separator, and the final
	 * substring cuts off the last separator. For example {"a","b"} with ',' and '\'' gives
	 * 'a','b'.
	 */
	public static String getStringArrayAsCSV(String[] list, char separator, char quote) {
		String result = null;
		if(list != null && list.length > 0) {
			for(String key: list) {
				if(result == null) {
					result = "";
				}
				result += quote + key + quote + separator;
			}
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
	
	public static String getStringListAsCSV(List<String> list) {
		String result = null;
		if(list != null && list.size() > 0) {
			for(String key: list) {
				if(result == null) {
					result = "";
				}
				result += key + ",";
			}
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
	
	public static String getStringListAsCSVwithQuotes(List<String> list) {
		String result = null;
		if(list != null && list.size() > 0) {
			for(String key: list) {
				if(result == null) {
					result = "";
				}
				result += "'" + key + "',";
			}
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
