/*
 * Stand-in for the jdbchelper library, which no registry serves: written from this project's
 * callers. Runs SQL over a DataSource with prepared statements bound to the given parameters.
 * A connection is held per thread between holdConnection and releaseConnection, and between
 * beginTransaction and commitTransaction/rollbackTransaction, so the calls between them (and
 * getLastInsertId) share one session; otherwise each call takes a connection from the pool and
 * gives it back.
 */
package jdbchelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class JdbcHelper {

	private final DataSource dataSource;
	private final ThreadLocal<Connection> held = new ThreadLocal<Connection>();
	private final ThreadLocal<Integer> holds = new ThreadLocal<Integer>();

	public JdbcHelper(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Connection getConnection() {
		Connection c = held.get();
		if (c != null) {
			return c;
		}
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			throw new JdbcException(e.getMessage(), e);
		}
	}

	/** Gives a connection back to the pool, unless it is the one this thread holds. */
	public void freeConnection(Connection c) {
		if (c == null || c == held.get()) {
			return;
		}
		try {
			c.close();
		} catch (SQLException e) {
		}
	}

	public void holdConnection() {
		if (held.get() == null) {
			held.set(getConnection());
			holds.set(0);
		}
		holds.set(holds.get() + 1);
	}

	public void releaseConnection() {
		Connection c = held.get();
		if (c == null) {
			return;
		}
		int n = holds.get() - 1;
		holds.set(n);
		if (n <= 0) {
			held.remove();
			holds.remove();
			freeConnection(c);
		}
	}

	public void beginTransaction() {
		holdConnection();
		try {
			held.get().setAutoCommit(false);
		} catch (SQLException e) {
			releaseConnection();
			throw new JdbcException(e.getMessage(), e);
		}
	}

	public void commitTransaction() {
		endTransaction(true);
	}

	public void rollbackTransaction() {
		endTransaction(false);
	}

	private void endTransaction(boolean commit) {
		Connection c = held.get();
		if (c == null) {
			throw new JdbcException("No transaction is open");
		}
		try {
			if (commit) c.commit(); else c.rollback();
			c.setAutoCommit(true);
		} catch (SQLException e) {
			throw new JdbcException(e.getMessage(), e);
		} finally {
			releaseConnection();
		}
	}

	private static void bind(PreparedStatement stmt, Object... params) throws SQLException {
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
		}
	}

	public QueryResult query(String sql, Object... params) {
		Connection c = getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = c.prepareStatement(sql);
			bind(stmt, params);
			return new QueryResult(this, c, stmt, stmt.executeQuery());
		} catch (SQLException e) {
			JdbcUtil.close(stmt, null);
			freeConnection(c);
			throw new JdbcException(e.getMessage(), e);
		}
	}

	public <T> List<T> queryForList(String sql, BeanCreator<T> creator, Object... params) {
		Connection c = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = c.prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			List<T> list = new ArrayList<T>();
			while (rs.next()) {
				list.add(creator.createBean(rs));
			}
			return list;
		} catch (SQLException e) {
			throw new JdbcException(e.getMessage(), e);
		} finally {
			JdbcUtil.close(stmt, rs);
			freeConnection(c);
		}
	}

	/** The first row as a bean, or null when there is none. */
	public <T> T queryForObject(String sql, BeanCreator<T> creator, Object... params) {
		List<T> list = queryForList(sql, creator, params);
		return list.isEmpty() ? null : list.get(0);
	}

	private static final BeanCreator<String> FIRST_COLUMN = new BeanCreator<String>() {
		@Override
		public String createBean(ResultSet rs) throws SQLException {
			return rs.getString(1);
		}
	};

	public List<String> queryForStringList(String sql, Object... params) {
		return queryForList(sql, FIRST_COLUMN, params);
	}

	/** The first column of the first row; NoResultException when there is no row. */
	public String queryForString(String sql, Object... params) {
		List<String> list = queryForStringList(sql, params);
		if (list.isEmpty()) {
			throw new NoResultException(sql);
		}
		return list.get(0);
	}

	public int queryForInt(String sql, Object... params) {
		String value = queryForString(sql, params);
		return value == null ? 0 : new java.math.BigDecimal(value).intValue();
	}

	public long getLastInsertId() {
		String value = queryForString("SELECT LAST_INSERT_ID()");
		return Long.parseLong(value);
	}

	public int execute(String sql, Object... params) {
		Connection c = getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = c.prepareStatement(sql);
			bind(stmt, params);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw new JdbcException(e.getMessage(), e);
		} finally {
			JdbcUtil.close(stmt, null);
			freeConnection(c);
		}
	}

	/** Runs one statement with the bean bound through the mapper. */
	public <T> int execute(String sql, T bean, StatementMapper<T> mapper) {
		Connection c = getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = c.prepareStatement(sql);
			mapper.mapStatement(stmt, bean);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw new JdbcException(e.getMessage(), e);
		} finally {
			JdbcUtil.close(stmt, null);
			freeConnection(c);
		}
	}

	public <T> int[] executeBatch(String sql, MappingBatchFeeder<T> feeder) {
		Connection c = getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = c.prepareStatement(sql);
			while (feeder.feedStatement(stmt)) {
				stmt.addBatch();
			}
			return stmt.executeBatch();
		} catch (SQLException e) {
			throw new JdbcException(e.getMessage(), e);
		} finally {
			JdbcUtil.close(stmt, null);
			freeConnection(c);
		}
	}
}
