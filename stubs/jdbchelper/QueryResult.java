/*
 * Stand-in for the jdbchelper library, which no registry serves: written from this project's
 * callers. An open result set; close() closes it, its statement, and frees the connection.
 */
package jdbchelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class QueryResult {

	private final JdbcHelper helper;
	private final Connection connection;
	private final PreparedStatement stmt;
	private final ResultSet rs;
	private boolean closed;

	QueryResult(JdbcHelper helper, Connection connection, PreparedStatement stmt, ResultSet rs) {
		this.helper = helper;
		this.connection = connection;
		this.stmt = stmt;
		this.rs = rs;
	}

	public boolean next() {
		try {
			return rs.next();
		} catch (SQLException e) {
			throw new JdbcException(e.getMessage(), e);
		}
	}

	public String getString(String column) {
		try {
			return rs.getString(column);
		} catch (SQLException e) {
			throw new JdbcException(e.getMessage(), e);
		}
	}

	public long getLong(String column) {
		try {
			return rs.getLong(column);
		} catch (SQLException e) {
			throw new JdbcException(e.getMessage(), e);
		}
	}

	public void setFetchSize(int rows) {
		try {
			rs.setFetchSize(rows);
		} catch (SQLException e) {
			throw new JdbcException(e.getMessage(), e);
		}
	}

	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		JdbcUtil.close(stmt, rs);
		helper.freeConnection(connection);
	}
}
