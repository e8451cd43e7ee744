/*
 * Maps a result row to an AnsweredCallsTransfersBean, reading agentName and calls by label and the
 * destination columns by position.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.sql.ResultSet;
import java.sql.SQLException;

import jdbchelper.BeanCreator;

/**
 * The data1 and data2 columns are selected under their configured names, so they are read by
 * position (3 and 4).
 */
public class AnsweredCallsTransfersCreator implements BeanCreator<AnsweredCallsTransfersBean> {

	/**
	 * The creator holds no state, so getCreator always returns this one shared instance.
	 */
	private static AnsweredCallsTransfersCreator creator = new AnsweredCallsTransfersCreator();

	@Override
	public AnsweredCallsTransfersBean createBean(ResultSet rs) throws SQLException {
		return new AnsweredCallsTransfersBean(rs.getString("agentName"), rs.getString(3), rs.getString(4), rs.getLong("calls"));
	}

	public static AnsweredCallsTransfersCreator getCreator() {
		return creator;
	}

}
