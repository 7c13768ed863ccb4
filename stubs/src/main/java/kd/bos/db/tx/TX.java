/** Stand-in for the Kingdee Cosmic platform (kd.bos): starts transactions (a TXHandle) on the current thread. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.LocalDb;

public class TX {
	private TX() {
	}

	/** A new transaction of its own (the outer one, if any, resumes after close). */
	public static TXHandle requiresNew() {
		try {
			Connection c = LocalDb.connection();
			c.setAutoCommit(false);
			TXHandle h = new TXHandle(c, LocalDb.txConnection());
			LocalDb.bindTxConnection(c);
			return h;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

}
