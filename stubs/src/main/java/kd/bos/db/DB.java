/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): raw SQL with bound parameters on the same tables that the
 * ORM reads (see LocalDb), inside the current transaction if there is one; and the id generator.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.OrmEngine;

public class DB {
	private DB() {
	}

	public static long genLongId(String tableName) {
		return LocalDb.genLongIds(1)[0];
	}

	public static long[] genLongIds(String tableName, int count) {
		return LocalDb.genLongIds(count);
	}

	public static int update(DBRoute route, String sql) {
		return update(route, sql, null);
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		return LocalDb.run(c -> OrmEngine.exec(c, sql, list(params)));
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return LocalDb.run(c -> {
			try (PreparedStatement ps = OrmEngine.prepare(c, sql, list(params))) {
				return ps.execute();
			}
		});
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return LocalDb.run(c -> {
			try (PreparedStatement ps = OrmEngine.prepare(c, sql, list(params)); ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			} catch (java.sql.SQLException | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		});
	}

	private static List<Object> list(Object[] params) {
		return params == null ? new ArrayList<>() : Arrays.asList(params);
	}
}
