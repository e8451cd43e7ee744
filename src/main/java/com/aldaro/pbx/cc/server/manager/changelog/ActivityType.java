/*
 * Maps the one-letter activity codes A, C and D to enum constants, with a resolver that reads that
 * code from a result-set column.
 */
package com.aldaro.pbx.cc.server.manager.changelog;

import com.aldaro.pbx.cc.server.meta.TypeResolver;

import java.sql.ResultSet;
import java.sql.SQLException;

public enum ActivityType {
	ADD("A"),
	CHANGE("C"),
	DELETE("D");

	private String value;
	ActivityType(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	/**
	 * Matches case-insensitively, so "a" gives ADD; a null or unknown code throws
	 * IllegalArgumentException.
	 */
	public static ActivityType fromValue(String value) {
		for (ActivityType activityType : ActivityType.values()) {
			if (activityType.getValue().equalsIgnoreCase(value)) {
				return activityType;
			}
		}
		throw new IllegalArgumentException("Unknown value=["+ value+"] for ActivityType.");
	}

	public static class Resolver implements TypeResolver<ActivityType> {
		@Override
		public ActivityType resolve(final ResultSet rs, final String colName) throws SQLException {
			return ActivityType.fromValue(rs.getString(colName));
		}
		
	}
}
