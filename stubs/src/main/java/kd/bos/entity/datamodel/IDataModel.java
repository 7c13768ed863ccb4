/** Stand-in for the Kingdee Cosmic platform (kd.bos): the data model of a form: its data object, field values, entry rows. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	Object getValue(String key);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int rowCount);

	void deleteEntryRows(String entryKey, int[] rowIndexes);

	void deleteEntryData(String entryKey);

	void setDataChanged(boolean dataChanged);

	void updateCache();
}
