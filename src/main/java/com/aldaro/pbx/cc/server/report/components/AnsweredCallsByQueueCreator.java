/*
 * Maps the queueName and total_calls2 columns of a result row to an AnsweredCallsByQueueBean.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.sql.ResultSet;
import java.sql.SQLException;

import jdbchelper.BeanCreator;

public class AnsweredCallsByQueueCreator implements BeanCreator<AnsweredCallsByQueueBean> {

	/**
	 * The creator holds no state, so this one instance is handed to every query.
	 */
	private static AnsweredCallsByQueueCreator creator = new AnsweredCallsByQueueCreator();

	@Override
	public AnsweredCallsByQueueBean createBean(ResultSet rs) throws SQLException {
		return new AnsweredCallsByQueueBean(rs.getString("queueName"), rs.getLong("total_calls2"));
	}

	public static AnsweredCallsByQueueCreator getCreator() {
		return creator;
	}

}
