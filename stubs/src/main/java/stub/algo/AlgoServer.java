/**
 * Stand-in for Kingdee's algorithm server (the cloud OCR / document service that the cvp app calls through
 * OcrHttpClientUtils at the address in the system property cvp.ocr.service.host). A loopback HTTP server that
 * answers the paths the app calls, in the shapes the app sends and reads. Everything is computed from the request:
 * a document's text comes from its text layer (PDFBox) or from tesseract OCR (see {@link DocText}); preset and
 * template fields are read from that text, classification matches template keywords, extraction finds the plan's
 * field names, comparison diffs the two texts; ids, tasks, page images and usage counts are what it has recorded
 * (in memory). The request signature headers are accepted without checking.
 * <p>
 * Start: {@code java -cp <stubs>:<jars> stub.algo.AlgoServer 8090} then run the app with
 * {@code -Dcvp.ocr.service.host=http://127.0.0.1:8090}; in-process: {@code AlgoServer.start(0)} returns the port.
 */
package stub.algo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stub.algo.DocText.Line;
import stub.algo.DocText.Page;
import stub.algo.DocText.Word;

public final class AlgoServer {

	/** A task (extraction or comparison) reports "running" at least this long. */
	private static final long TASK_MIN_MS = 1500;

	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 100);
	private static final Map<String, JSONObject> TEMPLATES = new ConcurrentHashMap<>();
	private static final Map<Long, Task> TASKS = new ConcurrentHashMap<>();
	private static final Map<Long, byte[]> FILES = new ConcurrentHashMap<>();
	private static final List<JSONObject> CALLS = new CopyOnWriteArrayList<>();
	private static final List<HttpServer> SERVERS = new CopyOnWriteArrayList<>();
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "algo-stub");
		t.setDaemon(true);
		return t;
	});

	private AlgoServer() {
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Algorithm server stand-in on http://127.0.0.1:" + port
				+ "  (run the app with -Dcvp.ocr.service.host=http://127.0.0.1:" + port + ")");
	}

	/** Starts a server on 127.0.0.1 (port 0: a free port) and returns the bound port. */
	public static int start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", AlgoServer::handle);
		server.setExecutor(POOL);
		server.start();
		SERVERS.add(server);
		return server.getAddress().getPort();
	}

	/** Stops the servers started in this JVM. */
	public static void stop() {
		SERVERS.forEach(s -> s.stop(0));
		SERVERS.clear();
	}

	// ================================================================ routing

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String rid = ex.getRequestHeaders().getFirst("X-Request-Id");
		Object out;
		int status = 200;
		try {
			out = route(path, new Req(ex));
			if (out == null) {
				status = 404;
				out = fail(rid, 404, "no such path: " + path);
			}
		} catch (BadInput e) {
			status = e.code == 404 ? 404 : 200;
			out = fail(rid, e.code, e.getMessage());
		} catch (IOException e) {
			out = fail(rid, 20002, "the file cannot be read: " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			out = fail(rid, 500, String.valueOf(e));
		}
		byte[] body;
		String type;
		if (out instanceof byte[]) {
			body = (byte[]) out;
			type = path.endsWith("batchDownload") ? "application/zip" : "image/png";
		} else {
			body = JSON.toJSONString(out, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
			type = "application/json;charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static Object route(String path, Req r) throws IOException {
		String p = path.replaceAll("/+$", "");
		if (PRESETS.keySet().stream().anyMatch(p::endsWith) || p.contains("/table/generalTableRec/") || p.contains("/presetocr/general/")) {
			return preset(p, r);
		}
		int last = p.lastIndexOf('/');
		String op = last > 0 ? p.substring(p.lastIndexOf('/', last - 1)) : p;
		switch (op) {
			case "/template/create":
			case "/template/synchronize":
				return templateSave(r, op.endsWith("create"));
			case "/template/query": {
				JSONObject d = new JSONObject();
				d.put("result", TEMPLATES.containsKey(r.get("ocrId")));
				d.put("ocrId", r.get("ocrId"));
				return ok(r, d);
			}
			case "/template/test":
				return templateTest(r);
			case "/template/recognize":
				return templateRecognize(r);
			case "/template/textRecognize":
				return ok(r, DocText.text(DocText.read(r.doc("imageBase64", "imageFile", "file"), null, false)).replace('\n', ' '));
			case "/template/postCorrectType":
				return ok(r, correctTypes());
			case "/template/classify":
				return classify(r);
			case "/tie/createTask":
				return createTask(r, "tie");
			case "/tie/queryTieDataByTaskIds":
				return tieQuery(r);
			case "/doc/createTask":
				return createTask(r, "doc");
			case "/doc/queryBatchTaskInfos":
				return docBatch(r);
			case "/doc/queryCompareDataByTaskId":
				return docQuery(r);
			case "/doc/deleteByTaskId":
				return docDelete(r);
			case "/file/download": {
				byte[] png = FILES.get(r.id("fileId"));
				if (png == null) {
					throw new BadInput("no such file: " + r.get("fileId"), 404);
				}
				return png;
			}
			case "/file/batchDownload":
				return zip(r.get("fileIdList"));
			case "/license/callApi":
				return callApi(r);
			case "/license/queryCallNumByType":
				return callNum(r);
			case "/license/queryFilePageCount":
				return ok(r, DocText.pageCount(r.part("file")));
			case "/license/queryPageCountByWord":
				return ok(r, DocText.pageCount(r.part("originalFile")) + DocText.pageCount(r.part("compareFile")));
			default:
				return null;
		}
	}

	private static JSONObject ok(Req r, Object data) {
		return ok(r.requestId, data);
	}

	private static JSONObject ok(String requestId, Object data) {
		JSONObject o = new JSONObject(true);
		o.put("errorCode", 0);
		o.put("description", "success");
		o.put("requestId", requestId);
		o.put("data", data);
		return o;
	}

	private static JSONObject fail(Req r, int code, String message) {
		return fail(r.requestId, code, message);
	}

	/** An error answer: errorCode (errcode too, which the app reads for platform-level errors) and description. */
	private static JSONObject fail(String requestId, int code, String message) {
		JSONObject o = ok(requestId, null);
		o.put("errorCode", code);
		o.put("errcode", code);
		o.put("description", message);
		return o;
	}

	// ================================================================ preset recognition

	/** A preset document type: the algorithm's JSON keys, each with the labels printed on such documents. */
	private static final class Spec {
		final Map<String, String[]> labels = new LinkedHashMap<>();
		final Map<String, Pattern> finders = new HashMap<>();
		final Set<String> multiLine = new TreeSet<>();

		Spec f(String key, String... l) {
			labels.put(key, l);
			return this;
		}

		Spec find(String key, String regex) {
			finders.put(key, Pattern.compile(regex));
			return this;
		}
	}

	private static final String ID_NO = "(?<![0-9])[1-9]\\d{16}[0-9Xx](?![0-9])";
	private static final Map<String, Spec> PRESETS = new LinkedHashMap<>();
	private static final Spec ID_BACK = new Spec().f("issueAuthority", "签发机关").f("validPeriod", "有效期限", "有效期");

	static {
		Spec idFront = new Spec().f("name", "姓名").f("sex", "性别").f("nation", "民族").f("birth", "出生", "出生日期")
				.f("address", "住址").f("idNumber", "公民身份号码", "身份证号码", "身份证号").find("idNumber", ID_NO);
		idFront.multiLine.add("address");
		PRESETS.put("/presetocr/idcard/recognize", idFront);
		PRESETS.put("/presetocr/bankcard/recognize", new Spec().f("cardNumber", "银行卡号", "卡号", "card number")
				.f("bankName", "开户银行", "开户行", "发卡行").f("cardType", "卡类型", "卡种").f("validDate", "有效期", "valid thru")
				.find("cardNumber", "(?<![0-9])\\d{4}(?: ?\\d{4}){2,3}(?: ?\\d{1,3})?(?![0-9])")
				.find("bankName", "[\\u4e00-\\u9fa5]{2,12}银行").find("cardType", "准贷记卡|贷记卡|借记卡|储蓄卡|信用卡")
				.find("validDate", "(?<![0-9])(0[1-9]|1[0-2])/\\d{2}(?![0-9])"));
		PRESETS.put("/presetocr/passport/recognize", new Spec().f("passportType", "类型", "type").f("countryCode", "国家码", "country code")
				.f("passportNo", "护照号码", "护照号", "passport no").f("name", "姓名", "name").f("sex", "性别", "sex")
				.f("birthDate", "出生日期", "date of birth").f("birthPlace", "出生地点", "出生地", "place of birth")
				.f("issueDate", "签发日期", "date of issue").f("issuePlace", "签发地点", "place of issue")
				.f("expiryDate", "有效期至", "date of expiry").f("authority", "签发机关", "authority")
				.find("passportNo", "(?<![A-Z0-9])[EGDSP][A-Z]?\\d{7,8}(?![0-9])"));
		PRESETS.put("/presetocr/drivingLicense/recognize/front", new Spec().f("plateNo", "号牌号码", "车牌号码", "车牌号")
				.f("vehicleType", "车辆类型").f("owner", "所有人").f("address", "住址").f("useCharacter", "使用性质")
				.f("model", "品牌型号").f("vin", "车辆识别代号", "车架号").f("engineNo", "发动机号码", "发动机号")
				.f("registerDate", "注册日期").f("issueDate", "发证日期").find("vin", "(?<![A-Z0-9])[A-HJ-NPR-Z0-9]{17}(?![A-Z0-9])"));
		PRESETS.put("/demission/recognize", new Spec().f("name", "姓名").f("idNumber", "身份证号码", "身份证号")
				.f("company", "公司名称", "单位名称", "公司").f("department", "部门", "所在部门").f("position", "职位", "岗位", "职务")
				.f("entryDate", "入职日期", "入职时间").f("leaveDate", "离职日期", "离职时间").find("idNumber", ID_NO));
		PRESETS.put("/education/recognize", new Spec().f("name", "姓名").f("sex", "性别").f("birthDate", "出生日期")
				.f("school", "学位授予单位", "授予单位").f("major", "专业", "学科").f("degree", "学位", "学位类型")
				.f("issueDate", "授予日期", "发证日期", "日期").f("certificateNo", "证书编号", "编号"));
		PRESETS.put("/diploma/recognize", new Spec().f("name", "姓名").f("sex", "性别").f("birthDate", "出生日期")
				.f("school", "学校名称", "毕业学校", "学校", "院校").f("major", "专业").f("educationSystem", "学制")
				.f("graduationDate", "毕业日期", "毕业时间").f("certificateNo", "证书编号", "编号"));
		PRESETS.put("/delivery/recognize", new Spec().f("billNo", "单号", "发货单号", "送货单号", "单据编号")
				.f("deliveryDate", "发货日期", "送货日期", "日期").f("shipper", "发货单位", "发货方").f("receiver", "收货单位", "收货方", "客户名称")
				.f("address", "收货地址", "地址").f("contact", "联系人", "收货人").f("phone", "联系电话", "电话", "手机")
				.f("totalAmount", "合计金额", "总金额", "合计"));
		PRESETS.put("/vatinvoice/recognition/five", new Spec().f("fpdm", "发票代码").f("fphm", "发票号码")
				.f("kprq", "开票日期", "发票日期").f("fpje", "合计金额", "金额合计").f("jym", "校验码").f("fpmc", "发票名称")
				.f("gmfmc", "购买方名称", "购方名称").f("gfnsrsbh", "购买方纳税人识别号", "购方纳税人识别号", "购买方统一社会信用代码")
				.f("gmfdzdh", "购买方地址、电话", "购买方地址及电话", "购方地址及电话")
				.f("gmfkhhzh", "购买方开户行及账号", "购方开户行及账号").f("xsfmc", "销售方名称", "销方名称")
				.f("xsfnsrsbh", "销售方纳税人识别号", "销方纳税人识别号", "销售方统一社会信用代码")
				.f("xsfdzjdh", "销售方地址、电话", "销售方地址及电话", "销方地址及电话")
				.f("xsfkhhjzh", "销售方开户行及账号", "销方开户行及账号").f("fpse", "合计税额", "税额合计")
				.f("jshjdx", "价税合计(大写)", "价税合计（大写）", "（大写）", "(大写)").f("jshjxx", "价税合计(小写)", "价税合计（小写）", "（小写）", "(小写)")
				.find("fpmc", "(?m)^\\S*发票$"));
		PRESETS.put("/template/bankTicket", new Spec().f("payerName", "付款人名称", "付款人户名", "付款方户名", "付款方名称", "付款人")
				.f("payerAccount", "付款人账号", "付款方账号", "付款账号").f("payerBank", "付款人开户行", "付款方开户行", "付款行", "付款银行")
				.f("payeeName", "收款人名称", "收款人户名", "收款方户名", "收款方名称", "收款人")
				.f("payeeAccount", "收款人账号", "收款方账号", "收款账号").f("payeeBank", "收款人开户行", "收款方开户行", "收款行", "收款银行")
				.f("amount", "金额(小写)", "金额（小写）", "小写金额", "交易金额", "金额").f("tradeDate", "交易日期", "交易时间", "日期")
				.f("serialNo", "交易流水号", "流水号", "回单编号").f("purpose", "用途", "摘要", "附言"));
		PRESETS.put("/nlpservice/paymentExtract", new Spec().f("merchant", "收款方", "收款人", "商户名称", "商户", "对方户名")
				.f("money", "支付金额", "付款金额", "实付金额", "交易金额", "金额").f("datetime", "支付时间", "付款时间", "交易时间", "创建时间", "时间")
				.f("state", "支付状态", "交易状态", "当前状态", "状态").f("postscript", "摘要/附言", "附言", "摘要", "备注", "转账说明")
				.find("money", "[-+]?[¥￥]?\\d+(?:,\\d{3})*\\.\\d{2}"));
		PRESETS.put("/train/recognition", new Spec().f("ticketNo", "车票号", "票号").f("trainNo", "车次")
				.f("startStation", "出发站", "始发站").f("endStation", "到达站", "终点站").f("departureTime", "开车时间", "发车时间", "乘车日期")
				.f("seat", "座位号", "座位").f("seatType", "席别", "座位类型").f("price", "票价", "金额").f("name", "乘车人", "姓名")
				.f("idNumber", "身份证号").find("idNumber", "\\d{10}\\*{4}\\d{3}[\\dX]|" + ID_NO)
				.find("trainNo", "(?<![A-Z0-9])[GDCZTKYL]\\d{1,4}(?![0-9])").find("price", "[¥￥]\\d+(?:\\.\\d{1,2})?"));
	}

	private static Object preset(String p, Req r) throws IOException {
		List<Page> pages = DocText.read(r.doc("file", "imageData", "imageBase64", "image"), null, false);
		List<String> lines = new ArrayList<>();
		pages.forEach(pg -> pg.lines.forEach(l -> lines.add(l.text)));
		if (p.contains("/table/generalTableRec/")) {
			return ok(r, table(pages));
		}
		if (p.endsWith("/general/spotting")) {
			return ok(r, new JSONObject(Map.of("text", DocText.text(pages))));
		}
		if (p.contains("/presetocr/general/")) {
			JSONArray out = new JSONArray();
			pages.forEach(pg -> pg.lines.forEach(l -> {
				JSONObject o = new JSONObject(true);
				if (!p.endsWith("detection")) {
					o.put("text", l.text);
				}
				o.put("pageNum", pg.num);
				o.put("location", box(l.x, l.y, l.w, l.h));
				out.add(o);
			}));
			return ok(r, out);
		}
		String key = PRESETS.keySet().stream().filter(p::endsWith).findFirst().orElse("");
		Spec spec = PRESETS.get(key);
		if (key.contains("idcard") && "BACK".equalsIgnoreCase(r.get("cardSide"))) {
			// the side the request names
			spec = ID_BACK;
		}
		return ok(r, fields(spec, lines));
	}

	/** Reads each key's value after its label (on the line, or on the next line when the label stands alone). */
	private static JSONObject fields(Spec spec, List<String> lines) {
		Map<String, String> found = new HashMap<>();
		List<List<int[]>> hits = new ArrayList<>();
		List<String[]> keyed = new ArrayList<>();
		spec.labels.forEach((k, ls) -> Arrays.stream(ls).forEach(l -> keyed.add(new String[] {k, compact(l)})));
		keyed.sort(Comparator.comparingInt((String[] a) -> -a[1].length()));
		for (String line : lines) {
			hits.add(labelsIn(line, keyed));
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			List<int[]> hs = hits.get(i);
			for (int j = 0; j < hs.size(); j++) {
				int[] h = hs.get(j);
				String key = keyed.get(h[0])[0];
				int end = j + 1 < hs.size() ? hs.get(j + 1)[1] : line.length();
				String value = trimSep(line.substring(h[2], end));
				int next = i + 1;
				if (value.isEmpty() && j == hs.size() - 1 && next < lines.size() && hits.get(next).isEmpty()) {
					value = trimSep(lines.get(next++));
				}
				for (int n = 0; spec.multiLine.contains(key) && !value.isEmpty() && n < 2 && next < lines.size()
						&& hits.get(next).isEmpty() && !matchesAny(spec, lines.get(next)); n++) {
					value += trimSep(lines.get(next++));
				}
				if (!value.isEmpty()) {
					found.putIfAbsent(key, value);
				}
			}
		}
		String all = String.join("\n", lines);
		spec.finders.forEach((k, f) -> {
			Matcher m = f.matcher(all);
			if (!found.containsKey(k) && m.find()) {
				found.put(k, m.group().trim());
			}
		});
		JSONObject out = new JSONObject(true);
		spec.labels.keySet().forEach(k -> out.put(k, found.getOrDefault(k, "")));
		return out;
	}

	private static boolean matchesAny(Spec spec, String line) {
		return spec.finders.values().stream().anyMatch(f -> f.matcher(line).find());
	}

	/** The labels on a line, longest first at each place: {label index, start, end} in the line. */
	private static List<int[]> labelsIn(String line, List<String[]> keyed) {
		StringBuilder sb = new StringBuilder();
		List<Integer> at = new ArrayList<>();
		for (int i = 0; i < line.length(); i++) {
			if (!Character.isWhitespace(line.charAt(i))) {
				sb.append(Character.toLowerCase(line.charAt(i)));
				at.add(i);
			}
		}
		String c = sb.toString();
		List<int[]> out = new ArrayList<>();
		for (int j = 0; j < c.length(); ) {
			int hit = -1;
			for (int k = 0; k < keyed.size() && hit < 0; k++) {
				String l = keyed.get(k)[1];
				boolean word = !Character.isLetter(l.charAt(0)) || l.charAt(0) > 127
						|| at.get(j) == 0 || !Character.isLetter(line.charAt(at.get(j) - 1));
				if (word && c.startsWith(l, j)) {
					hit = k;
				}
			}
			if (hit < 0) {
				j++;
				continue;
			}
			int len = keyed.get(hit)[1].length();
			out.add(new int[] {hit, at.get(j), at.get(j + len - 1) + 1});
			j += len;
		}
		return out;
	}

	private static String compact(String s) {
		return s.replaceAll("\\s+", "").toLowerCase();
	}

	private static String trimSep(String s) {
		return s.replaceAll("^[\\s:：|_]+|[\\s:：|_]+$", "");
	}

	/** Table text: a row per line, cells split where words stand far apart. */
	private static JSONArray table(List<Page> pages) {
		JSONArray rows = new JSONArray();
		for (Page pg : pages) {
			for (Line l : pg.lines) {
				JSONArray row = new JSONArray();
				cells(l.words).forEach(c -> row.add(DocText.join(c)));
				rows.add(row);
			}
		}
		return rows;
	}

	/** Splits a line's words into cells where the gap is wider than the line height. */
	private static List<List<Word>> cells(List<Word> words) {
		int[] hs = words.stream().mapToInt(w -> w.h).sorted().toArray();
		int h = hs.length == 0 ? 0 : hs[hs.length / 2];
		List<List<Word>> out = new ArrayList<>();
		Word prev = null;
		for (Word w : words) {
			if (prev == null || w.x - (prev.x + prev.w) > h) {
				out.add(new ArrayList<>());
			}
			out.get(out.size() - 1).add(w);
			prev = w;
		}
		return out;
	}

	private static JSONObject box(int x, int y, int w, int h) {
		JSONObject o = new JSONObject(true);
		o.put("x", x);
		o.put("y", y);
		o.put("width", w);
		o.put("height", h);
		return o;
	}

	// ================================================================ custom templates

	private static Object templateSave(Req r, boolean create) throws IOException {
		JSONObject data = r.jsonField("templateData");
		if (data == null || data.getJSONArray("recognitionArea") == null && data.getJSONArray("table") == null) {
			return fail(r, 20004, "template data has no annotated areas (recognitionArea / table)");
		}
		String ocrId = create ? String.valueOf(IDS.incrementAndGet()) : r.get("ocrId");
		if (ocrId == null || ocrId.isEmpty()) {
			return fail(r, 1001, "ocrId is required");
		}
		int[] size = DocText.imageSize(r.doc("imageBase64"));
		JSONObject t = new JSONObject(true);
		t.put("ocrId", ocrId);
		t.put("templateId", create ? r.get("templateId") : TEMPLATES.getOrDefault(ocrId, new JSONObject()).get("templateId"));
		t.put("templateData", data);
		t.put("width", size[0]);
		t.put("height", size[1]);
		TEMPLATES.put(ocrId, t);
		JSONObject d = new JSONObject(true);
		d.put("ocrId", ocrId);
		d.put("templateId", t.get("templateId"));
		return ok(r, d);
	}

	private static Object templateTest(Req r) throws IOException {
		JSONObject data = r.jsonField("templateData");
		if (data == null) {
			return fail(r, 20004, "templateData is required");
		}
		List<Page> pages = DocText.read(r.doc("rImageBase64"), Set.of(1), false);
		return ok(r, recognize(data, DocText.imageSize(r.doc("tImageBase64")), pages.get(0)));
	}

	private static Object templateRecognize(Req r) throws IOException {
		JSONObject t = TEMPLATES.get(r.get("ocrId"));
		if (t == null) {
			return fail(r, 20001, "template " + r.get("ocrId") + " does not exist on the algorithm server; publish it again");
		}
		List<Page> pages = DocText.read(r.doc("imageBase64", "imageFile", "file"), Set.of(1), false);
		return ok(r, recognize(t.getJSONObject("templateData"), new int[] {t.getIntValue("width"), t.getIntValue("height")}, pages.get(0)));
	}

	/**
	 * Reads a template's fields from a page: the words whose centres lie in each annotated box (boxes scaled
	 * from the template image to the page, shifted by the anchors found on the page).
	 */
	private static JSONObject recognize(JSONObject tdata, int[] tsize, Page page) {
		double sx = tsize[0] > 0 ? page.width / (double) tsize[0] : 1, sy = tsize[1] > 0 ? page.height / (double) tsize[1] : 1;
		double[] shift = anchorShift(tdata.get("anchor"), page, sx, sy);
		JSONObject area = new JSONObject(true), conf = new JSONObject(true), tables = new JSONObject(true);
		JSONArray texts = tdata.getJSONArray("recognitionArea");
		for (int i = 0; texts != null && i < texts.size(); i++) {
			JSONObject t = texts.getJSONObject(i);
			double[] b = place(rect(t), page, sx, sy, shift);
			List<String> lines = new ArrayList<>();
			double[] c = {0, 0};
			if (b != null) {
				for (Line l : page.lines) {
					List<Word> in = new ArrayList<>();
					l.words.stream().filter(w -> inside(w, b)).forEach(w -> {
						in.add(w);
						c[0] += w.conf;
						c[1]++;
					});
					if (!in.isEmpty()) {
						lines.add(DocText.join(in));
					}
				}
			}
			String corr = firstString(t, "postCorrectType", "correctType", "algoOperateType", "operateType");
			JSONArray names = t.getJSONArray("nameList");
			if (names == null || names.isEmpty()) {
				String name = t.getString("fieldName") != null ? t.getString("fieldName") : String.valueOf(t.get("name"));
				area.put(name, correct(corr, String.join(" ", lines)));
				conf.put(name, c[1] > 0 ? Math.round(c[0] / c[1] * 100) / 100.0 : 0);
			} else {
				List<String> parts = lines.size() >= names.size() || lines.size() != 1 ? lines : Arrays.asList(lines.get(0).split("\\s+"));
				for (int n = 0; n < names.size(); n++) {
					area.put(names.getString(n), n < parts.size() ? correct(corr, parts.get(n)) : "");
					conf.put(names.getString(n), c[1] > 0 ? Math.round(c[0] / c[1] * 100) / 100.0 : 0);
				}
			}
		}
		JSONArray tbls = tdata.getJSONArray("table");
		for (int i = 0; tbls != null && i < tbls.size(); i++) {
			JSONObject t = tbls.getJSONObject(i);
			tables.put(t.getString("tableName"), tableRows(t, page, sx, sy, shift));
		}
		JSONObject res = new JSONObject(true);
		res.put("recognitionArea", area);
		res.put("table", tables);
		res.put("confidence", conf);
		JSONObject data = new JSONObject(true);
		data.put("ocrResult", res);
		return data;
	}

	/** A template table's rows: one per line in its box, cells by the columns (their boxes, the header's places, or equal parts). */
	private static JSONArray tableRows(JSONObject t, Page page, double sx, double sy, double[] shift) {
		List<String> cols = new ArrayList<>();
		JSONArray names = t.getJSONArray("tableListName");
		for (int i = 0; names != null && i < names.size(); i++) {
			cols.add(names.getString(i));
		}
		JSONArray rows = new JSONArray();
		double[] b = place(rect(t), page, sx, sy, shift);
		if (b == null || cols.isEmpty()) {
			return rows;
		}
		List<List<Word>> lines = new ArrayList<>();
		for (Line l : page.lines) {
			List<Word> in = new ArrayList<>();
			l.words.stream().filter(w -> inside(w, b)).forEach(in::add);
			if (!in.isEmpty()) {
				lines.add(in);
			}
		}
		double[] starts = new double[cols.size()];
		boolean placed = false;
		for (Object o : t.values()) {
			if (!placed && o instanceof JSONArray && ((JSONArray) o).size() == cols.size() && ((JSONArray) o).get(0) instanceof JSONObject) {
				JSONArray cs = (JSONArray) o;
				placed = true;
				for (int i = 0; i < cs.size() && placed; i++) {
					double[] cb = place(rect(cs.getJSONObject(i)), page, sx, sy, shift);
					placed = cb != null;
					starts[i] = placed ? cb[0] : 0;
				}
			}
		}
		int first = 0;
		if (!placed && !lines.isEmpty()) {
			List<Word> head = lines.get(0);
			String headText = plain(DocText.join(head));
			if (cols.stream().filter(cn -> headText.contains(plain(cn))).count() * 2 >= cols.size()) {
				first = 1;
				placed = true;
				for (int i = 0; i < cols.size(); i++) {
					starts[i] = i == 0 ? b[0] : headStart(head, cols.get(i), starts[i - 1]);
					placed &= starts[i] >= 0;
				}
			}
		}
		for (int li = first; li < lines.size(); li++) {
			List<List<Word>> split = cells(lines.get(li));
			if (placed || split.size() != cols.size()) {
				// by the columns' places (the header's, or equal parts of the box)
				split = new ArrayList<>();
				for (int i = 0; i < cols.size(); i++) {
					split.add(new ArrayList<>());
				}
				for (Word w : lines.get(li)) {
					int ci = 0;
					while (ci + 1 < cols.size() && w.cx() >= (placed ? starts[ci + 1] : b[0] + (b[2] - b[0]) * (ci + 1) / cols.size())) {
						ci++;
					}
					split.get(ci).add(w);
				}
			}
			JSONArray row = new JSONArray();
			split.forEach(cw -> row.add(DocText.join(cw)));
			rows.add(row);
		}
		return rows;
	}

	/** Letters and digits only, lower case (for matching OCR'd headers). */
	private static String plain(String s) {
		return s.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase();
	}

	/** Where a column's name begins in the header line (a little before it), -1 when it is not there. */
	private static double headStart(List<Word> head, String name, double min) {
		String n = plain(name);
		for (int i = 0; i < head.size(); i++) {
			StringBuilder sb = new StringBuilder();
			for (int j = i; j < head.size() && sb.length() < n.length(); j++) {
				sb.append(plain(head.get(j).text));
			}
			if (sb.toString().startsWith(n) && head.get(i).x > min) {
				return head.get(i).x - head.get(i).h / 2.0;
			}
		}
		return -1;
	}

	/** The shift from the template's anchors (reference texts with boxes) to where that text is on the page. */
	private static double[] anchorShift(Object anchors, Page page, double sx, double sy) {
		List<JSONObject> list = new ArrayList<>();
		if (anchors instanceof JSONArray) {
			((JSONArray) anchors).stream().filter(a -> a instanceof JSONObject).forEach(a -> list.add((JSONObject) a));
		} else if (anchors instanceof JSONObject) {
			list.add((JSONObject) anchors);
		}
		double dx = 0, dy = 0;
		int n = 0;
		for (JSONObject a : list) {
			String text = firstString(a, "text", "value", "word", "content", "fieldName", "name");
			double[] b = rect(a);
			if (text == null || b == null || compact(text).isEmpty()) {
				continue;
			}
			for (Line l : page.lines) {
				int at = compact(l.text).indexOf(compact(text));
				if (at >= 0) {
					double bx = b[0] <= 1.0 && b[2] <= 1.0 ? b[0] * page.width : b[0] * sx;
					double by = b[1] <= 1.0 && b[3] <= 1.0 ? b[1] * page.height : b[1] * sy;
					Word w = l.words.get(0);
					for (Word cand : l.words) {
						if (compact(cand.text).length() > 0 && compact(text).startsWith(compact(cand.text).substring(0, 1))) {
							w = cand;
							break;
						}
					}
					dx += w.x - bx;
					dy += w.y - by;
					n++;
					break;
				}
			}
		}
		return n > 0 ? new double[] {dx / n, dy / n} : new double[] {0, 0};
	}

	/** A box on the page: scaled from the template image (or from fractions of the page) and shifted. */
	private static double[] place(double[] b, Page page, double sx, double sy, double[] shift) {
		if (b == null) {
			return null;
		}
		boolean rel = b[2] <= 1.0 && b[3] <= 1.0;
		double kx = rel ? page.width : sx, ky = rel ? page.height : sy;
		return new double[] {b[0] * kx + shift[0], b[1] * ky + shift[1], b[2] * kx + shift[0], b[3] * ky + shift[1]};
	}

	private static boolean inside(Word w, double[] b) {
		return w.cx() >= b[0] && w.cx() <= b[2] && w.cy() >= b[1] && w.cy() <= b[3];
	}

	/**
	 * An annotated box {x1, y1, x2, y2} from the usual ways of writing one: x/y/width/height, left/top/right/bottom,
	 * x1/y1/x2/y2, or an array (flat, of points, of {x, y}) under points/position/location/rect/box/bbox/coordinate;
	 * nested objects are searched too.
	 */
	private static double[] rect(JSONObject o) {
		if (o == null) {
			return null;
		}
		Double x = num(o, "x", "left"), y = num(o, "y", "top");
		Double w = num(o, "width", "w"), h = num(o, "height", "h");
		Double x2 = num(o, "right", "x2"), y2 = num(o, "bottom", "y2");
		if (x == null && num(o, "x1") != null) {
			x = num(o, "x1");
			y = num(o, "y1");
		}
		if (x != null && y != null && (w != null && h != null || x2 != null && y2 != null)) {
			return new double[] {x, y, x2 != null ? x2 : x + w, y2 != null ? y2 : y + h};
		}
		for (String k : new String[] {"points", "position", "pos", "location", "rect", "box", "bbox", "coordinate", "coordinates", "area"}) {
			Object v = o.get(k);
			if (v instanceof JSONArray) {
				double[] r = fromArray((JSONArray) v);
				if (r != null) {
					return r;
				}
			} else if (v instanceof String && ((String) v).matches("[\\d.,\\s-]+")) {
				String[] ps = ((String) v).trim().split("[,\\s]+");
				if (ps.length >= 4) {
					return new double[] {Double.parseDouble(ps[0]), Double.parseDouble(ps[1]), Double.parseDouble(ps[2]), Double.parseDouble(ps[3])};
				}
			}
		}
		for (Object v : o.values()) {
			if (v instanceof JSONObject) {
				double[] r = rect((JSONObject) v);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	private static double[] fromArray(JSONArray a) {
		List<double[]> pts = new ArrayList<>();
		if (a.size() == 4 && a.stream().allMatch(v -> v instanceof Number)) {
			return new double[] {a.getDoubleValue(0), a.getDoubleValue(1), a.getDoubleValue(2), a.getDoubleValue(3)};
		}
		for (Object v : a) {
			if (v instanceof JSONArray && ((JSONArray) v).size() >= 2) {
				pts.add(new double[] {((JSONArray) v).getDoubleValue(0), ((JSONArray) v).getDoubleValue(1)});
			} else if (v instanceof JSONObject && num((JSONObject) v, "x") != null) {
				pts.add(new double[] {num((JSONObject) v, "x"), num((JSONObject) v, "y")});
			}
		}
		if (pts.size() < 2) {
			return null;
		}
		double[] r = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (double[] p : pts) {
			r[0] = Math.min(r[0], p[0]);
			r[1] = Math.min(r[1], p[1]);
			r[2] = Math.max(r[2], p[0]);
			r[3] = Math.max(r[3], p[1]);
		}
		return r;
	}

	private static Double num(JSONObject o, String... keys) {
		for (String k : keys) {
			Object v = o.get(k);
			if (v instanceof Number) {
				return ((Number) v).doubleValue();
			}
			if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
				return Double.parseDouble((String) v);
			}
		}
		return null;
	}

	private static String firstString(JSONObject o, String... keys) {
		for (String k : keys) {
			if (o.get(k) instanceof String && !o.getString(k).isEmpty()) {
				return o.getString(k);
			}
		}
		return null;
	}

	/** The post-corrections a template field may name (applied by {@link #correct}). */
	private static JSONArray correctTypes() {
		JSONArray a = new JSONArray();
		String[][] types = {{"none", "不处理"}, {"trim", "去除空格"}, {"number", "仅保留数字"}, {"amount", "金额"},
				{"date", "日期(yyyy-MM-dd)"}, {"upper", "字母转大写"}};
		for (String[] t : types) {
			JSONObject o = new JSONObject(true);
			o.put("type", t[0]);
			o.put("name", t[1]);
			a.add(o);
		}
		return a;
	}

	private static String correct(String type, String v) {
		if (type == null || v == null) {
			return v;
		}
		switch (type) {
			case "trim":
				return v.replaceAll("\\s+", "");
			case "number":
				return v.replaceAll("[^0-9]", "");
			case "amount":
				return v.replaceAll("[^0-9.\\-]", "");
			case "upper":
				return v.toUpperCase();
			case "date": {
				Matcher m = Pattern.compile("(\\d{4})\\s*[年./-]\\s*(\\d{1,2})\\s*[月./-]\\s*(\\d{1,2})").matcher(v);
				return m.find() ? String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : v;
			}
			default:
				return v;
		}
	}

	// ================================================================ classification

	/** Each page image goes to the template whose keywords it shows most (share of its keywords found). */
	private static Object classify(Req r) throws IOException {
		JSONArray infos = JSON.parseArray(r.get("acrInfos"));
		JSONObject data = new JSONObject(true);
		JSONArray success = new JSONArray(), failure = new JSONArray();
		for (Part f : r.parts("acrFiles")) {
			String fileId = f.filename == null ? f.name : f.filename.replaceAll("\\.[^.]*$", "");
			String text = compact(DocText.text(DocText.read(f.data, Set.of(1), false)));
			JSONObject best = null;
			double bestScore = 0;
			for (int i = 0; infos != null && i < infos.size(); i++) {
				JSONObject info = infos.getJSONObject(i);
				JSONArray kws = info.getJSONArray("keywords");
				int n = 0, hit = 0;
				for (int k = 0; kws != null && k < kws.size(); k++) {
					String kw = compact(String.valueOf(kws.get(k)));
					if (!kw.isEmpty()) {
						n++;
						hit += text.contains(kw) ? 1 : 0;
					}
				}
				double score = n > 0 ? hit / (double) n : 0;
				if (score > bestScore) {
					bestScore = score;
					best = info;
				}
			}
			JSONObject c = new JSONObject(true);
			c.put("fileId", fileId);
			if (best != null) {
				Object tid = best.containsKey("tId") ? best.get("tId") : best.containsKey("tid") ? best.get("tid") : best.get("TId");
				c.put("tId", tid);
				c.put("ocrId", best.get("ocrId"));
				c.put("templateNum", best.get("templateNum"));
				c.put("confidence", Math.round(bestScore * 100) / 100.0);
				success.add(c);
			} else {
				c.put("errorCode", 2001);
				c.put("description", "no template's keywords are found on this page");
				failure.add(c);
			}
		}
		data.put("clsSuccess", success);
		data.put("clsFailure", failure);
		return ok(r, data);
	}

	// ================================================================ tasks: extraction (tie) and comparison (doc)

	private static final class Task {
		final long id = IDS.incrementAndGet();
		final long created = System.currentTimeMillis();
		final String kind;
		volatile JSONObject result;
		volatile String error;
		volatile long end;
		final List<Long> files = new ArrayList<>();

		Task(String kind) {
			this.kind = kind;
		}

		String status() {
			if (System.currentTimeMillis() - created < TASK_MIN_MS || result == null && error == null) {
				return "running";
			}
			return error != null ? "error" : "success";
		}

		String progress() {
			switch (status()) {
				case "running":
					return Math.min(95, (System.currentTimeMillis() - created) * 100 / (TASK_MIN_MS * 2)) + "%";
				case "error":
					return error;
				default:
					return "100%";
			}
		}

		long endDate() {
			return Math.max(end, created + TASK_MIN_MS);
		}
	}

	private static Object createTask(Req r, String kind) {
		Task t = new Task(kind);
		if ("tie".equals(kind)) {
			byte[] file = r.part("tieFile");
			Set<Integer> pages = new TreeSet<>();
			for (String s : r.get("targetPageNums", "").split("[,，\\s]+")) {
				if (s.matches("\\d+")) {
					pages.add(Integer.parseInt(s));
				}
			}
			String config = r.get("businessConfig", "");
			run(t, () -> extract(t, file, pages.isEmpty() ? null : pages, config));
		} else {
			byte[] base = r.part("originalFile"), cmp = r.part("compareFile");
			run(t, () -> compare(t, base, cmp));
		}
		TASKS.put(t.id, t);
		JSONObject d = new JSONObject(true);
		d.put("taskId", t.id);
		d.put("createTime", t.created);
		return ok(r, d);
	}

	private interface Work {
		JSONObject run() throws Exception;
	}

	private static void run(Task t, Work w) {
		POOL.submit(() -> {
			try {
				t.result = w.run();
			} catch (Exception e) {
				t.error = "task failed: " + e.getMessage();
			}
			t.end = System.currentTimeMillis();
		});
	}

	/** Keeps a page's image and describes it as the app's ConversionAlgoInfo. */
	private static JSONObject image(Task t, Page p) {
		long id = IDS.incrementAndGet();
		FILES.put(id, p.png);
		t.files.add(id);
		JSONObject o = new JSONObject(true);
		o.put("imageId", id);
		o.put("imageWidth", p.width);
		o.put("imageHeight", p.height);
		o.put("pageNum", p.num);
		return o;
	}

	/**
	 * Extraction: each field of the plan's configuration found in the text ("name: value" or "name value" on a line,
	 * or the value on the next line). The configuration is a JSON list/map of {extractnum, extractfield} (or
	 * number -> name), or names separated by commas; without names ("A"), every "label: value" line is a field.
	 */
	private static JSONObject extract(Task t, byte[] file, Set<Integer> only, String config) throws IOException {
		List<Page> pages = DocText.read(file, only, true);
		Map<String, String> wanted = planFields(config);
		JSONObject info = new JSONObject(true);
		JSONArray contents = new JSONArray(), images = new JSONArray();
		wanted.keySet().forEach(k -> info.put(k, new JSONArray()));
		Pattern kv = Pattern.compile("^\\s*([^:：]{1,20}?)\\s*[:：]\\s*(.+)$");
		for (Page p : pages) {
			images.add(image(t, p));
			JSONObject c = new JSONObject(true);
			c.put("pageNum", p.num);
			c.put("content", p.text());
			contents.add(c);
			for (int i = 0; i < p.lines.size(); i++) {
				String line = p.lines.get(i).text;
				if (wanted.isEmpty()) {
					Matcher m = kv.matcher(line);
					if (m.find()) {
						info.computeIfAbsent(m.group(1), k -> new JSONArray());
						((JSONArray) info.get(m.group(1))).add(hit(m.group(1), m.group(2).trim(), p.num, line));
					}
					continue;
				}
				for (Map.Entry<String, String> e : wanted.entrySet()) {
					String name = e.getValue();
					int at = line.indexOf(name);
					if (at < 0 || name.isEmpty()) {
						continue;
					}
					String v = trimSep(line.substring(at + name.length()));
					if (v.isEmpty() && i + 1 < p.lines.size()) {
						v = trimSep(p.lines.get(i + 1).text);
					}
					if (!v.isEmpty()) {
						info.getJSONArray(e.getKey()).add(hit(name, v, p.num, line));
					}
				}
			}
		}
		JSONObject d = new JSONObject(true);
		d.put("tieInfo", info);
		d.put("tieDocContents", contents);
		d.put("tieImages", images);
		return d;
	}

	private static JSONObject hit(String name, String value, int page, String line) {
		JSONObject o = new JSONObject(true);
		o.put("fieldName", name);
		o.put("value", value);
		o.put("pageNum", page);
		o.put("text", line);
		return o;
	}

	/**
	 * The plan's fields as number -> name from its configuration string (see {@link #extract}). The app sends it as
	 * an ISO-8859-1 text part, so Chinese names arrive only when written as backslash-u escapes (JSON or plain).
	 */
	private static Map<String, String> planFields(String config) {
		Map<String, String> out = new LinkedHashMap<>();
		String c = config == null ? "" : config.trim();
		if (!c.startsWith("{") && !c.startsWith("[")) {
			Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(c);
			StringBuffer sb = new StringBuffer();
			while (u.find()) {
				u.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
			}
			c = u.appendTail(sb).toString();
		}
		Object parsed = null;
		if (c.startsWith("{") || c.startsWith("[")) {
			try {
				parsed = JSON.parse(c);
			} catch (RuntimeException e) {
				// plain text
			}
		}
		if (parsed instanceof JSONObject && ((JSONObject) parsed).size() == 1 && ((JSONObject) parsed).values().iterator().next() instanceof JSONArray) {
			parsed = ((JSONObject) parsed).values().iterator().next();
		}
		if (parsed instanceof JSONArray) {
			for (Object o : (JSONArray) parsed) {
				if (o instanceof JSONObject) {
					JSONObject f = (JSONObject) o;
					String name = firstString(f, "extractfield", "extractName", "extractFieldName", "fieldName", "name");
					String num = firstString(f, "extractnum", "extractNumber", "extractNum", "number", "key");
					if (name != null) {
						out.put(num != null ? num : name, name);
					}
				} else if (o != null) {
					out.put(o.toString(), o.toString());
				}
			}
		} else if (parsed instanceof JSONObject) {
			((JSONObject) parsed).forEach((k, v) -> out.put(k, v instanceof String && !((String) v).isEmpty() ? (String) v : k));
		} else if (!c.isEmpty() && !c.matches("[A-Za-z]")) {
			for (String s : c.split("[,，;；\\n]+")) {
				if (!s.trim().isEmpty()) {
					out.put(s.trim(), s.trim());
				}
			}
		}
		out.values().removeIf(name -> name.matches("[?\\s]*"));
		return out;
	}

	private static Object tieQuery(Req r) {
		JSONArray out = new JSONArray();
		for (Object id : r.ids("taskIds")) {
			Task t = TASKS.get(Long.valueOf(id.toString()));
			JSONObject o = new JSONObject(true);
			o.put("taskId", String.valueOf(id));
			o.put("status", t == null ? "error" : t.status());
			o.put("progress", t == null ? "no such task" : t.progress());
			if (t != null && "success".equals(t.status())) {
				o.put("endDate", t.endDate());
				o.putAll(t.result);
			}
			out.add(o);
		}
		return ok(r, out);
	}

	/** Comparison: a line diff (longest common subsequence) of the two documents' texts. */
	private static JSONObject compare(Task t, byte[] base, byte[] cmp) throws IOException {
		List<Page> bp = DocText.read(base, null, true), cp = DocText.read(cmp, null, true);
		List<String> a = new ArrayList<>(), b = new ArrayList<>();
		List<Integer> ap = new ArrayList<>(), bpn = new ArrayList<>();
		bp.forEach(p -> p.lines.forEach(l -> {
			a.add(l.text.trim());
			ap.add(p.num);
		}));
		cp.forEach(p -> p.lines.forEach(l -> {
			b.add(l.text.trim());
			bpn.add(p.num);
		}));
		int n = a.size(), m = b.size();
		int[][] lcs = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				lcs[i][j] = compact(a.get(i)).equals(compact(b.get(j))) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}
		JSONArray details = new JSONArray();
		List<Integer> del = new ArrayList<>(), add = new ArrayList<>();
		int i = 0, j = 0;
		while (i < n || j < m) {
			if (i < n && j < m && compact(a.get(i)).equals(compact(b.get(j)))) {
				flush(details, del, add, a, b, ap, bpn, i, j);
				i++;
				j++;
			} else if (j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j])) {
				add.add(j++);
			} else {
				del.add(i++);
			}
		}
		flush(details, del, add, a, b, ap, bpn, i, j);
		JSONObject summary = new JSONObject();
		summary.put("diffSum", details.size());
		JSONArray bi = new JSONArray(), ci = new JSONArray();
		bp.forEach(p -> bi.add(image(t, p)));
		cp.forEach(p -> ci.add(image(t, p)));
		JSONObject d = new JSONObject(true);
		d.put("summary", summary);
		d.put("details", details);
		d.put("baseImageList", bi);
		d.put("compareImageList", ci);
		return d;
	}

	/** Turns a run of removed and added lines into differences: pairs are "modify", the rest "delete" / "add". */
	private static void flush(JSONArray out, List<Integer> del, List<Integer> add, List<String> a, List<String> b, List<Integer> ap,
			List<Integer> bp, int i, int j) {
		for (int k = 0; k < Math.max(del.size(), add.size()); k++) {
			JSONObject d = new JSONObject(true);
			boolean hasA = k < del.size(), hasB = k < add.size();
			d.put("diffType", hasA && hasB ? "modify" : hasA ? "delete" : "add");
			d.put("baseText", hasA ? a.get(del.get(k)) : "");
			d.put("compareText", hasB ? b.get(add.get(k)) : "");
			d.put("basePageNum", hasA ? ap.get(del.get(k)) : near(ap, i));
			d.put("comparePageNum", hasB ? bp.get(add.get(k)) : near(bp, j));
			out.add(d);
		}
		del.clear();
		add.clear();
	}

	private static Integer near(List<Integer> pages, int at) {
		return pages.isEmpty() ? 1 : pages.get(Math.min(at, pages.size() - 1));
	}

	private static Object docBatch(Req r) {
		JSONArray out = new JSONArray();
		for (Object id : r.ids("taskIds")) {
			Task t = TASKS.get(Long.valueOf(id.toString()));
			JSONObject o = new JSONObject(true);
			o.put("taskId", String.valueOf(id));
			o.put("status", t == null ? "error" : t.status());
			o.put("progress", t == null ? "no such task" : t.progress());
			if (t != null && !"running".equals(t.status())) {
				o.put("endDate", t.endDate());
			}
			if (t != null && "success".equals(t.status())) {
				o.put("summary", t.result.getJSONObject("summary").toJSONString());
				o.put("details", t.result.getJSONArray("details").toJSONString());
				o.put("baseImageList", t.result.get("baseImageList"));
				o.put("compareImageList", t.result.get("compareImageList"));
			}
			out.add(o);
		}
		return ok(r, out);
	}

	private static Object docQuery(Req r) {
		Task t = TASKS.get(r.id("taskId"));
		if (t == null) {
			return fail(r, 3001, "no such task: " + r.get("taskId"));
		}
		JSONObject o = new JSONObject(true);
		o.put("traceId", r.requestId);
		o.put("taskId", String.valueOf(t.id));
		o.put("status", t.status());
		o.put("progress", t.progress());
		if ("success".equals(t.status())) {
			o.put("compareData", t.result);
		}
		return ok(r, o);
	}

	private static Object docDelete(Req r) {
		Task t = TASKS.remove(r.id("taskId"));
		if (t != null) {
			t.files.forEach(FILES::remove);
		}
		return ok(r, t != null);
	}

	private static byte[] zip(String ids) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (String id : new TreeSet<>(Arrays.asList((ids == null ? "" : ids.replace(" ", "")).split("[;,]")))) {
				byte[] png = id.matches("\\d+") ? FILES.get(Long.valueOf(id)) : null;
				if (png != null) {
					zos.putNextEntry(new ZipEntry(id + ".png"));
					zos.write(png);
					zos.closeEntry();
				}
			}
		}
		return bos.toByteArray();
	}

	// ================================================================ usage

	private static Object callApi(Req r) {
		JSONObject c = new JSONObject(true);
		c.putAll(r.json != null ? r.json : new JSONObject());
		c.put("time", System.currentTimeMillis());
		CALLS.add(c);
		return ok(r, Boolean.TRUE);
	}

	/** Calls recorded for the product in [beginTime, endTime]: total and per source type. */
	private static Object callNum(Req r) {
		JSONObject q = r.json != null ? r.json : new JSONObject();
		long begin = q.getLongValue("beginTime"), end = q.get("endTime") != null ? q.getLongValue("endTime") : Long.MAX_VALUE;
		String product = q.getString("productId");
		long total = 0;
		JSONObject bySource = new JSONObject(true);
		for (JSONObject c : CALLS) {
			long time = c.getLongValue("time");
			if ((product == null || product.equals(c.getString("productId"))) && time >= begin && time <= end) {
				long n = c.get("callNum") != null ? c.getLongValue("callNum") : 1;
				total += n;
				bySource.put(String.valueOf(c.get("sourceType")), bySource.getLongValue(String.valueOf(c.get("sourceType"))) + n);
			}
		}
		JSONObject d = new JSONObject(true);
		d.put("productId", product);
		d.put("totalCount", total);
		d.put("callNums", bySource);
		return ok(r, d);
	}

	// ================================================================ requests

	private static final class BadInput extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		BadInput(String m) {
			this(m, 1001);
		}

		BadInput(String m, int code) {
			super(m);
			this.code = code;
		}
	}

	private static final class Part {
		String name, filename;
		byte[] data;
	}

	/** A request's parameters: query string, form fields, multipart parts or a JSON body. */
	private static final class Req {
		final Map<String, String> fields = new HashMap<>();
		final Map<String, List<Part>> parts = new HashMap<>();
		JSONObject json;
		final String requestId;

		Req(HttpExchange ex) throws IOException {
			String rid = ex.getRequestHeaders().getFirst("X-Request-Id");
			requestId = rid != null ? rid : UUID.randomUUID().toString().replace("-", "");
			form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
			if (type.startsWith("multipart/")) {
				Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
				if (m.find()) {
					multipart(body, m.group(1));
				}
			} else if (type.contains("json") || body.length > 0 && (body[0] == '{' || body[0] == '[')) {
				Object o = JSON.parse(new String(body, StandardCharsets.UTF_8));
				json = o instanceof JSONObject ? (JSONObject) o : null;
			} else if (body.length > 0) {
				form(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void form(String s) {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String kv : s.split("&")) {
				int eq = kv.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
				fields.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		private void multipart(byte[] body, String boundary) {
			byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, sep, 0);
			while (at >= 0) {
				int start = at + sep.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				int next = indexOf(body, sep, start);
				if (next < 0) {
					break;
				}
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (headEnd > 0 && headEnd < next) {
					String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
					Part p = new Part();
					Matcher n = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
					Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
					p.name = n.find() ? n.group(1) : "";
					p.filename = f.find() ? f.group(1) : null;
					p.data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
					if (p.filename == null) {
						fields.putIfAbsent(p.name, new String(p.data, StandardCharsets.UTF_8));
					}
					parts.computeIfAbsent(p.name, k -> new ArrayList<>()).add(p);
				}
				at = next;
			}
		}

		private static int indexOf(byte[] a, byte[] b, int from) {
			outer:
			for (int i = from; i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++) {
					if (a[i + j] != b[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		String get(String k) {
			if (fields.containsKey(k)) {
				return fields.get(k);
			}
			Object v = json != null ? json.get(k) : null;
			return v == null ? null : v.toString();
		}

		String get(String k, String dflt) {
			String v = get(k);
			return v != null ? v : dflt;
		}

		Long id(String k) {
			String v = get(k);
			if (v == null || !v.trim().matches("\\d+")) {
				throw new BadInput(k + " is required");
			}
			return Long.valueOf(v.trim());
		}

		JSONArray ids(String k) {
			JSONArray a = json != null ? json.getJSONArray(k) : null;
			if (a == null) {
				throw new BadInput(k + " is required");
			}
			return a;
		}

		JSONObject jsonField(String k) {
			String v = get(k);
			try {
				return v == null || v.trim().isEmpty() ? null : JSON.parseObject(v);
			} catch (RuntimeException e) {
				throw new BadInput(k + " is not JSON");
			}
		}

		List<Part> parts(String k) {
			return parts.getOrDefault(k, List.of());
		}

		/** A multipart file's bytes. */
		byte[] part(String k) {
			for (Part p : parts(k)) {
				if (p.filename != null || p.data.length > 0) {
					return p.data;
				}
			}
			throw new BadInput(k + " (file) is required");
		}

		/** The document: the first of the names given as an uploaded file or as base64 text. */
		byte[] doc(String... names) {
			for (String k : names) {
				for (Part p : parts(k)) {
					if (p.filename != null) {
						return p.data;
					}
				}
				String v = get(k);
				if (v != null && !v.trim().isEmpty()) {
					try {
						return Base64.getMimeDecoder().decode(v.replaceFirst("^data:[^,]*,", "").trim());
					} catch (IllegalArgumentException e) {
						throw new BadInput(k + " is not base64");
					}
				}
			}
			throw new BadInput("no document sent (" + String.join("/", names) + ")");
		}
	}
}
