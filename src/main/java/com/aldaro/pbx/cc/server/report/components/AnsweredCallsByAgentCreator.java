/*
 * Turns each result row into an AnsweredCallsByAgentBean and swaps the agent name for its label.
 * Call setAgentsMap before the query runs, or no labels appear.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import jdbchelper.BeanCreator;

/**
 * Reads an AnsweredCallsByAgentBean; the agent is shown by its label in the agents map (queue_log
 * agent name to "name/first last"), or by its queue_log name when the map has none. A new creator
 * is handed out per query, since each holds the map of its request.
 */
public class AnsweredCallsByAgentCreator implements BeanCreator<AnsweredCallsByAgentBean> {

	private HashMap<String, String> agentsMap;

	public static AnsweredCallsByAgentCreator getCreator() {
		return new AnsweredCallsByAgentCreator();
	}

	public void setAgentsMap(HashMap<String, String> agentsMap) {
		this.agentsMap = agentsMap;
	}

	@Override
	public AnsweredCallsByAgentBean createBean(ResultSet rs) throws SQLException {
		String agent = rs.getString("agentName");
		// With no map set, or no entry for the agent, label stays null and the raw name is kept;
		// e.g. the map {"1001": "1001/label"} turns 1001 into that label, while 1002 stays 1002.
		String label = agentsMap != null ? agentsMap.get(agent) : null;
		return new AnsweredCallsByAgentBean(label != null ? label : agent, rs.getLong("total_calls2"),
				rs.getLong("total_hold2"), rs.getLong("total_time2"));
	}

}
