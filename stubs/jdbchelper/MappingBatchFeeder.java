/*
 * Stand-in for the jdbchelper library, which no registry serves: written from this project's
 * callers. Feeds the items of an iterator, one batch entry each, through a statement mapper.
 */
package jdbchelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

public class MappingBatchFeeder<T> {

	private final Iterator<T> iterator;
	private final StatementMapper<T> mapper;

	public MappingBatchFeeder(Iterator<T> iterator, StatementMapper<T> mapper) {
		this.iterator = iterator;
		this.mapper = mapper;
	}

	/** Binds the next item to the statement; false when the items are used up. */
	boolean feedStatement(PreparedStatement stmt) throws SQLException {
		if (!iterator.hasNext()) {
			return false;
		}
		mapper.mapStatement(stmt, iterator.next());
		return true;
	}
}
