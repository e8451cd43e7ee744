/*
 * Strategy for reading one named column of the current result-set row as the type of a field;
 * Column.typeResolver picks the implementation.
 */
package com.aldaro.pbx.cc.server.meta;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

/**
 * Reads the value of a column in the type of the field it fills.
 */
public interface TypeResolver<T> {

	public T resolve(ResultSet rs, String colName) throws SQLException;

	public static class LongResolver implements TypeResolver<Long> {
		@Override
		public Long resolve(ResultSet rs, String colName) throws SQLException {
			// getLong yields 0 for SQL NULL, so wasNull decides whether to answer null instead.
			long value = rs.getLong(colName);
			return rs.wasNull() ? null : value;
		}
	}

	/** The column's own value; date-times as Timestamp. */
	public static class ObjectResolver implements TypeResolver<Object> {
		@Override
		public Object resolve(ResultSet rs, String colName) throws SQLException {
			Object value = rs.getObject(colName);
			// A LocalDateTime from the driver is reread with getTimestamp, so callers get
			// java.sql.Timestamp for date-time columns.
			return value instanceof LocalDateTime ? rs.getTimestamp(colName) : value;
		}
	}
}
