/** Stand-in for the Kingdee Cosmic platform (kd.bos): a row of a DataSet, its values by field name or index. */
package kd.bos.algo;

import java.util.List;

public class Row {
	private final List<String> fields;
	private final Object[] values;

	public Row(List<String> fields, Object[] values) {
		this.fields = fields;
		this.values = values;
	}

	public Object get(String field) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).equalsIgnoreCase(field)) {
				return values[i];
			}
		}
		throw new IllegalArgumentException("DataSet 没有字段 " + field + "，字段：" + fields);
	}

	public String getString(String field) {
		Object v = get(field);
		return v == null ? null : String.valueOf(v);
	}

	@Override
	public String toString() {
		return fields + "=" + java.util.Arrays.toString(values);
	}
}
