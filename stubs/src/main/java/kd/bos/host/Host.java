/**
 * Stand-in for the Kingdee Cosmic platform's host: it opens the app's forms and lists with the plug-ins that the
 * form list (classpath resource cvp_forms.properties) names, fires the events of a user's actions and prints, after
 * each command, what the views recorded (FormView.takeAllShown()).
 *
 * Run: java kd.bos.host.Host [script]  (commands one a line from the file, or from standard input; # starts a comment).
 * Unless -Dcvp.ocr.service.host / -Dcvp.es.cvpsearch.url are given, the algorithm server and Elasticsearch stand-ins
 * start in-process on free ports. Values: "..." keeps spaces (and keeps digits a string); in parameters digits are
 * longs; true/false are booleans; @path is the file's content in base64; ${url} is the URL of the last upload.
 * <pre>
 * open &lt;formId&gt; [key=value ...]      open a form with custom parameters (it becomes the current form)
 * list &lt;entityId&gt; [key=value ...]    open the entity's list
 * load &lt;formId&gt; &lt;pk&gt;                 open a form on a saved object
 * set &lt;field&gt; &lt;value&gt; [row]          set a field (of an entry row when row is given)
 * upload &lt;control&gt; &lt;localfile&gt;      store the file (attachment panel: temporary file; else file service) and fire the upload events
 * click &lt;key&gt;                       click a button or other control
 * item &lt;control&gt; &lt;itemKey&gt; [opKey]  click a toolbar item (then its operation, if given)
 * tab &lt;tab&gt; &lt;page&gt;                  select a tab page;   listbox &lt;key&gt; &lt;itemId&gt;: click a list box item
 * op &lt;operationKey&gt;                  run an operation (save, delete, new, modify, exportlist, newentry: a row of the
 *                                     form's first entry, or the form's own)
 * custom &lt;control&gt; &lt;event&gt; &lt;json&gt;    a custom control's event with its JSON arguments (the rest of the line)
 * select &lt;pk&gt; ...                   select list rows
 * f7 &lt;field&gt;                        open the picker of the current form's field (f7.&lt;formId&gt; of the form list); its
 *                                     "click btnok" sets the selected rows into the field
 * confirm yes|no|ok|cancel            answer the pending confirmation
 * close                               close the current form (its parent becomes current and hears closedCallBack)
 * api &lt;name&gt; [key=value ...]         call a web-API plug-in (api.&lt;name&gt; of the form list, or a class name)
 * wait &lt;seconds&gt;                     let background work run, then print what it showed
 * model                               print the current form's fields and entries
 * </pre>
 * On a list opened to pick rows (no plug-in listens to btnok), "click btnok" returns the selected rows and closes
 * it; on a form opened with an import handler ("plugins" parameter), it runs the import of the uploaded files.
 */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import stub.algo.AlgoServer;
import stub.es.EsServer;

public final class Host {
	private static final Pattern TOKEN = Pattern.compile("\\S*\"[^\"]*\"\\S*|\\S+");
	private final Properties forms = new Properties();
	private final List<FormView> views = new ArrayList<>();
	private final Map<FormView, BatchImportPlugin> importers = new LinkedHashMap<>();
	/** Open pickers and the field of their parent form that they fill. */
	private final Map<FormView, String> pickers = new LinkedHashMap<>();
	private FormView current;
	private String lastUrl = "";

