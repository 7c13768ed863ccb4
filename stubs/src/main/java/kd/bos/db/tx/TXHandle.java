/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a transaction on the current thread; ORM and DB calls of the
 * thread run in it until close(), which commits, or rolls back after markRollback().
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.LocalDb;

public class TXHandle implements AutoCloseable {
	private final Connection connection;
	private final Connection outer;
	private boolean rollback;

	TXHandle(Connection connection, Connection outer) {
		this.connection = connection;
		this.outer = outer;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		try {
			if (rollback) {
				connection.rollback();
			} else {
				connection.commit();
			}
			connection.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			LocalDb.bindTxConnection(outer);
		}
	}
}
