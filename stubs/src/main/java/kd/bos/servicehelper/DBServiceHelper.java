/** Stand-in for the Kingdee Cosmic platform (kd.bos): id generation for entities. */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
	private DBServiceHelper() {
	}

	public static long[] genLongIds(String tableName, int count) {
		return DB.genLongIds(tableName, count);
	}
}
