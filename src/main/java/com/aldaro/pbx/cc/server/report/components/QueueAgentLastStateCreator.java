/*
 * Reads the agentName, queueName, timeId and eventName columns of a row into a
 * QueueAgentLastStateBean.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.sql.ResultSet;
import java.sql.SQLException;

import jdbchelper.BeanCreator;

public class QueueAgentLastStateCreator implements BeanCreator<QueueAgentLastStateBean> {

	/**
	 * The creator is stateless, so one instance is shared by all queries.
	 */
	private static QueueAgentLastStateCreator creator = new QueueAgentLastStateCreator();

	@Override
	public QueueAgentLastStateBean createBean(ResultSet rs) throws SQLException {
		return new QueueAgentLastStateBean(rs.getString("agentName"), rs.getString("queueName"), rs.getLong("timeId"),
				rs.getString("eventName"));
	}

	public static QueueAgentLastStateCreator getCreator() {
		return creator;
	}

}
