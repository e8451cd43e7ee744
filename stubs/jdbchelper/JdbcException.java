/*
 * Stand-in for the jdbchelper library, which no registry serves: written from this project's
 * callers. An unchecked wrapper of an SQLException or a misuse of the helper.
 */
package jdbchelper;

public class JdbcException extends RuntimeException {

	public JdbcException(String message) {
		super(message);
	}

	public JdbcException(String message, Throwable cause) {
		super(message, cause);
	}
}
