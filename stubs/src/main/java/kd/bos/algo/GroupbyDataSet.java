/** Stand-in for the Kingdee Cosmic platform (kd.bos): a DataSet grouped by fields, with the row count of each group ("count"). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
	private final DataSet source;
	private final String[] groupFields;

	GroupbyDataSet(DataSet source, String[] groupFields) {
		this.source = source;
		this.groupFields = groupFields;
	}

	public GroupbyDataSet count() {
		return this;
	}

	public DataSet finish() {
		Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
		for (Row r : source) {
			List<Object> key = new ArrayList<>();
			for (String f : groupFields) {
				key.add(r.get(f));
			}
			Object[] out = groups.computeIfAbsent(key, k -> Arrays.copyOf(k.toArray(), groupFields.length + 1));
			out[groupFields.length] = out[groupFields.length] == null ? 1 : (Integer) out[groupFields.length] + 1;
		}
		List<String> names = new ArrayList<>(Arrays.asList(groupFields));
		names.add("count");
		return new DataSet(names, new ArrayList<>(groups.values()));
	}
}
