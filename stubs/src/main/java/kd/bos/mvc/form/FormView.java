/** Stand-in for the Kingdee Cosmic platform (kd.bos): the view of an opened form or list. It runs the plug-ins' events and records what it shows; the host drives it through its public methods. */
package kd.bos.mvc.form;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IListView {
	private static final Log LOG = LogFactory.getLog(FormView.class);
	private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
	private static final AtomicInteger SEQ = new AtomicInteger();
	private static final List<String> ALL_SHOWN = Collections.synchronizedList(new ArrayList<>());
	/** Operations the platform itself knows; any other key is a "do nothing" operation that plug-ins handle. */
	private static final List<String> STANDARD_OPS = Arrays.asList("new", "modify", "copy", "view", "save", "submit",
			"audit", "unaudit", "delete", "refresh", "close", "exportlist", "importdata", "enable", "disable", "newentry");

	protected final FormShowParameter showParameter;
	protected final String pageId;
	protected final List<AbstractFormPlugin> plugins;
	protected final FormDataModel model;
	private final PageCache pageCache = new PageCache();
	private final Map<String, Control> controls = new ConcurrentHashMap<>();
	private final Map<String, Class<? extends Control>> controlTypes = new ConcurrentHashMap<>();
	private final List<FormShowParameter> shownForms = Collections.synchronizedList(new ArrayList<>());
	private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private List<QFilter> listFilters = new ArrayList<>();
	private String[] listColumns = {};
	private List<String> donothingOps = Collections.emptyList();
	private ConfirmCallBackListener pendingConfirm;
	private Object returnData;
	private volatile boolean closed;

	/** Host: a view for the form (or list) the parameter names, served by these plug-ins. */
	public FormView(FormShowParameter showParameter, List<? extends AbstractFormPlugin> plugins) {
		this.showParameter = showParameter;
		if (showParameter.getPageId() == null) {
			showParameter.setPageId(showParameter.getFormId() + "-" + SEQ.incrementAndGet());
		}
		this.pageId = showParameter.getPageId();
		this.plugins = new ArrayList<>(plugins == null ? Collections.emptyList() : plugins);
		VIEWS.put(pageId, this);
		this.model = new FormDataModel(isList() ? showParameter.getFormId() : getEntityId(), this);
		this.plugins.forEach(p -> p.setView(this));
	}

	// ---------------------------------------------------------------- host: life cycle

	/** Host: a view for a form or list; it is a ListView, so that plug-ins may cast it to FormView or ListView. */
	public static FormView create(FormShowParameter showParameter, List<? extends AbstractFormPlugin> plugins) {
		return new kd.bos.mvc.list.ListView(showParameter, plugins);
	}

	/** Host: opens the form with new data: initialize, registerListener, createNewData, afterCreateNewData, bind. */
	public FormView open() {
		EventObject e = new EventObject(this);
		each(AbstractFormPlugin::initialize);
		each(p -> p.registerListener(e));
		BizDataEventArgs biz = new BizDataEventArgs(this);
		each(p -> p.createNewData(biz));
		Object copied = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
		if (copied != null) {
			guard(() -> model.copy(copied));
		}
		each(p -> p.afterCreateNewData(e));
		bind(e);
		return this;
	}

	/** Host: opens the form on the saved object with this primary key: initialize, registerListener, afterLoadData, bind. */
	public FormView load(Object pkId) {
		EventObject e = new EventObject(this);
		each(AbstractFormPlugin::initialize);
		each(p -> p.registerListener(e));
		guard(() -> model.load(pkId));
		each(p -> p.afterLoadData(e));
		bind(e);
		return this;
	}

	private void bind(EventObject e) {
		each(p -> p.beforeBindData(e));
		if (isList()) {
			refresh();
		}
		each(p -> p.afterBindData(e));
		model.setDataChanged(false);
	}

	// ---------------------------------------------------------------- host: user actions

	/** Host: the user clicks an item of a toolbar (or tab, wizard); then the item's operation runs, if it has one. */
	public boolean itemClick(String controlKey, String itemKey, String operationKey) {
		Control c = getControl(controlKey);
		boolean[] done = {false};
		guard(() -> done[0] = c.itemClick(itemKey, isList() ? plugins : null));
		if (done[0] && operationKey != null && !operationKey.isEmpty()) {
			invokeOperation(operationKey);
		}
		return done[0];
	}

	/** Host: the user uploads a file to a control; an attachment panel's files are kept in the page cache. */
	public boolean upload(String key, String url, String name, long size) {
		Control c = getControl(key);
		if (c instanceof AttachmentPanel) {
			String cacheKey = "TampAttCache" + pageId;
			JSONObject all = pageCache.get(cacheKey) == null ? new JSONObject() : JSON.parseObject(pageCache.get(cacheKey));
			JSONArray files = all.getJSONArray(key) == null ? new JSONArray() : all.getJSONArray(key);
			JSONObject f = new JSONObject(true);
			f.put("url", url);
			f.put("name", name);
			f.put("size", size);
			f.put("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
			f.put("uid", UUID.randomUUID().toString());
			f.put("status", "success");
			files.add(f);
			all.put(key, files);
			pageCache.put(cacheKey, all.toJSONString());
		}
		boolean[] done = {false};
		guard(() -> done[0] = c.upload(new Object[] {url}));
		return done[0];
	}

	/** Host: a custom control sends an event with its JSON arguments. */
	public void customEvent(String key, String eventName, String eventArgs) {
		CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
		each(p -> p.customEvent(e));
	}

	/** Host: the user sets a field (of the header, or of an entry row when row >= 0); plug-ins hear propertyChanged. */
	public void setValue(String key, Object value, int row) {
		guard(() -> {
			if (row >= 0) {
				model.setValue(key, value, row);
			} else {
				model.setValue(key, value);
			}
		});
	}

	/** Host: the user clicks an item of a list box. */
	public void listboxClick(String key, String itemId) {
		Listbox box = getControl(key);
		guard(() -> box.listboxClick(itemId));
	}

	/** Host: the user selects a page of a tab. */
	public void selectTab(String tabKey, String pageKey) {
		Tab tab = getControl(tabKey);
		guard(() -> tab.activeTab(pageKey));
	}

	/** Host: the user selects rows of the list by primary key (digits are taken as a long key). */
	public void selectRows(Object... pks) {
		synchronized (selectedRows) {
			selectedRows.clear();
			for (Object pk : pks) {
				Object v = pk instanceof String && ((String) pk).matches("-?\\d+") ? Long.valueOf((String) pk) : pk;
				selectedRows.add(new ListSelectedRow(v));
			}
		}
	}

	/** Host: the user answers the pending confirmation; false if none is pending. */
	public boolean answerConfirm(MessageBoxResult result) {
		ConfirmCallBackListener l = pendingConfirm;
		pendingConfirm = null;
		if (l == null) {
			return false;
		}
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
		if (l.getPlugin() != null) {
			guard(() -> l.getPlugin().confirmCallBack(e));
		} else {
			each(p -> p.confirmCallBack(e));
		}
		return true;
	}

	/** The model's field changed: the plug-ins hear propertyChanged. */
	public void propertyChanged(PropertyChangedArgs e) {
		each(p -> p.propertyChanged(e));
	}

	/** A child form closed: the plug-in its close callback names hears closedCallBack. */
	public void closedCallBack(CloseCallBack callBack, Object data) {
		ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
		plugins.stream().filter(p -> p.getClass().getName().equals(callBack.getClassName()))
				.forEach(p -> guard(() -> p.closedCallBack(e)));
	}

	// ---------------------------------------------------------------- host: declarations and what was recorded

	/** Host: the type of a control (when its key does not tell it). */
	public void declareControl(String key, Class<? extends Control> type) {
		controlTypes.put(key, type);
		Control old = controls.get(key);
		if (old != null && !type.isInstance(old)) {
			controls.remove(key);
		}
	}

	/** Host: fields a list shows besides id, number, name and status (its columns in the list's metadata). */
	public void declareListColumns(String... fields) {
		listColumns = fields;
	}

	/** Host: operations whose type is "do nothing" in the list's metadata, though their keys are standard ones. */
	public void declareDonothing(String... operationKeys) {
		donothingOps = Arrays.asList(operationKeys);
	}

	/** Host: the pages of a tab, in order (the first one is current). */
	public void declareTab(String key, String... pageKeys) {
		declareControl(key, Tab.class);
		Tab tab = getControl(key);
		tab.setItemKeys(pageKeys);
	}

	/** Records a line of what the view shows. */
	public void record(String line) {
		ALL_SHOWN.add("[" + showParameter.getFormId() + "] " + line);
	}

	/** Host: the lines all views recorded since the last call, in order, each prefixed with its form id. */
	public static List<String> takeAllShown() {
		synchronized (ALL_SHOWN) {
			List<String> l = new ArrayList<>(ALL_SHOWN);
			ALL_SHOWN.clear();
			return l;
		}
	}

	/** Host: the forms this view opened (showForm) since the last call; their page ids are set, their parent is this view. */
	public List<FormShowParameter> takeShownForms() {
		synchronized (shownForms) {
			List<FormShowParameter> l = new ArrayList<>(shownForms);
			shownForms.clear();
			return l;
		}
	}

	/** Host: an open view by page id. */
	public static FormView getView(String pageId) {
		return pageId == null ? null : VIEWS.get(pageId);
	}

	public FormDataModel getFormModel() {
		return model;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isList() {
		return showParameter instanceof ListShowParameter && ((ListShowParameter) showParameter).getBillFormId() != null;
	}

	/** Runs a piece of plug-in code; an exception is shown as the platform shows it (and logged). */
	public boolean guard(Runnable r) {
		try {
			r.run();
			return true;
		} catch (RuntimeException | Error e) {
			LOG.error("plug-in exception on " + showParameter.getFormId(), e);
			record("exception: " + e);
			return false;
		}
	}

	private void each(Consumer<AbstractFormPlugin> event) {
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			guard(() -> event.accept(p));
		}
	}

	private void eachList(Consumer<AbstractListPlugin> event) {
		each(p -> {
			if (p instanceof AbstractListPlugin) {
				event.accept((AbstractListPlugin) p);
			}
		});
	}

	// ---------------------------------------------------------------- IFormView

	@Override
	public String getPageId() {
		return pageId;
	}

	@Override
	public String getEntityId() {
		return isList() ? getBillFormId() : showParameter.getFormId();
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		if (key == null) {
			return null;
		}
		return (T) controls.computeIfAbsent(key, this::createControl);
	}

	private Control createControl(String key) {
		try {
			Control c = controlTypes.getOrDefault(key, guessType(key)).getDeclaredConstructor().newInstance();
			c.setKey(key);
			c.setView(this);
			return c;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The type of an undeclared control, told by the naming of the platform's controls; other keys are field editors. */
	private Class<? extends Control> guessType(String key) {
		String k = key.toLowerCase();
		if (k.startsWith("custom")) {
			return CustomControl.class;
		} else if (k.startsWith("billlist")) {
			return BillList.class;
		} else if (k.startsWith("listbox")) {
			return Listbox.class;
		} else if (k.contains("toolbar") || k.startsWith("tb")) {
			return Toolbar.class;
		} else if (k.startsWith("btn") || k.startsWith("bar_")) {
			return Button.class;
		} else if (k.contains("image")) {
			return Image.class;
		} else if (k.startsWith("label") || k.endsWith("label")) {
			return Label.class;
		} else if (k.equals("guidecontent") || k.startsWith("tab")) {
			return Tab.class;
		} else if (k.equals("guide") || k.startsWith("wizard")) {
			return Wizard.class;
		} else if (k.startsWith("attachment")) {
			return AttachmentPanel.class;
		} else if (model.isEntry(key)) {
			return EntryGrid.class;
		}
		return k.endsWith("name") && !model.hasField(key) ? Label.class : ComboEdit.class;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public IFormView getParentView() {
		return getView(showParameter.getParentPageId());
	}

	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return getView(pageId);
	}

	@Override
	public <T> T getService(Class<T> type) {
		for (Object s : new Object[] {pageCache, model, this}) {
			if (type.isInstance(s)) {
				return type.cast(s);
			}
		}
		return null;
	}

	@Override
	public void showTipNotification(String message) {
		record("tip: " + message);
	}

	@Override
	public void showSuccessNotification(String message) {
		record("success: " + message);
	}

	@Override
	public void showErrorNotification(String message) {
		record("error: " + message);
	}

	@Override
	public void showErrMessage(String errInfo, String title) {
		record("error message: " + title + " | " + errInfo);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
		pendingConfirm = callBack;
		record("confirm [" + options + "] " + (callBack == null ? "" : callBack.getCallBackId()) + ": " + message);
	}

	@Override
	public void showForm(FormShowParameter p) {
		if (p.getPageId() == null) {
			p.setPageId(p.getFormId() + "-" + SEQ.incrementAndGet());
		}
		p.setParentPageId(pageId);
		shownForms.add(p);
		String bill = p instanceof ListShowParameter ? " bill=" + ((ListShowParameter) p).getBillFormId() : "";
		String cb = p.getCloseCallBack() == null ? "" : " callback=" + p.getCloseCallBack().getActionId();
		record("showForm " + p.getFormId() + bill + " [" + p.getOpenStyle().getShowType() + "] page=" + p.getPageId()
				+ cb + " params=" + abbreviate(json(p.getCustomParams()), 300));
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
		record("returnData: " + abbreviate(data instanceof String ? (String) data : json(data), 300));
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		BeforeClosedEvent e = new BeforeClosedEvent(this);
		each(p -> p.beforeClosed(e));
		closed = true;
		record("close");
		VIEWS.remove(pageId);
		FormView parent = getView(showParameter.getParentPageId());
		if (parent != null && showParameter.getCloseCallBack() != null) {
			parent.closedCallBack(showParameter.getCloseCallBack(), returnData);
		}
		if (parent != null && parent.isList() && showParameter instanceof BillShowParameter) {
			parent.refresh(); // a bill that the list opened: the list shows its changes
		}
	}

	@Override
	public void setVisible(Boolean value, String... keys) {
		record("visible=" + value + ": " + String.join(", ", keys));
	}

	@Override
	public void setEnable(Boolean value, String... keys) {
		record("enable=" + value + ": " + String.join(", ", keys));
	}

	@Override
	public void updateView() {
		record("updateView");
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> props) {
		record("controlMetadata " + key + ": " + json(props));
	}

	@Override
	public void sendFormAction(IFormView view) {
		record("sendFormAction " + (view == null ? null : view.getPageId()));
	}

	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, null);
	}

	/** Runs an operation: beforeDoOperation (cancelable), the platform's own action, afterDoOperation. */
	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		ListSelectedRow focus;
		synchronized (selectedRows) {
			focus = selectedRows.isEmpty() ? null : selectedRows.get(0);
		}
		FormOperate op = "save".equals(operateKey) ? new Save(operateKey, focus)
				: STANDARD_OPS.contains(operateKey) && !donothingOps.contains(operateKey) ? new FormOperate(operateKey, focus)
						: new Donothing(operateKey, focus);
		OperationResult result = new OperationResult();
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
		each(p -> p.beforeDoOperation(before));
		if (before.isCancel()) {
			record("operation " + operateKey + ": cancelled");
			return result;
		}
		result.setSuccess(guard(() -> execute(operateKey, result)));
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
		each(p -> p.afterDoOperation(after));
		record("operation " + operateKey + ": " + (result.isSuccess() ? "ok" : "failed")
				+ (result.getMessage() == null ? "" : " (" + result.getMessage() + ")"));
		if (isList() && "delete".equals(operateKey) && result.isSuccess()) {
			refresh();
			clearSelection();
		}
		return result;
	}

	/** The platform's own part of an operation. */
	private void execute(String key, OperationResult r) {
		switch (key) {
			case "save":
				DynamicObject data = model.getDataEntity(true);
				SaveServiceHelper.save(new DynamicObject[] {data});
				r.getSuccessPkIds().add(data.getPkValue());
				model.setDataChanged(false);
				break;
			case "delete":
				Object[] pks = isList() ? getSelectedRows().getPrimaryKeyValues()
						: new Object[] {model.getDataEntity().getPkValue()};
				DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(getEntityId()), pks);
				r.getSuccessPkIds().addAll(Arrays.asList(pks));
				break;
			case "refresh":
				refresh();
				break;
			case "new":
			case "modify":
			case "copy":
				if (isList() && !donothingOps.contains(key)) {
					showBill(key);
				}
				break;
			case "exportlist":
				exportList(r);
				break;
			case "close":
				close();
				break;
			case "newentry": // a new row of the form's (first) entry, which becomes the current row
				model.getDataEntityType().getProperties().stream().filter(p -> p instanceof EntryProp).findFirst()
						.ifPresent(p -> model.createNewEntryRow(p.getName()));
				break;
			default:
				break;
		}
	}

	// ---------------------------------------------------------------- IListView

	@Override
	public String getBillFormId() {
		return showParameter instanceof ListShowParameter && ((ListShowParameter) showParameter).getBillFormId() != null
				? ((ListShowParameter) showParameter).getBillFormId() : showParameter.getFormId();
	}

	@Override
	public ListSelectedRowCollection getSelectedRows() {
		synchronized (selectedRows) {
			ListSelectedRowCollection c = new ListSelectedRowCollection();
			c.addAll(selectedRows);
			return c;
		}
	}

	public void clearSelection() {
		synchronized (selectedRows) {
			selectedRows.clear();
		}
	}

	/** Reloads the list's rows: the list plug-ins set the filters (setFilter), then the rows are queried and recorded. */
	@Override
	public void refresh() {
		if (!isList()) {
			record("refresh");
			return;
		}
		String entity = getBillFormId();
		List<QFilter> base = new ArrayList<>(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
		SetFilterEvent e = new SetFilterEvent(this, base);
		each(p -> {
			if (p instanceof SetFilterListener) {
				((SetFilterListener) p).setFilter(e);
			} else if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).setFilter(e);
			}
		});
		List<QFilter> filters = new ArrayList<>(e.getQFilters());
		e.getCustomQFilters().stream().filter(f -> filters.stream().noneMatch(x -> x == f)).forEach(filters::add);
		listFilters = filters;
		guard(() -> {
			MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
			StringBuilder fields = new StringBuilder("id");
			List<String> columns = new ArrayList<>(Arrays.asList("number", "name", "status"));
			columns.addAll(Arrays.asList(listColumns));
			for (String f : columns) {
				if (type.getProperty(f) != null) {
					fields.append(',').append(f);
				}
			}
			DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields.toString(), filters.toArray(new QFilter[0]));
			record("list " + entity + ": " + rows.size() + " rows");
			String[] names = fields.toString().split(",");
			for (DynamicObject row : rows) {
				StringBuilder s = new StringBuilder("  row");
				for (String f : names) {
					s.append(' ').append(f).append('=').append(row.get(f));
				}
				record(s.toString());
			}
		});
	}

	/** The list's new, modify and copy open the bill form: new, on the focus row's bill, or new with a copy of it. */
	private void showBill(String key) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId(getBillFormId());
		p.setStatus("modify".equals(key) ? OperationStatus.EDIT : OperationStatus.ADDNEW);
		p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (!"new".equals(key)) {
			ListSelectedRowCollection rows = getSelectedRows();
			if (rows.isEmpty()) {
				showTipNotification("请选择要执行的数据。");
				return;
			}
			p.setPkId(rows.get(0).getPrimaryKeyValue());
		}
		if ("copy".equals(key)) {
			p.setCustomParam("iscopy", Boolean.TRUE);
			p.setCustomParam("billId", p.getPkId());
		}
		showForm(p);
	}

	/** The list export: the platform's .xlsx (header rows 0-3, field keys in row 2, data from row 4) and its events. */
	private void exportList(OperationResult r) {
		String entity = getBillFormId();
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
		List<String> fields = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
				fields.add(p.getName());
			}
		}
		BeforeQueryOfExportEvent q = new BeforeQueryOfExportEvent(this, listFilters.toArray(new QFilter[0]));
		eachList(p -> p.beforeQueryOfExport(q));
		DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id," + String.join(",", fields), q.getFilters());
		BeforeExportFileEvent b = new BeforeExportFileEvent(this, type, entity + "_" + System.currentTimeMillis());
		eachList(p -> p.beforeExportFile(b));
		File dir = new File(System.getProperty("cvp.files.dir", "./target/cvp-files"), "export");
		dir.mkdirs();
		File file = new File(dir, b.getFileName().replaceAll("[\\\\/:*?\"<>|]", "_") + ".xlsx");
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = wb.createSheet(entity);
			sheet.createRow(0).createCell(0).setCellValue(String.valueOf(type.getDisplayName()) + "#" + entity);
			Row captions = sheet.createRow(1);
			Row keys = sheet.createRow(2);
			sheet.createRow(3);
			for (int c = 0; c < fields.size(); c++) {
				captions.createCell(c).setCellValue(fields.get(c));
				keys.createCell(c).setCellValue(fields.get(c));
			}
			int i = 4;
			for (DynamicObject row : rows) {
				Row xr = sheet.createRow(i++);
				for (int c = 0; c < fields.size(); c++) {
					Object v = row.get(fields.get(c));
					if (v != null) {
						xr.createCell(c).setCellValue(v instanceof Date ? fmt.format((Date) v) : String.valueOf(v));
					}
				}
			}
			wb.write(out);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		ExportFileEvent ev = new ExportFileEvent(this, file);
		eachList(p -> p.afterExportFile(ev));
		record("export " + file.getPath() + ": " + rows.size() + " rows");
		r.setMessage(file.getPath());
	}

	// ---------------------------------------------------------------- helpers

	private static String json(Object o) {
		try {
			return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
		} catch (RuntimeException e) {
			return String.valueOf(o);
		}
	}

	private static String abbreviate(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max) + "...(" + s.length() + " chars)";
	}

	@Override
	public String toString() {
		return "FormView[" + showParameter.getFormId() + " " + pageId + "]";
	}
}
