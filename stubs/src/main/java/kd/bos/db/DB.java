/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): raw SQL with bound parameters on the same tables that the
 * ORM reads (see LocalDb), inside the current transaction if there is one; and the id generator.
 */
package kd.bos.db;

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

	private static List<Object> list(Object[] params) {
		return params == null ? new ArrayList<>() : Arrays.asList(params);
	}
}
