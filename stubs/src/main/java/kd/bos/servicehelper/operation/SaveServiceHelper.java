/** Stand-in for the Kingdee Cosmic platform (kd.bos): saves entities (insert or update of the main row and the entry rows). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmEngine;

public class SaveServiceHelper {
	private SaveServiceHelper() {
	}

	/** Saves the entities, giving new ones an id; returns them. */
	public static DynamicObject[] save(DynamicObject[] dataEntities) {
		return OrmEngine.save(dataEntities);
	}

	public static void update(DynamicObject dataEntity) {
		OrmEngine.save(new DynamicObject[] {dataEntity});
	}

	public static void update(DynamicObject[] dataEntities) {
		OrmEngine.save(dataEntities);
	}
}
