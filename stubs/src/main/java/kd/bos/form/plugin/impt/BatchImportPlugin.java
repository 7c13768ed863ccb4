/** Stand-in for the Kingdee Cosmic platform (kd.bos): the import plug-in base: resolves the files into bills and saves them in batches; execute() runs an import. */
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin {
	protected RequestContext rc;
	protected ImportContext ctx;

	public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
		this.rc = rc;
		this.ctx = ctx;
		return this;
	}

	public String getDefaultImportType() {
		return "new";
	}

	protected boolean isForceBatch() {
		return false;
	}

	protected int getBatchImportSize() {
		return 100;
	}

	protected MainEntityType buildMainEntityType(JSONObject config) {
		return MetadataServiceHelper.getDataEntityType(ctx.getBillFormId());
	}

	/** Reads every file (from the attachment file service) into the context's bills. */
	protected void resolveExcel() {
		for (String url : ctx.getAllUrls()) {
			try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
				new ExcelReader().read(in, new BatchImportSheetHandler(ctx, buildMainEntityType(null), url,
						ctx.getOption(), new HeartBeat()));
			} catch (Exception e) {
				ctx.getLogger(url).log(0, String.valueOf(e.getMessage())).fail();
			}
		}
	}

	/** Saves bills as new objects of the bill entity, setting the entity's fields that the file has. */
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		List<Object> ids = new ArrayList<>();
		for (ImportBillData d : rowdatas) {
			try {
				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ctx.getBillFormId());
				d.getData().forEach((k, v) -> {
					if (!"ROWNUM".equals(k) && obj.getDataEntityType().getProperty(k) != null) {
						obj.set(k, v);
					}
				});
				SaveServiceHelper.save(new DynamicObject[] {obj});
				ids.add(obj.getPkValue());
			} catch (RuntimeException e) {
				logger.log(d.getStartIndex(), String.valueOf(e.getMessage())).fail();
			}
		}
		return ApiResult.success(ids);
	}

	/** Host: runs the import (resolve, then save in batches) and records each file's outcome on the import form. */
	public ApiResult execute() {
		resolveExcel();
		int saved = 0;
		int failed = 0;
		List<Object> data = new ArrayList<>();
		for (String url : ctx.getAllUrls()) {
			List<ImportBillData> all = new ArrayList<>(ctx.getBillData(url));
			ImportLogger logger = ctx.getLogger(url);
			int size = isForceBatch() ? Math.max(1, getBatchImportSize()) : Math.max(1, all.size());
			int fileSaved = 0;
			for (int i = 0; i < all.size(); i += size) {
				List<ImportBillData> batch = new ArrayList<>(all.subList(i, Math.min(all.size(), i + size)));
				try {
					ApiResult r = save(batch, logger);
					fileSaved += batch.size();
					if (r != null && r.getData() != null) {
						data.add(r.getData());
					}
				} catch (RuntimeException e) {
					logger.log(batch.get(0).getStartIndex(), String.valueOf(e.getMessage())).fail();
				}
			}
			saved += fileSaved;
			failed += logger.getFailed();
			record("import " + url.substring(url.lastIndexOf('/') + 1) + ": " + all.size() + " rows, saved "
					+ fileSaved + ", failed " + logger.getFailed());
			logger.getLogs().forEach(l -> record("  " + l));
		}
		ApiResult result = ApiResult.success(data);
		result.setSuccess(failed == 0);
		result.setMessage("saved " + saved + ", failed " + failed);
		return result;
	}

	private void record(String line) {
		if (ctx.view() instanceof FormView) {
			((FormView) ctx.view()).record(line);
		}
	}
}
