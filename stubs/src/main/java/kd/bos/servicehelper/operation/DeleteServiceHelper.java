/** Stand-in for the Kingdee Cosmic platform (kd.bos): deletes entities (with their entry rows) by filter or by key. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	private DeleteServiceHelper() {
	}

	public static int delete(String entityName, QFilter[] filters) {
		return OrmEngine.delete(OrmEngine.type(entityName), filters);
	}

	public static int delete(DynamicObjectType type, Object[] pks) {
		return OrmEngine.delete(type, pks);
	}

}
