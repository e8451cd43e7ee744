/*
 * Stand-in for the jdbchelper library, which no registry serves: written from this project's
 * callers. Builds one bean from the current row of a result set.
 */
package jdbchelper;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface BeanCreator<T> {

	T createBean(ResultSet rs) throws SQLException;
}
