/*
 * Builds an AnsweredCallsDisconCauseBean from the causeName and calls columns of each result row.
 */
package com.aldaro.pbx.cc.server.report.components;

import java.sql.ResultSet;
import java.sql.SQLException;

import jdbchelper.BeanCreator;

public class AnsweredCallsDisconCauseCreator implements BeanCreator<AnsweredCallsDisconCauseBean> {

	/**
	 * The creator is stateless, so every query shares the single instance that getCreator returns.
	 */
	private static AnsweredCallsDisconCauseCreator creator = new AnsweredCallsDisconCauseCreator();

	@Override
	public AnsweredCallsDisconCauseBean createBean(ResultSet rs) throws SQLException {
		return new AnsweredCallsDisconCauseBean(rs.getString("causeName"), rs.getLong("calls"));
	}

	public static AnsweredCallsDisconCauseCreator getCreator() {
		return creator;
	}

}
