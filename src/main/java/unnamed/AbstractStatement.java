/*
 * Abstract result set that keeps its connection and SQL text, rejects use after close, and reads
 * the first boolean from column 0.
 */
package unnamed;

public abstract class AbstractStatement implements ResultSet
{
	public final ResultRef connection;
	public final String sql;
	public boolean closed;

	public AbstractStatement(ResultRef connection, String sql) {
		this.connection = connection;
		this.sql = sql;
	}

	/**
	 * Raises error code 21 through Errors.raise once closed is true.
	 */
	public final void ensureOpen() {
		if (this.closed) {
			Errors.raise(21, "statement is closed");
			throw null;
		}
	}

	@Override
	public final boolean getFirstBoolean() {
		// Any nonzero long in column 0 counts as true.
		return this.getLong(0) != 0L;
	}
}
