/*
 * Reports only the answered figures gathered by Calls, with times formatted by
 * Utils.convertSecsToHMS.
 */
package com.aldaro.pbx.cc.server.report.components;

import com.aldaro.pbx.server.manager.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The answered part of Calls: answered and transferred calls, talk and hold times.
 */
public class AnsweredCalls extends Calls {

	public AnsweredCalls() {
		super(null, null);
	}

	@Override
	public String toJsonResponse() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		add(rows, "answered", answered);
		add(rows, "transferred", transferred);
		// The transferred share uses answered plus transferred as base, e.g. 3 answered and 1
		// transferred give percent(1, 4).
		add(rows, "ptransferred", percent(transferred, answered + transferred));
		add(rows, "talk", Utils.convertSecsToHMS(talk));
		// Averages divide by answered calls only and fall back to 0 when there are none, e.g. talk
		// 1000 over 4 answered gives 250 seconds.
		add(rows, "avgtalk", Utils.convertSecsToHMS(answered == 0 ? 0 : talk / answered));
		add(rows, "avghold", Utils.convertSecsToHMS(answered == 0 ? 0 : hold / answered));
		add(rows, "maxhold", Utils.convertSecsToHMS(maxHold));
		return response(rows);
	}

}
