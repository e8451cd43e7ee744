/*
 * Builds an AgentTimeBean from each result-set row and is shared as one stateless instance.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.sql.ResultSet;
import java.sql.SQLException;

import jdbchelper.BeanCreator;

public class AgentTimeCreator implements BeanCreator<AgentTimeBean> {

	private static AgentTimeCreator creator = new AgentTimeCreator();

	@Override
	public AgentTimeBean createBean(ResultSet rs) throws SQLException {
		// Column timeId fills time_unix; getLong gives 0 when it is SQL NULL.
		return new AgentTimeBean(rs.getString("queue_id"), rs.getLong("timeId"), rs.getString("eventName"));
	}

	public static AgentTimeCreator getCreator() {
		return creator;
	}

}
