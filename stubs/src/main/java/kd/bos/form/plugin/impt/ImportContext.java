/** Stand-in for the Kingdee Cosmic platform (kd.bos): the context of an import: the import form's view, the bill form, the files, their parsed bills and logs. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;

public class ImportContext {
	private final IFormView view;
	private final String billFormId;
	private final List<String> urls;
	private final Map<String, Object> option;
	private final Map<String, List<ImportBillData>> billData = new ConcurrentHashMap<>();
	private final Map<String, ImportLogger> loggers = new ConcurrentHashMap<>();

	public ImportContext(IFormView view, String billFormId, List<String> urls, Map<String, Object> option) {
		this.view = view;
		this.billFormId = billFormId;
		this.urls = new ArrayList<>(urls);
		this.option = option == null ? new LinkedHashMap<>() : option;
	}

	IFormView view() {
		return view;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public List<String> getAllUrls() {
		return urls;
	}

	public Map<String, Object> getOption() {
		return option;
	}

	public ImportLogger getLogger(String url) {
		return loggers.computeIfAbsent(url, u -> new ImportLogger());
	}

	public void addBillData(String url, ImportBillData data) {
		billData.computeIfAbsent(url, u -> Collections.synchronizedList(new ArrayList<>())).add(data);
	}

	public List<ImportBillData> getBillData(String url) {
		return billData.getOrDefault(url, Collections.emptyList());
	}

	/** Nothing here waits for the files to be resolved (reading is done in the caller's thread). */
	public void setResolveComplete(String url) {
	}
}
