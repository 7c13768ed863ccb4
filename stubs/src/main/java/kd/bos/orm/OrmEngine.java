/**
 * Stand-in for the Kingdee Cosmic platform's ORM engine: turns queries, loads, saves and deletes of entities into
 * SQL on the tables of the annotated schema (see kd.bos.db.LocalDb). Paths like "ref.field" join the referenced
 * table, "entry.field" the entry table. Query results are plain rows keyed by the selected names; loads give full
 * entities (selected properties only if a field list is given, entries included).
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.LocalDb;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Turns dotted property paths and QFilter trees into parameterized SQL, runs it through LocalDb,
 * and maps the result rows back into DynamicObjects. resolve walks a path one segment at a time;
 * entry and base-data segments add LEFT JOINs, and Sql.aliases reuses one join per path.
 * Multi-valued base data is matched with LIKE against a comma-separated list. Filtered loads first
 * collect the matching ids, then read main rows and entry rows in chunks of 500 keys. save writes
 * each entity and its entries in one transaction, giving new generated long ids to empty keys and
 * deleting entry rows that are no longer held.
 */
public final class OrmEngine {
	private static final int CHUNK = 500;

	private OrmEngine() {
	}

	/** A resolved path: SQL expression and the property giving its type. */
	private static final class Col {
		final String expr;
		final DynamicProperty prop;
		final boolean multi;

		Col(String expr, DynamicProperty prop, boolean multi) {
			this.expr = expr;
			this.prop = prop;
			this.multi = multi;
		}

		Class<?> type() {
			return multi ? String.class : prop.getColumnType();
		}
	}

	/** One SELECT being built: the root table t0, its joins and parameters. */
	private static final class Sql {
		final MainEntityType root;
		final StringBuilder joins = new StringBuilder();
		final Map<String, String> aliases = new HashMap<>();
		final List<Object> params = new ArrayList<>();

		Sql(MainEntityType root) {
			this.root = root;
		}

		String join(String path, String table, String on) {
			String a = aliases.get(path);
			if (a == null) {
				a = "t" + (aliases.size() + 1);
				aliases.put(path, a);
				joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(String.format(on, a));
			}
			return a;
		}

		String from() {
			return " FROM " + root.getAlias() + " t0" + joins;
		}
	}

	public static MainEntityType type(String entityName) {
		MainEntityType t = EntityMetadataCache.getDataEntityType(entityName);
		if (t.getAlias() == null) {
			throw new IllegalArgumentException("实体 " + entityName + " 没有数据表");
		}
		return t;
	}

	private static String pkColumn(DynamicObjectType t) {
		return t.getPrimaryKey().getAlias();
	}

