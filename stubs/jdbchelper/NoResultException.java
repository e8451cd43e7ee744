/*
 * Stand-in for the jdbchelper library, which no registry serves: written from this project's
 * callers. Thrown when a query for a single value finds no row.
 */
package jdbchelper;

public class NoResultException extends JdbcException {

	public NoResultException(String sql) {
		super("No result for: " + sql);
	}
}
