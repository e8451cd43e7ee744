/*
 * Stand-in for the jdbchelper library, which no registry serves: written from this project's
 * callers. Binds the fields of a bean to the parameters of a prepared statement.
 */
package jdbchelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface StatementMapper<T> {

	void mapStatement(PreparedStatement stmt, T bean) throws SQLException;
}
