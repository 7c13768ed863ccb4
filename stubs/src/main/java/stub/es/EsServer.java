/**
 * Stand-in for Elasticsearch 7 (the full-text search region "cvpsearch" that OcrEsUtils queries through the
 * high-level REST client at the address in the system property cvp.es.&lt;region&gt;.url). A loopback HTTP server
 * answering the client's product check (GET /) and searches (POST /&lt;index&gt;[/&lt;type&gt;]/_search).
 * <p>
 * The data index of a region is {@code CommonUtil.getIndexNamePrefix(region) + "_data"}. Its documents are made at
 * search time from the rows of the entities that enabled data_sync_config rows of that region name (read through
 * QueryServiceHelper, so the server runs in the app's JVM): pkid (the row id), entityname, name_&lt;lang&gt;_string
 * (when the config's entityfields has name). Queries: bool (must, filter, should, must_not), match, term, match_all.
 * A "match" on a text field scores by shared characters/words and character bigrams (Dice), "x.keyword" and "term"
 * match the exact value; hits are sorted by score, then cut to from/size; _source includes/excludes are honoured.
 * <p>
 * Start: {@code java -cp <stubs>:<jars> stub.es.EsServer 9200} then run the app with
 * {@code -Dcvp.es.cvpsearch.url=http://127.0.0.1:9200}; in-process: {@code EsServer.start(0)} returns the port.
 */
package stub.es;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Answers searches over documents it rebuilds from entity rows on every request, whereas
 * Elasticsearch serves documents stored at index time. It has no indexing, get, count or bulk
 * endpoints, so any path other than the root and _search gets a 404. Scores come from Dice overlap
 * rather than Elasticsearch's BM25, so ranking and _score values differ from a real cluster even
 * when the same documents match.
 */
public final class EsServer {

