/** Stand-in for the Kingdee Cosmic platform (kd.bos): the ORM entry point (new entities, entities read for change). */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}

	/** The first entity matching the filters, with the selected properties (it can be changed and saved), or null. */
	public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObject[] r = OrmEngine.load(OrmEngine.type(entityName), selectFields, filters, null);
		return r.length > 0 ? r[0] : null;
	}

}
