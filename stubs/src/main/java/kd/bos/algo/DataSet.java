/** Stand-in for the Kingdee Cosmic platform (kd.bos): a result set in memory (named fields, rows). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {
	private final List<String> fields;
	private final List<Object[]> rows;

	public DataSet(List<String> fields, List<Object[]> rows) {
		this.fields = new ArrayList<>(fields);
		this.rows = rows;
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.stream().map(r -> new Row(fields, r)).iterator();
	}

	public GroupbyDataSet groupBy(String[] groupFields) {
		return new GroupbyDataSet(this, groupFields);
	}

	/** Releases the rows (the platform's data set holds a cursor). */
	public void close() {
		rows.clear();
	}
}