	private static Col resolve(Sql q, String path) {
		String[] segs = path.trim().split("\\.");
		DynamicObjectType cur = q.root;
		String alias = "t0";
		String prefix = "";
		for (int i = 0; i < segs.length; i++) {
			boolean last = i == segs.length - 1;
			IDataEntityProperty p = cur.getProperty(segs[i]);
			if (!(p instanceof DynamicProperty)) {
				throw new IllegalArgumentException(String.format("实体 %s 没有字段 %s", q.root.getName(), path));
			}
			DynamicProperty dp = (DynamicProperty) p;
			prefix += "." + p.getName();
			if (p instanceof EntryProp) {
				EntryType et = (EntryType) ((EntryProp) p).getItemType();
				alias = q.join(prefix, et.getAlias(), "%s.fid = " + alias + "." + pkColumn(cur));
				cur = et;
				if (last) {
					return new Col(alias + ".fentryid", (DynamicProperty) et.getPrimaryKey(), false);
				}
				continue;
			}
			if (last || p instanceof MulBasedataProp) {
				return new Col(alias + "." + dp.getAlias(), dp, p instanceof MulBasedataProp);
			}
			if (!(p instanceof BasedataProp)) {
				throw new IllegalArgumentException(String.format("实体 %s 的字段 %s 不是基础资料：%s", q.root.getName(), p.getName(), path));
			}
			MainEntityType ref = EntityMetadataCache.findDataEntityType(((BasedataProp) p).getBaseEntityId());
			if (i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1])) {
				return new Col(alias + "." + dp.getAlias(), ref == null ? dp : (DynamicProperty) ref.getPrimaryKey(), false);
			}
			if (ref == null || ref.getAlias() == null) {
				throw new IllegalArgumentException("未知的基础资料 " + ((BasedataProp) p).getBaseEntityId() + "：" + path);
			}
			alias = q.join(prefix, ref.getAlias(), "%s." + pkColumn(ref) + " = " + alias + "." + dp.getAlias());
			cur = ref;
		}
		throw new IllegalArgumentException("空字段：" + path);
	}

	private static String where(Sql q, QFilter[] filters) {
		List<String> parts = new ArrayList<>();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					parts.add(cond(q, f));
				}
			}
		}
		return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
	}

	private static String cond(Sql q, QFilter f) {
		String s = simple(q, f.getProperty(), f.getCP(), f.getValue());
		for (QFilter.QFilterNest n : f.getNests()) {
			s = "(" + s + " " + n.getOp().toUpperCase(Locale.ROOT) + " " + cond(q, n.getFilter()) + ")";
		}
		return s;
	}

	private static Object param(Col c, Object v) {
		Object x = DynamicProperty.convert(v, c.type());
		return x instanceof Date && !(x instanceof Timestamp) ? new Timestamp(((Date) x).getTime()) : x;
	}

	private static String simple(Sql q, String property, String cp, Object value) {
		String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		Col c = resolve(q, property);
		String e = c.expr;
		boolean in = op.equals("in") || op.equals("=") && value != null && (value instanceof java.util.Collection || value.getClass().isArray());
		if (c.multi && !op.contains("null")) {
			List<String> ors = new ArrayList<>();
			for (Object v : DynamicProperty.toArray(value)) {
				ors.add("(',' || " + e + " || ',') LIKE ?");
				q.params.add("%," + DynamicProperty.convert(v, String.class) + ",%");
			}
			String any = ors.isEmpty() ? "1=0" : "(" + String.join(" OR ", ors) + ")";
			return op.equals("=") || op.equals("in") ? any : "NOT " + any;
		}
		switch (in ? "in" : op) {
			case "is null":
				return e + " IS NULL";
			case "is not null":
				return e + " IS NOT NULL";
			case "in":
			case "not in": {
				Object[] vs = DynamicProperty.toArray(value);
				if (vs.length == 0) {
					return op.equals("not in") ? "1=1" : "1=0";
				}
				for (Object v : vs) {
					q.params.add(param(c, v));
				}
				String marks = String.join(",", Collections.nCopies(vs.length, "?"));
				return op.equals("not in") ? "(" + e + " NOT IN (" + marks + ") OR " + e + " IS NULL)" : e + " IN (" + marks + ")";
			}
			case "=":
				if (value == null) {
					return e + " IS NULL";
				}
				q.params.add(param(c, value));
				return e + " = ?";
			case "!=":
			case "<>":
				if (value == null) {
					return e + " IS NOT NULL";
				}
				q.params.add(param(c, value));
				return "(" + e + " <> ? OR " + e + " IS NULL)";
			case ">":
			case "<":
			case ">=":
			case "<=":
				q.params.add(param(c, value));
				return e + " " + op + " ?";
			case "like":
			case "not like":
				q.params.add(String.valueOf(value));
				return e + (op.equals("like") ? " LIKE ?" : " NOT LIKE ?");
			default:
				throw new IllegalArgumentException("不支持的比较符 " + cp + "：" + property);
		}
	}

	/** [path, name] of each selected field ("path", "path as name" or "path name"). */
	private static List<String[]> fields(String select) {
		List<String[]> list = new ArrayList<>();
		for (String f : (select == null ? "" : select).split(",")) {
			String[] w = f.trim().split("\\s+");
			if (!w[0].isEmpty()) {
				list.add(new String[] {w[0], w.length > 1 ? w[w.length - 1] : w[0]});
			}
		}
		return list;
	}

	private static List<String> orderBy(Sql q, String orderBys, List<String> exprs) {
		List<String> list = new ArrayList<>();
		for (String part : (orderBys == null ? "" : orderBys).split(",")) {
			String[] w = part.trim().split("\\s+");
			if (!w[0].isEmpty()) {
				String e = resolve(q, w[0]).expr;
				exprs.add(e);
				list.add(e + (w.length > 1 && w[1].equalsIgnoreCase("desc") ? " DESC" : " ASC"));
			}
		}
		return list;
	}

	/** Plain rows of the selected fields, keyed by the selected names (or their aliases). */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		MainEntityType t = type(entityName);
		Sql q = new Sql(t);
		DynamicObjectType rowType = new DynamicObjectType(t.getName());
		List<Col> cols = new ArrayList<>();
		for (String[] f : fields(selectFields)) {
			Col c = resolve(q, f[0]);
			cols.add(c);
			rowType.addProperty(new DynamicProperty(f[1], null, c.type(), false));
		}
		if (cols.isEmpty()) {
			throw new IllegalArgumentException("查询 " + entityName + " 没有字段");
		}
		String w = where(q, filters);
		List<String> order = orderBy(q, orderBys, new ArrayList<>());
		String sql = "SELECT " + cols.stream().map(c -> c.expr).collect(Collectors.joining(", ")) + q.from() + w
				+ (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order)) + (top > 0 ? " LIMIT " + top : "");
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
		LocalDb.run(conn -> {
			try (PreparedStatement ps = prepare(conn, sql, q.params); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					DynamicObject r = new DynamicObject(rowType);
					for (int i = 0; i < cols.size(); i++) {
						r.setDbValue((DynamicProperty) rowType.getProperties().get(i), read(rs, i + 1, cols.get(i).type()));
					}
					rows.add(r);
				}
			}
			return null;
		});
		return rows;
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		Sql q = new Sql(type(entityName));
		String sql = "SELECT 1" + fromWhere(q, filters) + " LIMIT 1";
		return LocalDb.run(conn -> !list(conn, sql, Object.class, q.params).isEmpty());
	}

	private static String fromWhere(Sql q, QFilter[] filters) {
		String w = where(q, filters);
		return q.from() + w;
	}

	/** Primary keys of the entities matching the filters, in order. */
	public static List<Object> ids(MainEntityType t, QFilter[] filters, String orderBys, int top) {
		Sql q = new Sql(t);
		String w = where(q, filters);
		List<String> exprs = new ArrayList<>();
		List<String> order = orderBy(q, orderBys, exprs);
		String sql = "SELECT DISTINCT t0." + pkColumn(t) + exprs.stream().map(x -> ", " + x).collect(Collectors.joining()) + q.from() + w
				+ (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order));
		Class<?> pkType = ((DynamicProperty) t.getPrimaryKey()).getColumnType();
		List<Object> ids = new ArrayList<>(LocalDb.run(conn -> new LinkedHashSet<>(list(conn, sql, pkType, q.params))));
		return top > 0 && ids.size() > top ? ids.subList(0, top) : ids;
	}

	/** Full entities matching the filters (only the selected properties and entries if selectFields is given). */
	public static DynamicObject[] load(MainEntityType t, String selectFields, QFilter[] filters, String orderBys) {
		return load(t, ids(t, filters, orderBys, 0).toArray(), selectFields);
	}

	/** Entities by primary key, in the order of the keys; missing ones are left out. */
	public static DynamicObject[] load(MainEntityType t, Object[] pks, String selectFields) {
		Set<IDataEntityProperty> wanted = null;
		if (selectFields != null && !selectFields.trim().isEmpty() && !selectFields.trim().equals("*")) {
			wanted = new HashSet<>();
			for (String[] f : fields(selectFields)) {
				IDataEntityProperty p = t.getProperty(f[0].split("\\.")[0]);
				if (p == null) {
					throw new IllegalArgumentException(String.format("实体 %s 没有字段 %s", t.getName(), f[0]));
				}
				wanted.add(p);
			}
		}
		Class<?> pkType = ((DynamicProperty) t.getPrimaryKey()).getColumnType();
		List<Object> keys = new ArrayList<>(new LinkedHashSet<>(Arrays.stream(pks == null ? new Object[0] : pks)
				.map(k -> DynamicProperty.convert(k, pkType)).filter(k -> k != null).collect(Collectors.toList())));
		Map<Object, DynamicObject> found = new LinkedHashMap<>();
		Set<IDataEntityProperty> want = wanted;
		LocalDb.run(conn -> {
			for (int from = 0; from < keys.size(); from += CHUNK) {
				List<Object> part = keys.subList(from, Math.min(keys.size(), from + CHUNK));
				String sql = "SELECT * FROM " + t.getAlias() + " WHERE " + pkColumn(t) + " IN (" + marks(part.size()) + ")";
				try (PreparedStatement ps = prepare(conn, sql, part); ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						DynamicObject o = readRow(rs, t, want);
						found.put(o.getPkValue(), o);
					}
				}
			}
			for (IDataEntityProperty p : t.getProperties()) {
				if (p instanceof EntryProp && (want == null || want.contains(p)) && !found.isEmpty()) {
					loadEntries(conn, (EntryProp) p, found);
				}
			}
			return null;
		});
		return keys.stream().map(found::get).filter(o -> o != null).toArray(DynamicObject[]::new);
	}

	private static DynamicObject readRow(ResultSet rs, DynamicObjectType t, Set<IDataEntityProperty> wanted) throws SQLException {
		DynamicObject o = new DynamicObject(t);
		for (IDataEntityProperty p : t.getProperties()) {
			if (!(p instanceof EntryProp) && (wanted == null || wanted.contains(p) || p == t.getPrimaryKey())) {
				DynamicProperty dp = (DynamicProperty) p;
				o.setDbValue(dp, read(rs, rs.findColumn(dp.getAlias()), dp.getColumnType()));
			}
		}
		o.getDataEntityState().setFromDatabase(true);
		return o;
	}

	private static void loadEntries(Connection conn, EntryProp ep, Map<Object, DynamicObject> parents) throws SQLException {
		EntryType et = (EntryType) ep.getItemType();
		Map<Object, DynamicObjectCollection> rows = new HashMap<>();
		parents.forEach((k, o) -> rows.put(k, new DynamicObjectCollection(et)));
		List<Object> keys = new ArrayList<>(parents.keySet());
		Class<?> pkType = ((DynamicProperty) et.getParentType().getPrimaryKey()).getColumnType();
		for (int from = 0; from < keys.size(); from += CHUNK) {
			List<Object> part = keys.subList(from, Math.min(keys.size(), from + CHUNK));
			String sql = "SELECT * FROM " + et.getAlias() + " WHERE fid IN (" + marks(part.size()) + ") ORDER BY fseq, fentryid";
			try (PreparedStatement ps = prepare(conn, sql, part); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					DynamicObjectCollection c = rows.get(read(rs, rs.findColumn("fid"), pkType));
					if (c != null) {
						c.add(readRow(rs, et, null));
					}
				}
			}
		}
		rows.forEach((k, c) -> parents.get(k).setDbValue(ep, c));
	}

	/** Reads a property that the load of an entity did not select. */
	public static void fetch(DynamicObject o, DynamicProperty p) {
		DynamicObjectType t = o.getDataEntityType();
		Object pk = o.getPkValue();
		if (p instanceof EntryProp) {
			Map<Object, DynamicObject> one = new HashMap<>();
			one.put(pk, o);
			LocalDb.run(conn -> {
				loadEntries(conn, (EntryProp) p, one);
				return null;
			});
			return;
		}
		String sql = "SELECT " + p.getAlias() + " FROM " + t.getAlias() + " WHERE " + pkColumn(t) + " = ?";
		List<Object> v = LocalDb.run(conn -> list(conn, sql, p.getColumnType(), Collections.singletonList(pk)));
		o.setDbValue(p, v.isEmpty() ? null : v.get(0));
	}

	/** The referenced entity with this id, or null. */
	public static DynamicObject loadRef(String entityName, Object id) {
		MainEntityType t = EntityMetadataCache.findDataEntityType(entityName);
		if (t == null || t.getAlias() == null || id == null) {
			return null;
		}
		DynamicObject[] r = load(t, new Object[] {id}, null);
		return r.length > 0 ? r[0] : null;
	}

	/** Inserts or updates the entities (the properties they hold) and their entries; gives new ones an id. */
	public static DynamicObject[] save(DynamicObject[] objs) {
		if (objs != null && objs.length > 0) {
			LocalDb.inTx(conn -> {
				for (DynamicObject o : objs) {
					if (o != null) {
						saveRow(conn, o.getDataEntityType(), o, null, 0);
					}
				}
				return null;
			});
		}
		return objs;
	}

	private static boolean emptyId(Object id) {
		return id == null || String.valueOf(id).trim().isEmpty() || "0".equals(String.valueOf(id));
	}

	private static Object saveRow(Connection conn, DynamicObjectType t, DynamicObject o, Object parentId, int seq) throws SQLException {
		if (t.getAlias() == null || t.getPrimaryKey() == null) {
			throw new IllegalArgumentException("实体 " + t.getName() + " 没有数据表，不能保存");
		}
		boolean entry = t instanceof EntryType;
		DynamicProperty idp = (DynamicProperty) t.getPrimaryKey();
		String table = t.getAlias();
		String pkc = idp.getAlias();
		Object id = o.getDbValue(idp);
		boolean exists = false;
		if (!emptyId(id)) {
			List<Object> owner = list(conn, "SELECT " + (entry ? "fid" : pkc) + " FROM " + table + " WHERE " + pkc + " = ?",
					Object.class, Collections.singletonList(id));
			exists = !owner.isEmpty();
			if (exists && entry && !String.valueOf(owner.get(0)).equals(String.valueOf(parentId))) {
				id = null;
				exists = false;
			}
		}
		if (emptyId(id)) {
			if (idp.getColumnType() != Long.class) {
				throw new IllegalArgumentException("实体 " + t.getName() + " 的主键不能为空");
			}
			id = LocalDb.genLongIds(1)[0];
		}
		o.setDbValue(idp, id);
		if (entry) {
			o.setDbValue((DynamicProperty) t.getProperty("seq"), seq);
		}
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		for (IDataEntityProperty p : t.getProperties()) {
			if (p != idp && !(p instanceof EntryProp) && o.isLoaded(p)) {
				cols.add(p.getAlias());
				vals.add(param(new Col(null, (DynamicProperty) p, false), o.getDbValue((DynamicProperty) p)));
			}
		}
		if (entry) {
			cols.add("fid");
			vals.add(parentId);
		}
		if (exists) {
			if (!cols.isEmpty()) {
				vals.add(id);
				exec(conn, "UPDATE " + table + " SET " + cols.stream().map(c -> c + " = ?").collect(Collectors.joining(", "))
						+ " WHERE " + pkc + " = ?", vals);
			}
		} else {
			cols.add(0, pkc);
			vals.add(0, id);
			exec(conn, "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")", vals);
		}
		o.getDataEntityState().setFromDatabase(true);
		o.getDataEntityState().setDirty(false);
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof EntryProp && o.isLoaded(p)) {
				EntryType et = (EntryType) ((EntryProp) p).getItemType();
				List<Object> kept = new ArrayList<>();
				int i = 0;
				for (DynamicObject r : (DynamicObjectCollection) o.get(p)) {
					kept.add(saveRow(conn, et, r, id, ++i));
				}
				List<Object> params = new ArrayList<>(kept);
				params.add(0, id);
				exec(conn, "DELETE FROM " + et.getAlias() + " WHERE fid = ?" + (kept.isEmpty() ? "" : " AND fentryid NOT IN (" + marks(kept.size()) + ")"), params);
			}
		}
		return id;
	}

	public static int delete(MainEntityType t, QFilter[] filters) {
		return delete(t, ids(t, filters, null, 0).toArray());
	}

	/** Deletes the entities with these keys and their entry rows; gives the number of entities deleted. */
	public static int delete(DynamicObjectType type, Object[] pks) {
		MainEntityType t = type(type.getName());
		Class<?> pkType = ((DynamicProperty) t.getPrimaryKey()).getColumnType();
		List<Object> keys = Arrays.stream(pks == null ? new Object[0] : pks).map(k -> DynamicProperty.convert(k, pkType))
				.filter(k -> k != null).distinct().collect(Collectors.toList());
		if (keys.isEmpty()) {
			return 0;
		}
		return LocalDb.inTx(conn -> {
			int n = 0;
			for (int from = 0; from < keys.size(); from += CHUNK) {
				List<Object> part = keys.subList(from, Math.min(keys.size(), from + CHUNK));
				for (EntryType et : t.getEntryTypes()) {
					exec(conn, "DELETE FROM " + et.getAlias() + " WHERE fid IN (" + marks(part.size()) + ")", part);
				}
				n += exec(conn, "DELETE FROM " + t.getAlias() + " WHERE " + pkColumn(t) + " IN (" + marks(part.size()) + ")", part);
			}
			return n;
		});
	}

	// ---- JDBC helpers (also used by DB for raw SQL)

	public static String marks(int n) {
		return String.join(",", Collections.nCopies(n, "?"));
	}

	public static PreparedStatement prepare(Connection conn, String sql, List<?> params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
		}
		return ps;
	}

	public static int exec(Connection conn, String sql, List<?> params) throws SQLException {
		try (PreparedStatement ps = prepare(conn, sql, params)) {
			return ps.executeUpdate();
		}
	}

	private static List<Object> list(Connection conn, String sql, Class<?> type, List<?> params) throws SQLException {
		List<Object> list = new ArrayList<>();
		try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				list.add(read(rs, 1, type));
			}
		}
		return list;
	}

	/** Reads a column as the given Java type (Date for timestamps, String for texts and CLOBs). */
	public static Object read(ResultSet rs, int i, Class<?> type) throws SQLException {
		if (type == String.class) {
			return rs.getString(i);
		}
		if (type == Date.class) {
			Timestamp ts = rs.getTimestamp(i);
			return ts == null ? null : new Date(ts.getTime());
		}
		Object o = rs.getObject(i);
		if (o instanceof java.sql.Clob) {
			return rs.getString(i);
		}
		if (o instanceof Timestamp) {
			return new Date(((Timestamp) o).getTime());
		}
		return o == null || type == Object.class ? o : DynamicProperty.convert(o, type);
	}
}