	private static final String VERSION = "7.17.28";
	private static final List<HttpServer> SERVERS = new CopyOnWriteArrayList<>();
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "es-stub");
		t.setDaemon(true);
		return t;
	});

	private EsServer() {
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Elasticsearch stand-in on http://127.0.0.1:" + port
				+ "  (run the app with -Dcvp.es.cvpsearch.url=http://127.0.0.1:" + port + ")");
	}

	/** Starts a server on 127.0.0.1 (port 0: a free port) and returns the bound port. */
	public static int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", EsServer::handle);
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

	// ================================================================ HTTP

	private static void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String[] parts = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		int status = 200;
		JSONObject out;
		try {
			byte[] in = ex.getRequestBody().readAllBytes();
			if (parts.length == 1 && parts[0].isEmpty()) {
				out = info();
			} else if (parts.length <= 3 && "_search".equals(parts[parts.length - 1]) && !"HEAD".equals(method)) {
				out = search(parts.length > 1 ? parts[0] : "_all",
						in.length == 0 ? new JSONObject() : JSON.parseObject(new String(in, StandardCharsets.UTF_8)));
			} else {
				status = 404;
				out = error(404, "invalid_index_name_exception", "no such index or path: " + ex.getRequestURI().getPath());
			}
		} catch (NotFound e) {
			status = 404;
			out = error(404, "index_not_found_exception", e.getMessage());
		} catch (RuntimeException e) {
			status = 400;
			out = error(400, "parsing_exception", String.valueOf(e));
		}
		byte[] body = "HEAD".equals(method) ? new byte[0] : JSON.toJSONString(out, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static JSONObject info() {
		JSONObject v = new JSONObject(true);
		v.put("number", VERSION);
		v.put("build_flavor", "default");
		v.put("build_type", "tar");
		v.put("build_hash", "stub");
		v.put("build_date", "2025-01-01T00:00:00.000Z");
		v.put("build_snapshot", false);
		v.put("lucene_version", "8.11.3");
		v.put("minimum_wire_compatibility_version", "6.8.0");
		v.put("minimum_index_compatibility_version", "6.0.0-beta1");
		JSONObject o = new JSONObject(true);
		o.put("name", "es-stub");
		o.put("cluster_name", "cvp");
		o.put("cluster_uuid", "cvp-es-stub");
		o.put("version", v);
		o.put("tagline", "You Know, for Search");
		return o;
	}

	private static JSONObject error(int status, String type, String reason) {
		JSONObject cause = new JSONObject(true);
		cause.put("type", type);
		cause.put("reason", reason);
		JSONObject err = new JSONObject(true);
		JSONArray causes = new JSONArray();
		causes.add(cause);
		err.put("root_cause", causes);
		err.put("type", type);
		err.put("reason", reason);
		JSONObject o = new JSONObject(true);
		o.put("error", err);
		o.put("status", status);
		return o;
	}

	// ================================================================ search

	private static final class NotFound extends RuntimeException {
		NotFound(String msg) {
			super(msg);
		}
	}

	private static final class Hit {
		final String index;
		final JSONObject doc;
		double score;

		Hit(String index, JSONObject doc) {
			this.index = index;
			this.doc = doc;
		}
	}

	private static JSONObject search(String indices, JSONObject req) {
		long t0 = System.currentTimeMillis();
		List<Hit> hits = new ArrayList<>();
		for (String index : indices.split(",")) {
			hits.addAll(documents(index));
		}
		JSONObject query = req.getJSONObject("query");
		if (query != null) {
			score(query, new JSONObject()); // rejects an unknown query even when there is no document
		}
		List<Hit> matched = new ArrayList<>();
		for (Hit h : hits) {
			Double s = query == null ? Double.valueOf(1.0) : score(query, h.doc);
			if (s != null) {
				h.score = s;
				matched.add(h);
			}
		}
		// Any "sort" in the request is ignored and equal scores are ordered by _id, whereas
		// Elasticsearch honours the request's sort.
		matched.sort(Comparator.comparingDouble((Hit h) -> -h.score).thenComparing(h -> h.doc.getString("_id")));
		int from = req.getIntValue("from");
		int size = req.containsKey("size") ? req.getIntValue("size") : 10;
		JSONArray out = new JSONArray();
		// There is no max_result_window check: Elasticsearch rejects from + size above 10000 by
		// default, while this cut accepts any window.
		for (Hit h : matched.subList(Math.min(from, matched.size()), Math.min(from + size, matched.size()))) {
			JSONObject hit = new JSONObject(true);
			hit.put("_index", h.index);
			hit.put("_type", "_doc");
			hit.put("_id", h.doc.getString("_id"));
			hit.put("_score", h.score);
			hit.put("_source", source(h.doc, req.get("_source")));
			out.add(hit);
		}
		JSONObject total = new JSONObject(true);
		// The total is always the exact count with relation "eq"; by default Elasticsearch counts
		// exactly only up to 10000 hits and reports "gte" beyond that.
		total.put("value", matched.size());
		total.put("relation", "eq");
		JSONObject hitsObj = new JSONObject(true);
		hitsObj.put("total", total);
		hitsObj.put("max_score", matched.isEmpty() ? null : matched.get(0).score);
		hitsObj.put("hits", out);
		JSONObject shards = new JSONObject(true);
		shards.put("total", 1);
		shards.put("successful", 1);
		shards.put("skipped", 0);
		shards.put("failed", 0);
		JSONObject resp = new JSONObject(true);
		resp.put("took", System.currentTimeMillis() - t0);
		resp.put("timed_out", false);
		resp.put("_shards", shards);
		resp.put("hits", hitsObj);
		return resp;
	}

	/** The documents of a region's data index, from the rows of the entities its enabled sync configs name. */
	private static List<Hit> documents(String index) {
		List<Hit> docs = new ArrayList<>();
		Set<String> regions = new HashSet<>();
		regions.add("cvpsearch");
		Collection<DynamicObject> configs = QueryServiceHelper.query("data_sync_config",
				"entitynumber,entityfields,region,enable", null);
		configs.forEach(c -> regions.add(c.getString("region")));
		if (regions.stream().noneMatch(r -> index.equals(indexOf(r)) || "_all".equals(index))) {
			throw new NotFound("no such index [" + index + "]");
		}
		for (DynamicObject c : configs) {
			String entity = c.getString("entitynumber");
			String idx = indexOf(c.getString("region"));
			if (!c.getBoolean("enable") || entity == null || !(idx.equals(index) || "_all".equals(index))) {
				continue;
			}
			boolean withName = String.valueOf(c.getString("entityfields")).contains(",name,");
			for (DynamicObject row : QueryServiceHelper.query(entity, withName ? "id,name" : "id", null)) {
				JSONObject doc = new JSONObject(true);
				doc.put("_id", entity + "_" + row.get("id"));
				doc.put("pkid", row.get("id"));
				doc.put("entityname", entity);
				if (withName) {
					for (Lang lang : Lang.values()) {
						doc.put("name_" + lang.name().toLowerCase(Locale.ROOT) + "_string", row.getString("name"));
					}
				}
				docs.add(new Hit(idx, doc));
			}
		}
		return docs;
	}

	private static String indexOf(String region) {
		return CommonUtil.getIndexNamePrefix(String.valueOf(region)) + "_data";
	}

	private static JSONObject source(JSONObject doc, Object spec) {
		JSONObject src = new JSONObject(true);
		doc.forEach((k, v) -> src.put(k, v));
		src.remove("_id");
		if (Boolean.FALSE.equals(spec)) {
			src.clear();
		} else if (spec instanceof JSONObject || spec instanceof JSONArray || spec instanceof String) {
			JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
			Object inc = spec instanceof JSONObject ? o.get("includes") : spec;
			List<String> includes = inc instanceof JSONArray ? ((JSONArray) inc).toJavaList(String.class)
					: inc == null ? List.of() : List.of(inc.toString());
			List<String> excludes = o.getJSONArray("excludes") == null ? List.of() : o.getJSONArray("excludes").toJavaList(String.class);
			// Includes and excludes are compared with whole field names only; Elasticsearch also
			// accepts wildcard patterns such as "name_*", which here match no field.
			src.keySet().removeIf(k -> (!includes.isEmpty() && !includes.contains(k)) || excludes.contains(k));
		}
		return src;
	}

	/** The score of a document for a query, or null when it does not match. */
	private static Double score(JSONObject query, JSONObject doc) {
		String type = query.keySet().iterator().next();
		JSONObject body = query.getJSONObject(type);
		double boost = body.containsKey("boost") ? body.getDoubleValue("boost") : 1.0;
		switch (type) {
			case "match_all":
				return boost;
			case "bool": {
				double sum = 0;
				for (JSONObject q : clauses(body, "must")) {
					Double s = score(q, doc);
					if (s == null) {
						return null;
					}
					sum += s;
				}
				for (JSONObject q : clauses(body, "filter")) {
					if (score(q, doc) == null) {
						return null;
					}
				}
				for (JSONObject q : clauses(body, "must_not")) {
					if (score(q, doc) != null) {
						return null;
					}
				}
				List<JSONObject> should = clauses(body, "should");
				int matched = 0;
				for (JSONObject q : should) {
					Double s = score(q, doc);
					if (s != null) {
						matched++;
						sum += s;
					}
				}
				boolean needShould = clauses(body, "must").isEmpty() && clauses(body, "filter").isEmpty();
				// minimum_should_match is ignored. One matching should clause is enough when there
				// is no must or filter, and none is needed otherwise. That is Elasticsearch's
				// default, but not what it does when the option is set.
				return !should.isEmpty() && needShould && matched == 0 ? null : sum * boost;
			}
			case "match":
			case "term": {
				String field = body.keySet().iterator().next();
				Object spec = body.get(field);
				JSONObject opts = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
				String text = String.valueOf(spec instanceof JSONObject ? opts.getOrDefault("query", opts.get("value")) : spec);
				boost = opts.containsKey("boost") ? opts.getDoubleValue("boost") : 1.0;
				boolean exact = "term".equals(type) || field.endsWith(".keyword");
				Object value = doc.get(field.endsWith(".keyword") ? field.substring(0, field.length() - 8) : field);
				Double s = value == null ? null : exact ? (text.equals(String.valueOf(value)) ? Double.valueOf(1.0) : null)
						: match(text, String.valueOf(value), "and".equalsIgnoreCase(opts.getString("operator")));
				return s == null ? null : s * boost;
			}
			default:
				throw new IllegalArgumentException("unknown query [" + type + "]");
		}
	}

	private static List<JSONObject> clauses(JSONObject bool, String key) {
		Object o = bool.get(key);
		if (o instanceof JSONArray) {
			return ((JSONArray) o).toJavaList(JSONObject.class);
		}
		return o instanceof JSONObject ? List.of((JSONObject) o) : List.of();
	}

	/** Full-text match: no shared token, no match; else Dice of the tokens plus Dice of the character bigrams. */
	private static Double match(String query, String value, boolean all) {
		List<String> q = tokens(query);
		Set<String> v = new LinkedHashSet<>(tokens(value));
		long shared = q.stream().distinct().filter(v::contains).count();
		if (shared == 0 || (all && shared < q.stream().distinct().count())) {
			return null;
		}
		return dice(new LinkedHashSet<>(q), v) + dice(bigrams(query), bigrams(value));
	}

	/** Like the standard analyzer: lower-cased words of letters, digits and '_'; each CJK character a token. */
	private static List<String> tokens(String s) {
		List<String> out = new ArrayList<>();
		StringBuilder w = new StringBuilder();
		s.toLowerCase(Locale.ROOT).codePoints().forEach(cp -> {
			boolean cjk = Character.isIdeographic(cp) || Character.UnicodeScript.of(cp) == Character.UnicodeScript.HANGUL
					|| Character.UnicodeScript.of(cp) == Character.UnicodeScript.HIRAGANA
					|| Character.UnicodeScript.of(cp) == Character.UnicodeScript.KATAKANA;
			if (!cjk && (Character.isLetterOrDigit(cp) || cp == '_')) {
				w.appendCodePoint(cp);
				return;
			}
			if (w.length() > 0) {
				out.add(w.toString());
				w.setLength(0);
			}
			if (cjk) {
				out.add(new String(Character.toChars(cp)));
			}
		});
		if (w.length() > 0) {
			out.add(w.toString());
		}
		return out;
	}

	private static Set<String> bigrams(String s) {
		String t = String.join("", tokens(s));
		Set<String> out = new LinkedHashSet<>();
		for (int i = 0; i + 2 <= t.length(); i++) {
			out.add(t.substring(i, i + 2));
		}
		return out;
	}

	private static double dice(Set<String> a, Set<String> b) {
		if (a.isEmpty() || b.isEmpty()) {
			return 0;
		}
		long common = a.stream().filter(b::contains).count();
		return 2.0 * common / (a.size() + b.size());
	}
}
