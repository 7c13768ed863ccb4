/** Stand-in for the Kingdee Cosmic platform (kd.bos): the route (database) of a SQL statement; all routes lead to the one local database. */
package kd.bos.db;

public class DBRoute {
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
