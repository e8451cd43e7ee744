/*
 * Stand-in for the jdbchelper library, which no registry serves: written from this project's
 * callers. Quiet closing of JDBC resources.
 */
package jdbchelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class JdbcUtil {

	private JdbcUtil() {
	}

	public static void close(Statement st, ResultSet rs) {
		try {
			if (rs != null) rs.close();
		} catch (SQLException e) {
		}
		try {
			if (st != null) st.close();
		} catch (SQLException e) {
		}
	}
}
