/** Stand-in for the Kingdee Cosmic platform (kd.bos): the data model of a form: a new (or loaded) DynamicObject of the form's entity; setting a value tells the plug-ins (propertyChanged). A form with no entity in the schema gets a plain object that takes whatever fields are set. */
package kd.bos.entity.datamodel;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {
	/** How deep propertyChanged may call setValue that calls propertyChanged again. */
	private static final int MAX_DEPTH = 16;
	private final String entityId;
	private final FormView view;
	private final boolean plain;
	/** Form fields that the entity of a described form does not have. */
	private final Map<String, Object> formFields = new ConcurrentHashMap<>();
	private final Map<String, Integer> entryRows = new ConcurrentHashMap<>();
	private DynamicObject data;
	private int depth;

	public FormDataModel(String entityId, FormView view) {
		this.entityId = entityId;
		this.view = view;
		this.plain = EntityMetadataCache.findDataEntityType(entityId) == null;
		this.data = plain ? new DynamicObject(new MainEntityType(entityId)) : BusinessDataServiceHelper.newDynamicObject(entityId);
	}

	/** Host: the model shows the saved object with this primary key. */
	public void load(Object pkId) {
		setDataEntity(saved(pkId));
	}

	/** Host: the model shows a new object with the values of the saved one with this primary key (entry rows too). */
	public void copy(Object pkId) {
		DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entityId);
		copyValues(saved(pkId), copy);
		setDataEntity(copy);
	}

	private DynamicObject saved(Object pkId) {
		DynamicObject o = BusinessDataServiceHelper.loadSingle(pkId, entityId);
		if (o == null) {
			throw new IllegalArgumentException(entityId + " " + pkId + " does not exist");
		}
		return o;
	}

	private static void copyValues(DynamicObject from, DynamicObject to) {
		for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = to.getDynamicObjectCollection(p.getName());
				from.getDynamicObjectCollection(p.getName()).forEach(row -> copyValues(row, rows.addNew()));
			} else if (p != from.getDataEntityType().getPrimaryKey()) {
				to.set(p.getName(), from.get(p));
			}
		}
	}

	public void setDataEntity(DynamicObject dataEntity) {
		this.data = dataEntity;
		entryRows.clear();
	}

	/** Host: a field of a plain form that refers to base data of another entity. */
	public void declareRef(String key, String baseEntityId) {
		if (plain && data.getDataEntityType().getProperty(key) == null) {
			data.getDataEntityType().addProperty(new BasedataProp(key, null, Object.class, baseEntityId));
		}
	}

	/** Host: a check box of a plain form: false until it is set. */
	public void declareCheckBox(String key) {
		if (plain && header(key) == null) {
			data.getDataEntityType().addProperty(new DynamicProperty(key, Boolean.class));
		}
	}

	public boolean hasField(String key) {
		return header(key) != null || entryOf(key) != null || formFields.containsKey(key);
	}

	public boolean isEntry(String key) {
		return header(key) instanceof EntryProp;
	}

	private IDataEntityProperty header(String key) {
		return data.getDataEntityType().getProperty(key);
	}

	/** The entry that has the field, or null for a field of the header. */
	private String entryOf(String key) {
		if (header(key) != null) {
			return null;
		}
		for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
				return p.getName();
			}
		}
		return null;
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	/**
	 * includeEntry is ignored in this stub, which always returns the whole object with its entry
	 * rows, unlike the platform, which leaves the entry rows out when it is false.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		DynamicObjectType t = data.getDataEntityType();
		return t instanceof MainEntityType ? (MainEntityType) t : EntityMetadataCache.getDataEntityType(entityId);
	}

	@Override
	public Object getValue(String key) {
		String entry = entryOf(key);
		if (entry != null) {
			DynamicObjectCollection rows = getEntryEntity(entry);
			int row = getEntryCurrentRowIndex(entry);
			return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
		}
		if (header(key) != null) {
			return data.get(key);
		}
		return formFields.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	/** Sets a field (of an entry row when the field belongs to an entry) and tells the plug-ins if the value changed. */
	@Override
	public void setValue(String key, Object value, int rowIndex) {
		String entry = entryOf(key);
		DynamicObject target = data;
		int row = 0;
		if (entry != null) {
			DynamicObjectCollection rows = getEntryEntity(entry);
			row = rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entry);
			if (row < 0 || row >= rows.size()) {
				throw new IndexOutOfBoundsException(entry + " has no row " + row);
			}
			target = rows.get(row);
			entryRows.put(entry, row);
		} else if (header(key) == null && plain) {
			data.getDataEntityType().addProperty(new DynamicProperty(key, Object.class));
		}
		Object oldValue;
		Object newValue;
		IDataEntityProperty property;
		if (entry == null && header(key) == null) {
			property = new DynamicProperty(key, Object.class);
			oldValue = formFields.get(key);
			if (value == null) {
				formFields.remove(key);
			} else {
				formFields.put(key, value);
			}
			newValue = value;
		} else {
			property = target.getDataEntityType().getProperty(key);
			oldValue = target.get(property);
			target.set(property, value);
			newValue = target.get(property);
		}
		if (!same(oldValue, newValue) && depth < MAX_DEPTH) {
			depth++;
			try {
				ChangeData change = new ChangeData(row, oldValue, newValue);
				view.propertyChanged(new PropertyChangedArgs(this, property, new ChangeData[] {change}));
			} finally {
				depth--;
			}
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DataEntityBase && b instanceof DataEntityBase) {
			return Objects.equals(((DataEntityBase) a).getPkValue(), ((DataEntityBase) b).getPkValue());
		}
		return !(a instanceof DynamicObjectCollection) && Objects.equals(a, b);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return header(entryKey) instanceof EntryProp ? data.getDynamicObjectCollection(entryKey) : null;
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int size = rows == null ? 0 : rows.size();
		Integer row = entryRows.get(entryKey);
		return size == 0 ? -1 : row == null ? 0 : Math.min(row, size - 1);
	}

	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.addNew();
		entryRows.put(entryKey, rows.size() - 1);
		return rows.size() - 1;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
		int[] rows = new int[Math.max(rowCount, 0)];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = createNewEntryRow(entryKey);
		}
		return rows;
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rowIndexes) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] sorted = rowIndexes.clone();
		java.util.Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			if (sorted[i] >= 0 && sorted[i] < rows.size()) {
				rows.remove(sorted[i]);
			}
		}
		resequence(rows);
		entryRows.remove(entryKey);
	}

	@Override
	public void deleteEntryData(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		if (rows != null) {
			rows.clear();
		}
		entryRows.remove(entryKey);
	}

	private static void resequence(DynamicObjectCollection rows) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).containsProperty("seq")) {
				rows.get(i).set("seq", i + 1);
			}
		}
	}

	/** Nothing here asks whether the data changed (the platform's "save changes?" prompt). */
	@Override
	public void setDataChanged(boolean dataChanged) {
	}

	/** The platform keeps the model between requests; here the model lives in the view, so there is nothing to write. */
	@Override
	public void updateCache() {
	}
}
