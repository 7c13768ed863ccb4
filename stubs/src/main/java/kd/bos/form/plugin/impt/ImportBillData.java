/** Stand-in for the Kingdee Cosmic platform (kd.bos): one bill read from an import file (its field values and row span). */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
	private final JSONObject data;
	private final int startIndex;

	/**
	 * This stub keeps only the start row and drops endIndex. The platform's ImportBillData keeps
	 * both ends of a bill's row span.
	 */
	public ImportBillData(JSONObject data, int startIndex, int endIndex) {
		this.data = data;
		this.startIndex = startIndex;
	}

	public JSONObject getData() {
		return data;
	}

	public int getStartIndex() {
		return startIndex;
	}
}
