/*
 * Tallies queue_log rows into answered, transferred and unanswered counts plus hold and talk
 * seconds, and renders them as a fixed list of labelled rows. Its static helpers percent, add,
 * response and counts are also used by the other report components to compute shares, build rows
 * and wrap the answer. process may run over several lists before toJsonResponse, and the counts
 * only grow.
 */
package com.aldaro.pbx.cc.server.report.components;

import com.aldaro.pbx.cc.server.report.queuelog.QueueLogRow;
import com.aldaro.pbx.server.manager.Utils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The calls of the period, counted by the event that ended them: COMPLETEAGENT or COMPLETECALLER
 * (answered; data1 is the hold and data2 the talk time in seconds), TRANSFER (answered, then
 * transferred), ABANDON or EXITWITHTIMEOUT (unanswered). CONNECT only marks an answer that one of
 * those events ends, so it is not counted again. The grid has one {item, value} row per figure;
 * the first and last call are shown in the client's time zone.
 */
public class Calls implements ReportComponent<QueueLogRow> {

	private static final String COL = "cc_rep_comp_calls_col_";

	protected long answered;
	protected long transferred;
	protected long abandoned;
	protected long timeout;
	protected long talk;
	protected long hold;
	protected long maxHold;
	/**
	 * Epoch seconds of the earliest and latest counted event; 0 means no event has been counted
	 * yet.
	 */
	private long first;
	private long last;
	/**
	 * The client's time-zone offset from the server, added to the millisecond times in
	 * toJsonResponse.
	 */
	private int delta;

	public Calls(String clientTimeZoneOffset, String serverTimeZoneOffset) {
		this.delta = Utils.getClientTimeZoneDelta(serverTimeZoneOffset, clientTimeZoneOffset);
	}

	@Override
	public void process(List<QueueLogRow> list) {
		if (list == null) {
			return;
		}
		for (QueueLogRow r : list) {
			String event = r.getEventName();
			if ("COMPLETEAGENT".equals(event) || "COMPLETECALLER".equals(event)) {
				answered++;
				long h = Utils.parseLongIfNull(r.getData1(), 0L);
				hold += h;
				maxHold = Math.max(maxHold, h);
				talk += Utils.parseLongIfNull(r.getData2(), 0L);
			} else if ("TRANSFER".equals(event)) {
				transferred++;
			} else if ("ABANDON".equals(event)) {
				abandoned++;
			} else if ("EXITWITHTIMEOUT".equals(event)) {
				timeout++;
			} else {
				// Events such as CONNECT leave both the counts and the first and last times
				// unchanged.
				continue;
			}
			// first uses 0 to mean unset, so the first counted row sets it and later rows keep the
			// minimum; e.g. times 200 then 100 give first 100 and last 200.
			first = first == 0 ? r.getTimeId() : Math.min(first, r.getTimeId());
			last = Math.max(last, r.getTimeId());
		}
	}

	@Override
	public String toJsonResponse() {
		// Every ending event counts as received; e.g. 6 answered, 1 transfer, 2 abandons and 1
		// timeout give 10 received, panswered 60.0 and punanswered 30.0.
		long received = answered + transferred + abandoned + timeout;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		add(rows, "received", received);
		add(rows, "answered", answered);
		add(rows, "panswered", percent(answered, received));
		add(rows, "transferred", transferred);
		add(rows, "ptransferred", percent(transferred, received));
		add(rows, "unanswered", abandoned + timeout);
		add(rows, "punanswered", percent(abandoned + timeout, received));
		add(rows, "talk", Utils.convertSecsToHMS(talk));
		// The averages use integer division and cover completions only; a talk time of 125 over 2
		// calls shows 62 seconds.
		add(rows, "avgtalk", Utils.convertSecsToHMS(answered == 0 ? 0 : talk / answered));
		add(rows, "avghold", Utils.convertSecsToHMS(answered == 0 ? 0 : hold / answered));
		// Epoch seconds become milliseconds before the delta is added. With no counted event the
		// cell is an empty string.
		add(rows, "first", first == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(first * 1000 + delta)));
		add(rows, "last", last == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(last * 1000 + delta)));
		return response(rows);
	}

	static void add(List<Map<String, Object>> rows, String name, Object value) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("item", COL + name);
		row.put("value", value);
		rows.add(row);
	}

	/** part of whole in percent, to two decimals; 0 when whole is 0. */
	static double percent(long part, long whole) {
		// Rounds to hundredths by scaling to basis points: 1 of 3 gives round(3333.33) = 3333,
		// which becomes 33.33.
		return whole == 0 ? 0 : Math.round(part * 10000.0 / whole) / 100.0;
	}

	static String response(List<?> rows) {
		return Utils.wrapListAsResponse(rows, new Gson());
	}

	/** One {keyName, calls, pcalls} row per key, pcalls being its share of all the calls. */
	static String counts(String keyName, TreeMap<String, Long> counts) {
		// The total over all keys is found first, so each row's pcalls is its share of that sum;
		// rows come out in key order.
		long total = 0;
		for (Long n : counts.values()) {
			total += n;
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Long> e : counts.entrySet()) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put(keyName, e.getKey());
			row.put("calls", e.getValue());
			row.put("pcalls", percent(e.getValue(), total));
			rows.add(row);
		}
		return response(rows);
	}

}
