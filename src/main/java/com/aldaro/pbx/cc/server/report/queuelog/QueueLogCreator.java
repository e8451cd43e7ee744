/*
 * Maps the timeId, queueName, eventName, data1 and data2 columns to a QueueLogRow. Columns are
 * read by alias, so the queries must select these names.
 */
package com.aldaro.pbx.cc.server.report.queuelog;

import java.sql.ResultSet;
import java.sql.SQLException;

import jdbchelper.BeanCreator;

/**
 * Reads a QueueLogRow from the aliased columns of QueueLogRowDao's event queries.
 */
public class QueueLogCreator implements BeanCreator<QueueLogRow> {

	/**
	 * The creator has no state, so one instance is shared.
	 */
	private static QueueLogCreator creator = new QueueLogCreator();

	@Override
	public QueueLogRow createBean(ResultSet rs) throws SQLException {
		return new QueueLogRow(rs.getLong("timeId"), rs.getString("queueName"), rs.getString("eventName"),
				rs.getString("data1"), rs.getString("data2"));
	}

	public static QueueLogCreator getCreator() {
		return creator;
	}

}
