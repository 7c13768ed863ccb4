/** Stand-in for the Kingdee Cosmic platform (kd.bos): the runtime metadata of entities (from the annotated schema). */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
	private MetadataServiceHelper() {
	}

	public static MainEntityType getDataEntityType(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName);
	}
}