	public Host() {
		try (InputStream in = Host.class.getClassLoader().getResourceAsStream("cvp_forms.properties")) {
			if (in == null) {
				throw new IllegalStateException("cvp_forms.properties is not on the classpath");
			}
			forms.load(in);
			startServers();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		Host host = new Host();
		PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
		try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
				: new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				stdout.print(host.run(line));
			}
		} catch (IOException e) {
			System.err.println(e); // the in-process servers would keep the JVM running
			System.exit(1);
		}
		System.exit(0);
	}

	/** Starts the algorithm server and Elasticsearch stand-ins unless their addresses are set. */
	private static synchronized void startServers() throws IOException {
		if (System.getProperty("cvp.ocr.service.host") == null) {
			System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:" + AlgoServer.start(0));
		}
		if (System.getProperty("cvp.es.cvpsearch.url") == null) {
			System.setProperty("cvp.es.cvpsearch.url", "http://127.0.0.1:" + EsServer.start(0));
		}
	}

	/** Runs the command lines; returns what they printed. */
	public String run(List<String> lines) {
		StringBuilder out = new StringBuilder();
		lines.forEach(l -> out.append(run(l)));
		return out.toString();
	}

	/** Runs one command line; returns the command and what the views showed, one a line. */
	public String run(String line) {
		String cmd = line.trim().replace("${url}", lastUrl);
		if (cmd.isEmpty() || cmd.startsWith("#")) {
			return "";
		}
		StringBuilder out = new StringBuilder("> ").append(cmd).append('\n');
		FormView before = current;
		try {
			execute(cmd, out);
		} catch (Exception | Error e) {
			out.append("! ").append(e).append('\n');
		}
		openShownForms();
		FormView.takeAllShown().forEach(l -> out.append(l).append('\n'));
		while (current != null && current.isClosed()) {
			current = FormView.getView(current.getFormShowParameter().getParentPageId());
		}
		if (current != before) {
			out.append("= current: ").append(current == null ? "none" : current.getPageId()).append('\n');
		}
		return out.toString();
	}

	private void execute(String cmd, StringBuilder out) throws Exception {
		List<String> t = new ArrayList<>();
		Matcher m = TOKEN.matcher(cmd);
		while (m.find()) {
			t.add(m.group());
		}
		String verb = t.get(0);
		if (Arrays.asList("open", "list", "load", "api", "wait").indexOf(verb) < 0 && current == null) {
			throw new IllegalStateException("no form is open");
		}
		switch (verb) {
			case "open":
			case "list":
				FormShowParameter p = showParameter(t.get(1), "list".equals(verb));
				p.setCustomParams(params(t.subList(2, t.size())));
				show(p).open();
				break;
			case "load":
				FormShowParameter lp = showParameter(t.get(1), false);
				lp.setStatus(OperationStatus.EDIT);
				show(lp).load(value(t.get(2)));
				break;
			case "set":
				Object v = value(t.get(2));
				current.setValue(t.get(1), v instanceof Long ? t.get(2) : v, t.size() > 3 ? Integer.parseInt(t.get(3)) : -1);
				break;
			case "upload":
				upload(t.get(1), Paths.get(unquote(t.get(2))), out);
				break;
			case "click":
				click(t.get(1));
				break;
			case "item":
				current.itemClick(t.get(1), t.get(2), t.size() > 3 ? t.get(3) : null);
				break;
			case "tab":
				current.selectTab(t.get(1), t.get(2));
				break;
			case "listbox":
				current.listboxClick(t.get(1), t.get(2));
				break;
			case "op":
				current.invokeOperation(t.get(1));
				break;
			case "custom":
				String[] c = cmd.split("\\s+", 4);
				current.customEvent(c[1], c[2], c.length > 3 ? c[3] : "");
				break;
			case "f7":
				f7(t.get(1));
				break;
			case "select":
				current.selectRows(t.subList(1, t.size()).stream().map(Host::unquote).toArray());
				break;
			case "confirm":
				String a = t.get(1).toLowerCase();
				MessageBoxResult r = Arrays.stream(MessageBoxResult.values()).filter(x -> x.name().equalsIgnoreCase(a))
						.findFirst().orElseThrow(() -> new IllegalArgumentException("confirm yes|no|ok|cancel"));
				if (!current.answerConfirm(r)) {
					out.append("= no confirmation is pending\n");
				}
				break;
			case "close":
				current.close();
				break;
			case "api":
				api(t.get(1), params(t.subList(2, t.size())), out);
				break;
			case "wait":
				Thread.sleep((long) (Double.parseDouble(t.get(1)) * 1000));
				break;
			case "model":
				printModel(out);
				break;
			default:
				throw new IllegalArgumentException("unknown command " + verb);
		}
	}

	private FormShowParameter showParameter(String id, boolean list) {
		String bill = list ? id : forms.getProperty("bill." + id);
		if (bill == null) {
			FormShowParameter p = new FormShowParameter();
			p.setFormId(id);
			return p;
		}
		ListShowParameter p = new ListShowParameter();
		p.setFormId(list ? "bos_list" : id);
		p.setBillFormId(bill);
		return p;
	}

	/** A view for the parameter with the plug-ins of the form list (and of its "plugins" parameter); it becomes current. */
	private FormView show(FormShowParameter p) throws ReflectiveOperationException {
		String bill = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
		String names = forms.getProperty("form." + p.getFormId());
		if (names == null && bill != null && "bos_list".equals(p.getFormId())) {
			names = forms.getProperty("list." + bill);
		}
		if (names == null && bill == null) {
			throw new IllegalArgumentException(p.getFormId() + " is not in the form list");
		}
		List<Object> all = new ArrayList<>();
		for (String n : names == null ? new String[0] : names.split(",")) {
			if (!n.trim().isEmpty()) {
				all.add(Class.forName(n.trim()).getDeclaredConstructor().newInstance());
			}
		}
		Object extra = p.getCustomParam("plugins");
		Collection<?> handlers = extra instanceof Collection ? (Collection<?>) extra
				: extra == null ? List.of() : Arrays.asList(String.valueOf(extra).split(","));
		for (Object d : handlers) {
			Object cls = d instanceof Map ? ((Map<?, ?>) d).get("ClassName") : d;
			if (!(d instanceof Map) || !Boolean.FALSE.equals(((Map<?, ?>) d).get("Enabled"))) {
				all.add(Class.forName(String.valueOf(cls).trim()).getDeclaredConstructor().newInstance());
			}
		}
		List<AbstractFormPlugin> plugins = new ArrayList<>();
		all.stream().filter(o -> o instanceof AbstractFormPlugin).forEach(o -> plugins.add((AbstractFormPlugin) o));
		FormView view = FormView.create(p, plugins);
		all.stream().filter(o -> o instanceof BatchImportPlugin).forEach(o -> importers.put(view, (BatchImportPlugin) o));
		String tabs = forms.getProperty("tabs." + p.getFormId(), "");
		for (String tab : tabs.isEmpty() ? new String[0] : tabs.split(";")) {
			String[] kv = tab.split(":", 2);
			view.declareTab(kv[0].trim(), kv[1].trim().split("\\s*,\\s*"));
		}
		String checkBoxes = forms.getProperty("checkboxes." + p.getFormId(), "");
		for (String key : checkBoxes.isEmpty() ? new String[0] : checkBoxes.split("\\s*,\\s*")) {
			view.getFormModel().declareCheckBox(key);
		}
		String refs = forms.getProperty("refs." + p.getFormId(), "");
		for (String ref : refs.isEmpty() ? new String[0] : refs.split(",")) {
			String[] kv = ref.split(":", 2);
			view.getFormModel().declareRef(kv[0].trim(), kv[1].trim());
		}
		String columns = bill == null ? "" : forms.getProperty("columns." + bill, "");
		if (!columns.isEmpty()) {
			view.declareListColumns(columns.split("\\s*,\\s*"));
		}
		String donothing = bill == null ? "" : forms.getProperty("donothing." + bill, "");
		if (!donothing.isEmpty()) {
			view.declareDonothing(donothing.split("\\s*,\\s*"));
		}
		String filter = p instanceof ListShowParameter
				? forms.getProperty("filter." + ("bos_list".equals(p.getFormId()) ? bill : p.getFormId()), "") : "";
		for (String f : filter.isEmpty() ? new String[0] : filter.split(",")) {
			QFilter q = null;
			for (String alternative : f.split("\\|")) {
				String[] kv = alternative.split("=", 2);
				QFilter a = new QFilter(kv[0].trim(), "=", kv[1].trim());
				q = q == null ? a : q.or(a);
			}
			((ListShowParameter) p).getListFilterParameter().getQFilters().add(q);
		}
		views.add(view);
		current = view;
		return view;
	}

	/** Forms that plug-ins opened with showForm: each is created, opened and becomes current (child of its opener). */
	private void openShownForms() {
		for (boolean more = true; more;) {
			more = false;
			for (FormView v : new ArrayList<>(views)) {
				for (FormShowParameter p : v.takeShownForms()) {
					more = true;
					try {
						Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
						if (pk != null && p.getStatus() != OperationStatus.ADDNEW) {
							show(p).load(pk);
						} else {
							show(p).open();
						}
					} catch (Exception | Error e) {
						v.record("host cannot open " + p.getFormId() + ": " + e);
					}
				}
			}
		}
		views.removeIf(FormView::isClosed);
	}

	private void click(String key) {
		Control c = current.getControl(key);
		int[] told = {0};
		current.guard(() -> told[0] = c.click());
		if (told[0] > 0 || !"btnok".equals(key)) {
			return;
		}
		BatchImportPlugin importer = importers.get(current);
		if (importer != null) {
			runImport(current, importer);
		} else if (current.isList()) {
			FormView picker = current;
			ListSelectedRowCollection rows = picker.getSelectedRows();
			picker.returnDataToParent(rows);
			picker.close();
			String field = pickers.remove(picker);
			FormView parent = FormView.getView(picker.getFormShowParameter().getParentPageId());
			if (field != null && parent != null) {
				parent.setValue(field, rows.getPrimaryKeyValues(), -1);
			}
		}
	}

	/** The field's picker (f7.&lt;formId&gt;=&lt;field&gt;:&lt;picker form&gt;,... of the form list) opens over the current form. */
	private void f7(String field) throws ReflectiveOperationException {
		String formId = current.getFormShowParameter().getFormId();
		for (String f7 : forms.getProperty("f7." + formId, "").split(",")) {
			String[] kv = f7.split(":", 2);
			if (kv.length == 2 && kv[0].trim().equals(field)) {
				FormShowParameter p = showParameter(kv[1].trim(), false);
				p.setParentPageId(current.getPageId());
				FormView picker = show(p);
				pickers.put(picker, field);
				picker.open();
				return;
			}
		}
		throw new IllegalArgumentException("the form list names no picker of " + formId + "." + field);
	}

	/** The import form's OK: the files uploaded to it are imported by its handler into the bill form's entity. */
	private static void runImport(FormView view, BatchImportPlugin importer) {
		List<String> urls = new ArrayList<>();
		String cached = view.getPageCache().get("TampAttCache" + view.getPageId());
		JSONObject all = cached == null ? new JSONObject() : JSON.parseObject(cached);
		all.values().forEach(files -> ((JSONArray) files).forEach(f -> urls.add(((JSONObject) f).getString("url"))));
		Map<String, Object> option = new LinkedHashMap<>();
		option.put("importtype", importer.getDefaultImportType());
		String bill = String.valueOf(view.getFormShowParameter().getCustomParams().get("BillFormId"));
		ImportContext ctx = new ImportContext(view, bill, urls, option);
		view.guard(() -> {
			ApiResult r = importer.setContext(RequestContext.get(), ctx, new ArrayList<>()).execute();
			view.record("import " + (r.getSuccess() ? "done" : "failed") + ": " + r.getMessage());
			view.returnDataToParent(r.getMessage());
		});
	}

	/** Stores the file as the platform does for the control and fires the upload events with its URL. */
	private void upload(String key, Path file, StringBuilder out) throws IOException {
		String name = file.getFileName().toString();
		byte[] data = Files.readAllBytes(file);
		String url;
		if (current.getControl(key) instanceof AttachmentPanel) {
			url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, data, 7200);
		} else {
			String path = String.format("/%s/%s/%s/%s/%s", RequestContext.get().getTenantId(),
					current.getFormShowParameter().getFormId(), new SimpleDateFormat("yyyyMMdd").format(new Date()),
					UUID.randomUUID().toString().substring(0, 8), name);
			url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, Files.newInputStream(file)));
		}
		lastUrl = url;
		out.append("= uploaded ").append(name).append(": ").append(url).append('\n');
		current.upload(key, url, name, data.length);
	}

	private void api(String name, Map<String, Object> params, StringBuilder out) throws Exception {
		IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName(forms.getProperty("api." + name, name))
				.getDeclaredConstructor().newInstance();
		ApiResult r;
		if (plugin.getClass().getMethod("doAICommand", AICommandEvent.class).getDeclaringClass() != IBillWebApiPlugin.class) {
			AICommandEvent e = new AICommandEvent(new AICommand(params));
			plugin.doAICommand(e);
			r = e.getResult();
		} else {
			r = plugin.doCustomService(params);
		}
		out.append(String.format("= api %s: success=%s errorCode=%s message=%s%n  data=%s%n", name, r.getSuccess(),
				r.getErrorCode(), r.getMessage(), cut(JSON.toJSONString(r.getData()), 2000)));
	}

	private void printModel(StringBuilder out) {
		DynamicObject data = current.getFormModel().getDataEntity();
		out.append("= model ").append(current.getEntityId()).append(" id=").append(data.getPkValue()).append('\n');
		for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
				out.append("  ").append(p.getName()).append(": ").append(rows.size()).append(" rows\n");
				for (int i = 0; i < rows.size(); i++) {
					StringBuilder s = new StringBuilder();
					for (IDataEntityProperty q : rows.get(i).getDataEntityType().getProperties()) {
						s.append(' ').append(q.getName()).append('=').append(text(rows.get(i).get(q)));
					}
					out.append("    [").append(i).append(']').append(s).append('\n');
				}
			} else {
				out.append("  ").append(p.getName()).append(" = ").append(text(data.get(p))).append('\n');
			}
		}
	}

	private static String text(Object v) {
		if (v instanceof DynamicObject) {
			DynamicObject o = (DynamicObject) v;
			return "#" + o.getPkValue() + (o.containsProperty("number") ? " " + o.get("number") : "");
		} else if (v instanceof LocaleString) {
			return String.valueOf(((LocaleString) v).getLocaleValue());
		} else if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return cut(String.valueOf(v), 120);
	}

	private static String cut(String s, int max) {
		return s.length() <= max ? s : s.substring(0, max) + "...(" + s.length() + " chars)";
	}

	/** key=value tokens as custom or web-API parameters. */
	private static Map<String, Object> params(List<String> tokens) throws IOException {
		Map<String, Object> map = new LinkedHashMap<>();
		for (String t : tokens) {
			int eq = t.indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("expected key=value: " + t);
			}
			String raw = t.substring(eq + 1);
			map.put(t.substring(0, eq), raw.startsWith("@")
					? Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(raw.substring(1)))) : value(raw));
		}
		return map;
	}

	/** "..." is a string; true/false a boolean; digits a long; anything else a string. */
	private static Object value(String raw) {
		if (raw.contains("\"")) {
			return unquote(raw);
		} else if ("true".equalsIgnoreCase(raw) || "false".equalsIgnoreCase(raw)) {
			return Boolean.valueOf(raw);
		}
		return raw.matches("-?\\d{1,18}") ? (Object) Long.valueOf(raw) : raw;
	}

	private static String unquote(String raw) {
		return raw.replace("\"", "");
	}
}
