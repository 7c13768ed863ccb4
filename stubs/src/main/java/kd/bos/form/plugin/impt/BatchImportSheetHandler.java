/** Stand-in for the Kingdee Cosmic platform (kd.bos): turns the rows of the platform's import sheet (field keys in row 2, data from row 4) into bills. */
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler;

public class BatchImportSheetHandler extends SheetHandler {
	private final ImportContext ctx;
	private final String url;
	private List<String> keys;

	public BatchImportSheetHandler(ImportContext ctx, MainEntityType type, String url, Map<String, Object> option,
			HeartBeat heartBeat) {
		this.ctx = ctx;
		this.url = url;
	}

	@Override
	public void handleRow(int rowIndex, List<String> cells) {
		if (rowIndex == 2) {
			keys = cells;
		}
		if (rowIndex < 4 || keys == null || cells.stream().allMatch(String::isEmpty)) {
			return;
		}
		JSONObject data = new JSONObject(true);
		for (int i = 0; i < keys.size() && i < cells.size(); i++) {
			if (!keys.get(i).isEmpty() && !cells.get(i).isEmpty()) {
				data.put(keys.get(i).trim(), cells.get(i));
			}
		}
		data.put("ROWNUM", rowIndex + 1);
		ctx.addBillData(url, new ImportBillData(data, rowIndex + 1, rowIndex + 1));
	}
}
