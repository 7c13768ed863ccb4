/** Stand-in for the Kingdee Cosmic platform (kd.bos): the runtime entity types, derived from the annotated schema (see kd.bos.db.LocalDb). */
package kd.bos.entity;

import kd.bos.db.LocalDb;

public class EntityMetadataCache {
	private EntityMetadataCache() {
	}

	/** The type of an entity; fails if the schema has no such entity. */
	public static MainEntityType getDataEntityType(String entityName) {
		MainEntityType t = findDataEntityType(entityName);
		if (t == null) {
			throw new IllegalArgumentException("实体不存在：" + entityName);
		}
		return t;
	}

	/** The type of an entity, or null. */
	public static MainEntityType findDataEntityType(String entityName) {
		return LocalDb.entityType(entityName);
	}
}
