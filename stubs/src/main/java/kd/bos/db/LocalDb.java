/**
 * Stand-in for the Kingdee Cosmic platform's database: the one embedded H2 database behind the ORM, DB and the
 * metadata. The URL is the system property {@code cvp.db.url} (default {@value #DEFAULT_URL}), read when the
 * database is first used. It is built from the classpath resources bos_schema.sql (platform tables) then
 * cvp_schema.sql (app tables); a database that already holds the same scripts' tables is kept as it is (host runs
 * keep their data), one built from other scripts is dropped and rebuilt. The annotation comments of the scripts
 * give the entities: {@code --@entity key table [pk]}, {@code --@entry key.entry table},
 * {@code --@ref key[.entry].field refKey}, {@code --@multi key[.entry].field refKey}; field "k" is column "fk" unless
 * {@code --@col key[.entry].field column} says otherwise (a column whose key is taken, e.g. fid of a table whose pk
 * is fentryid, keeps its column name as key). BOOLEAN columns give Boolean values, CHAR(1) ones '0'/'1' strings.
 *
 * Tests: {@link #reset()} gives a fresh database (everything dropped, scripts run again), e.g. in @BeforeEach;
 * set {@code cvp.db.url} first to use another database. {@link #connection()} opens a JDBC connection to it.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.h2.util.ScriptReader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.OrmEngine;

public final class LocalDb {
	public static final String DEFAULT_URL = "jdbc:h2:mem:cvp;DB_CLOSE_DELAY=-1";
	static final String[] SCRIPTS = {"bos_schema.sql", "cvp_schema.sql"};
	private static final ThreadLocal<Connection> TX_CONNECTION = new ThreadLocal<>();
	private static final Map<String, MainEntityType> ENTITIES = new LinkedHashMap<>();
	private static volatile boolean started;
	private static String url;
	private static Connection keeper;

	@FunctionalInterface
	public interface SqlWork<T> {
		T apply(Connection c) throws SQLException;
	}

	private LocalDb() {
	}

	/** Drops everything and builds the database again from the scripts (for tests). */
	public static synchronized void reset() {
		start(true);
	}

	public static void ensureStarted() {
		if (!started) {
			synchronized (LocalDb.class) {
				if (!started) {
					start(false);
				}
			}
		}
	}

	/** A new JDBC connection to the database (the caller closes it). */
	public static Connection connection() throws SQLException {
		ensureStarted();
		return DriverManager.getConnection(url, "sa", "");
	}

	/** Runs the work on the connection of the current transaction (see TX), or on a connection of its own. */
	public static <T> T run(SqlWork<T> work) {
		ensureStarted();
		Connection tx = TX_CONNECTION.get();
		try {
			if (tx != null) {
				return work.apply(tx);
			}
			try (Connection c = connection()) {
				return work.apply(c);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Runs the work all-or-nothing (inside the current transaction if there is one). */
	public static <T> T inTx(SqlWork<T> work) {
		if (TX_CONNECTION.get() != null) {
			return run(work);
		}
		try (Connection c = connection()) {
			c.setAutoCommit(false);
			try {
				T t = work.apply(c);
				c.commit();
				return t;
			} catch (SQLException | RuntimeException e) {
				c.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The connection of the current thread's transaction, or null. */
	public static Connection txConnection() {
		return TX_CONNECTION.get();
	}

	public static void bindTxConnection(Connection c) {
		if (c == null) {
			TX_CONNECTION.remove();
		} else {
			TX_CONNECTION.set(c);
		}
	}

	/** New unique ids (one sequence for all tables). */
	public static long[] genLongIds(int count) {
		long[] ids = new long[Math.max(count, 0)];
		if (ids.length == 0) {
			return ids;
		}
		return run(c -> {
			try (Statement st = c.createStatement();
					ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR BOS_ID_SEQ FROM SYSTEM_RANGE(1, " + ids.length + ")")) {
				for (int i = 0; rs.next(); i++) {
					ids[i] = rs.getLong(1);
				}
			}
			return ids;
		});
	}

	public static MainEntityType entityType(String name) {
		ensureStarted();
		return name == null ? null : ENTITIES.get(name.trim().toLowerCase(Locale.ROOT));
	}

	private static void start(boolean fresh) {
		try {
			String wanted = System.getProperty("cvp.db.url", DEFAULT_URL);
			if (keeper == null || !wanted.equals(url)) {
				if (keeper != null) {
					keeper.close();
				}
				keeper = DriverManager.getConnection(wanted, "sa", "");
				url = wanted;
			}
			Map<String, String> scripts = new LinkedHashMap<>();
			for (String name : SCRIPTS) {
				try (InputStream in = LocalDb.class.getClassLoader().getResourceAsStream(name)) {
					if (in != null) {
						scripts.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			}
			String hash = Integer.toHexString(scripts.toString().hashCode());
			try (Statement st = keeper.createStatement()) {
				boolean same = false;
				if (!fresh) {
					st.execute("CREATE TABLE IF NOT EXISTS BOS_SCHEMA_STATE (FHASH VARCHAR(20))");
					try (ResultSet rs = st.executeQuery("SELECT FHASH FROM BOS_SCHEMA_STATE")) {
						same = rs.next() && hash.equals(rs.getString(1));
					}
				}
				if (!same) {
					st.execute("DROP ALL OBJECTS");
					for (String text : scripts.values()) {
						ScriptReader reader = new ScriptReader(new StringReader(text));
						for (String sql = reader.readStatement(); sql != null; sql = reader.readStatement()) {
							if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
								st.execute(sql);
							}
						}
					}
					st.execute("CREATE TABLE BOS_SCHEMA_STATE (FHASH VARCHAR(20))");
					st.execute("INSERT INTO BOS_SCHEMA_STATE VALUES ('" + hash + "')");
				}
				st.execute("CREATE SEQUENCE IF NOT EXISTS BOS_ID_SEQ START WITH 100000000001");
			}
			ENTITIES.clear();
			buildTypes(String.join("\n", scripts.values()));
			started = true;
			afterStart();
		} catch (SQLException | IOException e) {
			throw new IllegalStateException("数据库初始化失败：" + e.getMessage(), e);
		}
	}

	private static void buildTypes(String scripts) throws SQLException {
		List<String[]> entities = new ArrayList<>();
		Map<String, List<String[]>> entries = new HashMap<>();
		Map<String, String> refs = new HashMap<>();
		Map<String, String> multis = new HashMap<>();
		Map<String, String> keys = new HashMap<>();
		for (String line : scripts.split("\n")) {
			String s = line.trim();
			if (!s.startsWith("--@")) {
				continue;
			}
			String[] a = s.substring(3).trim().toLowerCase(Locale.ROOT).split("\\s+");
			if (a[0].equals("entity") && a.length > 1) {
				entities.add(new String[] {a[1], a.length > 2 ? a[2] : "t_" + a[1], a.length > 3 ? a[3] : "fid"});
			} else if (a[0].equals("entry") && a.length > 2 && a[1].contains(".")) {
				String[] k = a[1].split("\\.", 2);
				entries.computeIfAbsent(k[0], x -> new ArrayList<>()).add(new String[] {k[1], a[2]});
			} else if ((a[0].equals("ref") || a[0].equals("multi")) && a.length > 2) {
				(a[0].equals("ref") ? refs : multis).put(a[1], a[2]);
			} else if (a[0].equals("col") && a.length > 2 && a[1].contains(".")) {
				keys.put(a[1].substring(0, a[1].lastIndexOf('.') + 1) + a[2], a[1].substring(a[1].lastIndexOf('.') + 1));
			}
		}
		DatabaseMetaData md = keeper.getMetaData();
		for (String[] e : entities) {
			Map<String, Class<?>> cols = columns(md, e[1]);
			if (!cols.containsKey(e[2])) {
				System.err.println("[LocalDb] 实体 " + e[0] + " 的表 " + e[1] + " 或主键 " + e[2] + " 不存在，已忽略");
				continue;
			}
			MainEntityType t = cols.containsKey("fnumber") && cols.containsKey("fname") ? new BasedataEntityType(e[0]) : new MainEntityType(e[0]);
			t.setAlias(e[1]);
			t.addProperty(new DynamicProperty("id", e[2], cols.remove(e[2]), false));
			cols.forEach((col, type) -> addField(t, e[0], col, type, refs, multis, keys, true));
			for (String[] en : entries.getOrDefault(e[0], new ArrayList<>())) {
				Map<String, Class<?>> ecols = columns(md, en[1]);
				EntryType et = new EntryType(en[0], t);
				et.setAlias(en[1]);
				et.addProperty(new DynamicProperty("id", "fentryid", ecols.getOrDefault("fentryid", Long.class), false));
				et.addProperty(new DynamicProperty("seq", "fseq", Integer.class, false));
				ecols.forEach((col, type) -> {
					if (!col.equals("fentryid") && !col.equals("fid") && !col.equals("fseq")) {
						addField(et, e[0] + "." + en[0], col, type, refs, multis, keys, false);
					}
				});
				t.addProperty(new EntryProp(en[0], et));
				defaults(md, en[1], et);
			}
			defaults(md, e[1], t);
			ENTITIES.put(e[0], t);
		}
	}

	private static void addField(DynamicObjectType t, String path, String col, Class<?> type, Map<String, String> refs,
			Map<String, String> multis, Map<String, String> keys, boolean main) {
		String key = keys.getOrDefault(path + "." + col, col.length() > 1 && col.startsWith("f") ? col.substring(1) : col);
		key = t.getProperty(key) != null ? col : key;
		String ref = refs.get(path + "." + key);
		String multi = multis.get(path + "." + key);
		t.addProperty(ref != null ? new BasedataProp(key, col, type, ref)
				: multi != null ? new MulBasedataProp(key, col, multi) : new DynamicProperty(key, col, type, main && key.equals("name")));
	}

	/** A new entity's fields take their columns' text or number defaults, as the platform's metadata gives them. */
	private static void defaults(DatabaseMetaData md, String table, DynamicObjectType t) throws SQLException {
		try (ResultSet rs = md.getColumns(null, "PUBLIC", table.toUpperCase(Locale.ROOT), null)) {
			while (rs.next()) {
				String def = rs.getString("COLUMN_DEF");
				for (IDataEntityProperty p : t.getProperties()) {
					if (def != null && p instanceof DynamicProperty && rs.getString("COLUMN_NAME").equalsIgnoreCase(p.getAlias())
							&& def.matches("'[^']*'|-?\\d+|TRUE|FALSE")) {
						((DynamicProperty) p).setDefaultValue(DynamicProperty.convert(def.replace("'", ""), ((DynamicProperty) p).getColumnType()));
					}
				}
			}
		}
	}

	private static Map<String, Class<?>> columns(DatabaseMetaData md, String table) throws SQLException {
		Map<String, Class<?>> cols = new LinkedHashMap<>();
		try (ResultSet rs = md.getColumns(null, "PUBLIC", table.toUpperCase(Locale.ROOT), null)) {
			while (rs.next()) {
				cols.put(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT), javaType(rs.getInt("DATA_TYPE")));
			}
		}
		return cols;
	}

	private static Class<?> javaType(int sqlType) {
		switch (sqlType) {
			case Types.BIGINT:
				return Long.class;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return Integer.class;
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return BigDecimal.class;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return Date.class;
			case Types.BOOLEAN:
			case Types.BIT:
				return Boolean.class;
			default:
				return String.class;
		}
	}

	/** Keeps the id sequence above the preset ids and names the entities after the business-object list. */
	private static void afterStart() throws SQLException {
		long max = 0;
		try (Statement st = keeper.createStatement()) {
			for (MainEntityType t : ENTITIES.values()) {
				List<DynamicObjectType> types = new ArrayList<>(t.getEntryTypes());
				types.add(t);
				for (DynamicObjectType x : types) {
					DynamicProperty id = (DynamicProperty) x.getPrimaryKey();
					if (id.getColumnType() == Long.class) {
						try (ResultSet rs = st.executeQuery("SELECT MAX(" + id.getAlias() + ") FROM " + x.getAlias())) {
							max = rs.next() ? Math.max(max, rs.getLong(1)) : max;
						}
					}
				}
			}
			try (ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR BOS_ID_SEQ")) {
				if (rs.next() && rs.getLong(1) <= max) {
					st.execute("ALTER SEQUENCE BOS_ID_SEQ RESTART WITH " + (max + 1));
				}
			}
		}
		MainEntityType list = ENTITIES.get("bos_entityobject");
		if (list != null && list.getProperty("name") != null) {
			for (DynamicObject o : OrmEngine.query("bos_entityobject", "id,name", null, null, 0)) {
				MainEntityType t = ENTITIES.get(String.valueOf(o.get("id")).toLowerCase(Locale.ROOT));
				if (t != null && o.getString("name") != null) {
					t.setDisplayName(new LocaleString(o.getString("name")));
				}
			}
		}
	}
}
