/*
 * Turns each result-set row of a query selecting columns k and v into a Ref; one stateless
 * instance is shared through getCreator.
 */
package com.aldaro.pbx.cc.server.ref;

import java.sql.ResultSet;
import java.sql.SQLException;

import jdbchelper.BeanCreator;

/**
 * Reads a Ref from the columns k and v.
 */
public class RefCreator implements BeanCreator<Ref> {

	private static final RefCreator creator = new RefCreator();

	public static RefCreator getCreator() {
		return creator;
	}

	@Override
	public Ref createBean(ResultSet rs) throws SQLException {
		return new Ref(rs.getString("k"), rs.getString("v"));
	}

}
