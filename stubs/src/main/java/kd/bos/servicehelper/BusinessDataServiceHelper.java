/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): loads full entities (fields, references, entries) that can be
 * changed and saved; with a field list only those properties (others are read when first used). Missing: null.
 * The "FromCache" variants read the database too.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	private BusinessDataServiceHelper() {
	}

	private static MainEntityType type(DynamicObjectType type) {
		return OrmEngine.type(type.getName());
	}

	private static DynamicObject first(DynamicObject[] r) {
		return r.length > 0 ? r[0] : null;
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return loadSingle(pk, entityName, null);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return pk == null ? null : first(OrmEngine.load(OrmEngine.type(entityName), new Object[] {pk}, selectProperties));
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return pk == null ? null : first(OrmEngine.load(type(type), new Object[] {pk}, null));
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		return first(load(entityName, selectProperties, filters));
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return OrmEngine.load(type(type), pks, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return OrmEngine.load(OrmEngine.type(entityName), selectProperties, filters, orderBy);
	}

}
