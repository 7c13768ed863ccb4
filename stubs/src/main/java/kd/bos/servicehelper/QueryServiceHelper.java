/** Stand-in for the Kingdee Cosmic platform (kd.bos): queries giving plain rows keyed by the selected field names. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	private QueryServiceHelper() {
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		return OrmEngine.query(entityName, selectFields, filters, orderBys, top);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, Object pk) {
		return pk != null && exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return OrmEngine.exists(entityName, filters);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys, -1);
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
			names.add(p.getName());
		}
		List<Object[]> data = new ArrayList<>();
		for (DynamicObject r : rows) {
			Object[] v = new Object[names.size()];
			for (int i = 0; i < v.length; i++) {
				v[i] = r.get(i);
			}
			data.add(v);
		}
		return new DataSet(names, data);
	}
}
