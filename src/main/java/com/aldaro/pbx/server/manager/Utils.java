/*
 * Static helpers that hand-build the JSON response text a UI grid reads ({"response":{status, row
 * counts, data}}), read typed values from parameter maps whose values are String arrays, and
 * extract filter criteria from JSON-encoded "criteria" parameters. Other helpers format durations
 * and shift date strings between client and server time zones. The time-zone methods share one
 * path: getClientTimeZoneDelta computes a client-minus-server offset in millis, and the private
 * shiftDate adds it to a date string in a format the caller chooses. No state is kept apart from
 * the shared logger.
 */
package com.aldaro.pbx.server.manager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.aldaro.pbx.common.notification.DisplayType;
import com.aldaro.pbx.server.manager.entity.Criteria;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public final class Utils {

	public static Logger logger = Logger.getLogger(Utils.class);

	/**
	 * The quoted space matches a plain space, so getParameterAsDate expects values like
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	public final static String DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss";
	/**
	 * Minute precision: when a date string is shifted with this format, any seconds are dropped
	 * from the output.
	 */
	public final static String UI_DATE_FORMAT = "yyyy-MM-dd HH:mm";
	public final static String UI_HOUR_FORMAT = "yyyy-MM-dd HH";

	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private Utils() {
	};

	/**
	 * Builds valid response Json in case of errors, with status -1 and no display type.
	 */
	public static String wrapErrorsAsResponse(List<String> errorMessages, String friendlyErrorMessage) {
		// Passing a null display type means no display key is written into the error payload.
		return wrapErrorsAsResponse(-1, errorMessages, null, friendlyErrorMessage, null);
	}

	/**
	 * Builds valid response Json in case of errors and for display type WINDOW.
	 */
	public static String wrapErrorsAsResponse(int status, List<String> errorMessages, HashMap<String, String> validationErrorMessages,
			String friendlyErrorMessage) {
		return wrapErrorsAsResponse(status, errorMessages, validationErrorMessages, friendlyErrorMessage, DisplayType.WINDOW);
	}

	/**
	 * Null passes through unchanged, so string concatenation at the call site writes the text
	 * null.
	 */
	private static String encode4Json(String value) {
		if (value == null) {
			return value;
		}
		return JSONObject.escape(value);
	}

	/**
	 * Builds valid response Json in case of errors. Returns null when there is nothing to report.
	 * 
	 * @see DisplayType
	 */
	public static String wrapErrorsAsResponse(int status, List<String> errorMessages, HashMap<String, String> validationErrorMessages,
			String friendlyErrorMessage, DisplayType displayType) {
		boolean hasFriendly = friendlyErrorMessage != null && !friendlyErrorMessage.isEmpty();
		boolean hasMessages = errorMessages != null && !errorMessages.isEmpty();
		boolean hasValidationMessages = validationErrorMessages != null && !validationErrorMessages.isEmpty();
		boolean hasDisplayType = displayType != null;

		// A status or display type alone is not enough to produce a body; callers must handle a
		// null return.
		if (!hasMessages && !hasFriendly && !hasValidationMessages) {
			return null;
		}

		StringBuilder result = new StringBuilder();

		result.append("{\"response\":{");
		result.append("\"status\":" + status);

		if (hasValidationMessages) {
			result.append(",\"errors\":{");
			int i = 0;
			// Keys are written as given, and only values go through encode4Json. Entry order
			// follows HashMap iteration order, which is unspecified.
			for (String field : validationErrorMessages.keySet()) {
				if (i > 0) {
					result.append(", ");
				}
				String validationErrorMessage = validationErrorMessages.get(field);
				if (validationErrorMessage != null) {
					validationErrorMessage = encode4Json(validationErrorMessage);
				}
				result.append("\"" + field + "\":\"" + validationErrorMessage + "\"");
				i++;
			}
			result.append("}");
		}

		result.append(",\"data\":");
		result.append("[{ \"errorMessages\":");

		JSONObject jsonObj = new JSONObject();

		if (hasMessages) {
			// Keys are "mes" plus the list index, so skipping nulls leaves gaps: ["a", null, "c"]
			// yields mes0 and mes2. JSONObject is a HashMap, so key order in the output is
			// unspecified.
			for (int i = 0; i < errorMessages.size(); i++) {
				String message = errorMessages.get(i);
				if (message != null) {
					jsonObj.put("mes" + i, message);
				}
			}
		}

		if (hasFriendly) {
			jsonObj.put("friendly_error", friendlyErrorMessage);
		}

		if (hasDisplayType) {
			jsonObj.put(DisplayType.jsonName, displayType.getValue());
		}

		// toJSONString escapes the message values, so they need no encode4Json call.
		result.append(jsonObj.toJSONString());
		result.append("}]");

		result.append("}}");

		if (logger.isDebugEnabled()) {
			logger.debug("Utils.wrapErrorsAsResponse result=" + result);
		}

		return result.toString();
	}

	public static String wrapStringValueAsResponse(String name, String value) {
		StringBuilder result = new StringBuilder();

		// A null or empty name yields an empty envelope with totalRows 0 and ignores the value.
		// Otherwise one row {name: value} is written, with the name unescaped and the value
		// escaped.
		if (name == null || name.isEmpty()) {
			result.append("{\"response\":{");
			result.append("\"status\":0,\"totalRows\":0");
			result.append(",\"data\":");
			result.append("[]");
			result.append("}}");
			return result.toString();
		}

		result.append("{\"response\":{");

		result.append("\"status\":0,\"totalRows\":1");

		result.append(",\"data\":");
		result.append("[");

		result.append("{\"" + name + "\":\"");
		result.append(encode4Json(value) + "\"}");
		result.append("]");
		result.append("}}");

		return result.toString();
	}

	/**
	 * Retrieves the Json Response in consume by UI datagrid
	 */
	public static <T> String wrapListAsResponse(List<T> list, Gson gson) {

		StringBuilder result = new StringBuilder();

		// For an empty list, startRow and endRow are omitted and only totalRows 0 is sent.
		if (list == null || list.size() <= 0) {
			result.append("{\"response\":{");
			result.append("\"status\":0,\"totalRows\":0");
			result.append(",\"data\":");
			result.append("[]");
			result.append("}}");
			return result.toString();
		}

		result.append("{\"response\":{");
		// With 3 items the header is startRow 0, endRow 2, totalRows 3.
		result.append("\"status\":0,\"startRow\":0,\"endRow\":" + (list.size() - 1) + ",\"totalRows\":" + list.size());

		result.append(",\"data\":");

		String json = "";
		// A list holding only null is sent as [{}] so the grid gets one empty object instead of a
		// null row. The check after toJson applies the same mapping to a "[null]" result.
		if (list.size() == 1 && list.get(0) == null) {
			json = "[{}]";
		} else {
			json = gson.toJson(list);
			if (json.equals("[null]")) {
				json = "[{}]";
			}
		}

		result.append(json);
		result.append("}}");

		return result.toString();
	}

	/**
	 * Retrieves the Json Response in consume by UI grid, with paging information
	 */
	public static <T> String wrapListAsResponse(List<T> list, Gson gson, int totalRows, int pageNum, int pageSize) {

		StringBuilder result = new StringBuilder();

		if (list == null || list.size() <= 0) {
			result.append("{\"response\":{");
			result.append("\"status\":0,\"totalRows\":0");
			result.append(",\"data\":");
			result.append("[]");
			result.append("}}");
			return result.toString();
		}

		result.append("{\"response\":{");
		result.append("\"status\":0");

		// If pageNum or pageSize is zero, no paging is applied and the rows are numbered 0 to
		// size-1.
		if (pageNum == 0 || pageSize == 0) {
			result.append(",\"startRow\":0,\"endRow\":" + (list.size() - 1));
		} else {
			// pageNum is 1-based. For pageSize 20 and pageNum 3: start 40, end 59, length 19. A
			// 7-item list has 7 <= 19, so end becomes 46. A 20-item list keeps end 59.
			int start = pageSize * (pageNum - 1);
			int end = start + pageSize - 1;
			int length = end - start;
			if (list.size() <= length) {
				end = start + list.size() - 1;
			}
			result.append(",\"startRow\":" + start);
			result.append(",\"endRow\":" + end);
		}

		// When the caller passes 0, the page's own size is used as the total.
		result.append(",\"totalRows\":" + (totalRows == 0 ? list.size() : totalRows));
		if (pageSize != 0) {
			result.append(", \"tl_pageSize\":" + pageSize);
		}

		result.append(",\"data\":");

		String json = gson.toJson(list);
		if (json.equals("[null]")) {
			json = "[{}]";
		}

		result.append(json);
		result.append("}}");

		return result.toString();
	}

	/**
	 * Returns a new ArrayList with one element, which may be null.
	 */
	public static <T> List<T> getOneAsList(T one) {
		List<T> list = new ArrayList<T>();
		list.add(one);
		return list;
	}

	public static <T> String wrapOneAsResponse(T one, Gson gson) {
		List<T> list = getOneAsList(one);
		// A null object ends up as data [{}] through the single-null case in wrapListAsResponse.
		return wrapListAsResponse(list, gson);
	}

	/**
	 * Yields a value only when the parameter has exactly one entry; a missing, empty or
	 * multi-valued parameter gives null, as does the literal text "null". The map itself must be
	 * non-null.
	 */
	public static String getParameterAsString(Map<String, String[]> parameters, String parameterName) {
		String result = null;
		String[] avalue = parameters.get(parameterName);
		if (avalue != null && avalue.length == 1) {
			result = avalue[0];
			if ("null".equals(result)) {
				result = null;
			}
		}
		return result;
	}

	public static Integer getParameterAsInt(Map<String, String[]> parameters, String parameterName) {
		String asString = Utils.getParameterAsString(parameters, parameterName);
		Integer result = null;
		// Missing, empty or non-numeric input all give null. A parse failure is logged only at
		// debug level.
		if (asString != null && !asString.isEmpty()) {
			try {
				result = Integer.valueOf(asString);
			} catch (NumberFormatException e) {
				if (logger.isDebugEnabled()) {
					logger.debug(getStackTrace(e));
				}
			}
		}
		return result;
	}

	public static Long getParameterAsLong(Map<String, String[]> parameters, String parameterName) {
		String asString = Utils.getParameterAsString(parameters, parameterName);
		Long result = null;
		if (asString != null && !asString.isEmpty()) {
			try {
				result = Long.valueOf(asString);
			} catch (NumberFormatException e) {
				if (logger.isDebugEnabled()) {
					logger.debug(getStackTrace(e));
				}
			}
		}
		return result;
	}

	public static Date getParameterAsDate(Map<String, String[]> parameters, String parameterName) {
		String asString = Utils.getParameterAsString(parameters, parameterName);
		Date result = null;
		if (asString != null && !asString.isEmpty()) {
			try {
				// A new formatter per call avoids sharing SimpleDateFormat, which is not
				// thread-safe. Parsing uses the JVM default time zone, and unparseable text gives
				// null.
				SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
				result = format.parse(asString);
			} catch (ParseException e) {
				if (logger.isDebugEnabled()) {
					logger.debug(getStackTrace(e));
				}
			}
		}
		return result;
	}

	public static <T> String getListAsCSV(List<T> list) {
		String result = null;
		int i = 0;
		// A null or empty list returns null, not an empty string. Each element must be non-null
		// because toString is called on it.
		if (list != null && list.size() > 0) {
			for (T el : list) {
				if (result == null) {
					result = "";
				}
				result = result + (i > 0 ? "," : "") + el.toString();
				i++;
			}
		}
		return result;
	}

	public static List<String> convertCsvToList(String csv) {
		List<String> result = null;
		String[] array;

		if (csv != null && csv.length() > 0) {
			// String.split drops trailing empty strings: "a,,b," gives ["a", "", "b"]. Null or
			// empty input returns null.
			array = csv.split(",");
			if (array != null && array.length > 0) {
				if (result == null) {
					result = new ArrayList<String>();
				}
				for (int i = 0; i < array.length; i++) {
					result.add(array[i]);
				}
			}
		}

		return result;
	}

	public static String getStringSetAsCSV(Set<String> list) {
		String result = null;
		if (list != null && list.size() > 0) {
			for (String key : list) {
				if (result == null) {
					result = "";
				}
				// Each key is appended with a trailing comma, and the last comma is then cut off.
				// Order follows the Set's iteration order.
				result = result + key + ",";
			}
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * For {a:[1,2], b:[]} this produces map=[a=[1,2],b=[]]. The map must be non-null.
	 */
	public static String toStringMap(Map<String, String[]> parameters) {
		StringBuilder sb = new StringBuilder();
		sb.append("map=[");
		int j = 0;
		for (String key : parameters.keySet()) {
			sb.append(key);
			sb.append("=[");
			String[] sa = parameters.get(key);
			if (sa != null && sa.length > 0) {
				for (int i = 0; i < sa.length; i++) {
					sb.append(sa[i]);
					if (i != sa.length - 1) {
						sb.append(",");
					}
				}
			}
			sb.append("]");
			if (j < parameters.keySet().size() - 1) {
				sb.append(",");
			}
			j++;
		}
		sb.append("]");
		return sb.toString();
	}

	public static String getStackTrace(Throwable throwable) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		// The message is prefixed in brackets before the full printed trace.
		return "[" + throwable.getMessage() + "]" + writer.toString();
	}

	public static void incrementHashMap(HashMap<String, Long> map, String key, Long delta) {
		// A missing key counts as 0: adding 5 to an absent key stores 5, and adding 3 more stores
		// 8. delta must be non-null.
		Long val = map.get(key);
		if (val == null) {
			val = new Long(0);
		}
		val += delta.longValue();
		map.put(key, val);
	}

	public static long parseLongIfNull(String sLong, long defaultLong) {
		long result = defaultLong;
		// The default applies both when the input is null and when it is not a valid long, e.g.
		// "12x".
		if (sLong != null) {
			try {
				result = Long.parseLong(sLong);
			} catch (NumberFormatException nfe) {
			}
		}
		return result;
	}

	public static List<Criteria> getCriteriaList(Map<String, String[]> parameters, Gson gson, Logger logger) {
		List<Criteria> criteriaList = null;
		Criteria crt;
		// extract criteria
		String[] criteria = parameters.get("criteria");

		// Each value of the "criteria" parameter is one JSON-encoded Criteria. With no such
		// parameter the result is null, not an empty list.
		if (criteria != null && criteria.length > 0) {
			for (int i = 0; i < criteria.length; i++) {
				crt = null;
				try {
					// A JSON value of null decodes to a null Criteria, which is added as a null
					// element; getCriteriaValue skips such elements.
					crt = gson.fromJson(criteria[i], Criteria.class);
				} catch (JsonSyntaxException jse) {
					logger.debug(getStackTrace(jse));
					// One malformed criterion aborts the whole call with an unchecked exception
					// after a debug log.
					throw new RuntimeException(jse);
				}
				if (criteriaList == null) {
					criteriaList = new ArrayList<Criteria>();
				}
				criteriaList.add(crt);
			}
		}
		return criteriaList;
	}

	/**
	 * Extracts value for the parameter name was passed in "parameter"
	 */
	public static String getCriteriaValue(String parameter, Map<String, String[]> parameters, Gson gson, Logger logger) {
		String result = null;
		Criteria c;
		List<Criteria> criteriaList = getCriteriaList(parameters, gson, logger);

		if (criteriaList != null && criteriaList.size() > 0) {
			// The first criterion whose field name matches wins. The result is null if none
			// matches, and parameter must be non-null.
			for (Iterator<Criteria> iterator = criteriaList.iterator(); iterator.hasNext();) {
				c = iterator.next();
				if (c != null) {
					if (parameter.equals(c.getFieldName())) {
						result = c.getValue();
						break;
					}
				}
			}
		}
		return result;
	}

	public static String convertMinsToHM(int mins) {
		String sign = "+";
		if (mins < 0) {
			sign = "-";
			mins = -mins;
		}
		// Works on the absolute value and puts the sign in front: 330 gives +05:30, -90 gives
		// -01:30, and 0 gives +00:00.
		int m = mins % 60;
		int h = mins / 60;
		return sign + (h < 10 ? ("0" + h) : "" + h) + ":" + ((m < 10) ? ("0" + m) : "" + m);
	}

	public static String convertSecsToMS(long secs) {
		// Minutes are not capped at 60: 3725 seconds gives "62:05".
		long s = secs % 60;
		long m = secs / 60;
		return ((m < 10) ? ("0" + m) : "" + m) + ":" + ((s < 10) ? ("0" + s) : "" + s);
	}

	public static String convertSecsToHMS(long secs) {
		// 3725 gives 01:02:05. Hours are unbounded, so 90000 gives 25:00:00.
		long s = secs % 60;
		long m = (secs % 3600) / 60;
		long h = secs / 3600;
		return ((h < 10) ? ("0" + h) : "" + h) + ":" + ((m < 10) ? ("0" + m) : "" + m) + ":" + ((s < 10) ? ("0" + s) : "" + s);
	}

	public static String convertSecsToHMSShort(long secs) {
		long s = secs % 60;
		long m = (secs % 3600) / 60;
		long h = secs / 3600;
		// Leading zero units are dropped, and padding is used only after a higher unit: 3725 gives
		// 1:02:05, 3605 gives 1:00:05, 125 gives 2:05, 60 gives 1:00, and 5 gives 5.
		return ((h > 0) ? ("" + h + ":") : "") + ((m > 0 ? ((m < 10 && h > 0) ? ("0" + m) : m) + ":" : (h > 0 ? "00:" : ""))) + ((s < 10 && (h > 0 || m > 0)) ? ("0" + s) : s);
	}

	public static String convertSecsToHMS(String secs) {
		if (secs == null) {
			secs = "0";
		}
		// Null counts as zero seconds. Non-numeric text throws NumberFormatException.
		int isecs = Integer.valueOf(secs);
		return convertSecsToHMS(isecs);
	}

	/**
	 * Calculates the difference between the client and the server time zone offsets in millis
	 * (client minus server). Returns 0 when no client offset is given or it is "server".
	 */
	public static int getClientTimeZoneDelta(String serverTimezoneValue, String clientTimeZoneOffset) {
		// offsets are given in minutes, e.g. "240"
		if (clientTimeZoneOffset == null || clientTimeZoneOffset.isEmpty() || "server".equals(clientTimeZoneOffset)) {
			return 0;
		}
		int s;
		// A null value or "SYSTEM" in any letter case uses the JVM default zone's raw offset,
		// which excludes daylight saving.
		if (serverTimezoneValue == null || "SYSTEM".equalsIgnoreCase(serverTimezoneValue)) {
			TimeZone stz = TimeZone.getDefault();
			s = stz.getRawOffset();
			if (logger.isDebugEnabled()) {
				logger.debug("Utils: getClientTimeZoneDelta server tz raw offset=" + s + "(" + s / 1000 / 60 + ")");
			}
		} else {
			// Other values are minutes converted to millis: "-60" gives -3,600,000.
			s = ((Integer.valueOf(serverTimezoneValue)) * 60 * 1000);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Utils: getClientTimeZoneDelta clientTimeZoneOffset=" + clientTimeZoneOffset);
		}
		// "240" gives 14,400,000. Non-numeric text throws NumberFormatException, which is not
		// caught here.
		int c = ((Integer.valueOf(clientTimeZoneOffset)) * 60 * 1000);
		if (logger.isDebugEnabled()) {
			logger.debug("Utils: getClientTimeZoneDelta client tz raw offset=" + c + "(" + c / 1000 / 60 + ")");
		}
		// Client "240" with server "-60" gives 14,400,000 - (-3,600,000) = 18,000,000 ms, or 300
		// minutes.
		return c - s;
	}

	public static TimeZone getTimezoneBy(String clientTimeZoneOffset) {
		int iValue = Integer.valueOf(clientTimeZoneOffset);
		// "330" builds the ID "GMT+05:30". TimeZone.getTimeZone falls back to GMT for an ID it
		// does not recognise.
		String ctz_str = "GMT" + Utils.convertMinsToHM(iValue);
		TimeZone ctz = TimeZone.getTimeZone(ctz_str);
		return ctz;
	}

	public static String shiftDateToClientTimeZone(String sdate, String clientTimeZoneOffset, String serverTimeZoneOffset) {
		if (clientTimeZoneOffset == null || clientTimeZoneOffset.isEmpty() || "server".equals(clientTimeZoneOffset)) {
			return sdate;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Utils: shiftDateToClientTimeZone date=" + sdate + " clientTimeZoneOffset=" + clientTimeZoneOffset);
		}

		int delta = getClientTimeZoneDelta(serverTimeZoneOffset, clientTimeZoneOffset);

		SimpleDateFormat sdf = new SimpleDateFormat(Utils.UI_DATE_FORMAT);
		// Adds the delta, while shiftDateToServerTimeZone subtracts it, so with the same offsets
		// the two undo each other.
		sdate = shiftDate(sdate, delta, sdf);

		if (logger.isDebugEnabled()) {
			logger.debug("Utils: shiftDateToClientTimeZone result date=" + sdate);
		}

		return sdate;
	}

	public static String shiftDateToServerTimeZone(String cdate, String clientTimeZoneOffset, String serverTimeZoneOffset) {
		if (clientTimeZoneOffset == null || clientTimeZoneOffset.isEmpty() || "server".equals(clientTimeZoneOffset)) {
			return cdate;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Utils:shiftDateToServerTimeZone date=" + cdate + " clientTimeZoneOffset=" + clientTimeZoneOffset + " serverTimeZoneOffset=" + serverTimeZoneOffset);
		}

		int delta = getClientTimeZoneDelta(serverTimeZoneOffset, clientTimeZoneOffset);

		if (logger.isDebugEnabled()) {
			logger.debug("Utils:shiftDateToServerTimeZone delte in mins =" + delta / 1000 / 60);
		}

		SimpleDateFormat sdf = new SimpleDateFormat(Utils.UI_DATE_FORMAT);
		// The negated delta maps a client-entered time back to server time.
		cdate = shiftDate(cdate, -delta, sdf);

		if (logger.isDebugEnabled()) {
			logger.debug("Utils:shiftDateToServerTimeZone result date=" + cdate);
		}

		return cdate;
	}

	/**
	 * delta is already in millis. Because the hour format drops minutes, a 90-minute shift moves
	 * hour 10 to 11.
	 */
	public static String shiftHourToClientTimeZone(String sdate, int delta) {
		if (delta == 0) {
			return sdate;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Utils:shiftHourToClientTimeZone date=" + sdate + " delta=" + delta);
		}

		SimpleDateFormat sdf = new SimpleDateFormat(Utils.UI_HOUR_FORMAT);
		sdate = shiftDate(sdate, delta, sdf);

		if (logger.isDebugEnabled()) {
			logger.debug("Utils:shiftHourToClientTimeZone result date=" + sdate);
		}
		return sdate;
	}

	private static String shiftDate(String sdate, int delta, SimpleDateFormat sdf) {
		// A null or empty date, or a zero delta, is returned untouched.
		if (sdate == null || sdate.isEmpty() || delta == 0) {
			return sdate;
		}
		try {
			Date fd = sdf.parse(sdate);
			fd.setTime(fd.getTime() + delta);
			sdate = sdf.format(fd);
		} catch (ParseException pe) {
			if (logger.isDebugEnabled()) {
				logger.debug("Utils: shiftDate date=" + sdate);
			}
		}
		return sdate;
	}

	public static void main(String[] args) {
		String calldateFrom = "2015-03-26 00:00";
		// With client 240 and server -60 the delta is 300 minutes, so this input moves five hours
		// earlier. The next line prints the delta using the JVM default zone, since "system"
		// matches SYSTEM ignoring case.
		calldateFrom = Utils.shiftDateToServerTimeZone(calldateFrom, "240", "-60");

		System.out.println(" delta=" + Utils.getClientTimeZoneDelta("system", "240"));
		System.out.println(" calldateFrom=" + calldateFrom);

	}

}
