/** Stand-in for the Kingdee Cosmic platform (kd.bos): reads the result of a raw SQL query. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
	T handle(ResultSet rs) throws Exception;
}
