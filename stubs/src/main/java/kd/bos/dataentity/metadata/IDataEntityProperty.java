/** Stand-in for the Kingdee Cosmic platform (kd.bos): a property (field, reference, entry) of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	/** The database column of the property. */
	String getAlias();

	int getOrdinal();

	LocaleString getDisplayName();
}
