package kd.ai.cvp.plugin.tda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.cvp.TestDocs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Document comparison through the host: two PDFs that differ in one line, compared from the plan's test button and
 * from a business bill (stored by the update poller, which looks every 10 s), then the task history.
 */
class ComparisonJobsTest {

	private static final String CHANGED = "\"details\":[{\"basePageNum\":1,\"baseText\":\"合同金额：人民币壹万元整\",\"comparePageNum\":1,"
			+ "\"compareText\":\"合同金额：人民币贰万元整\",\"diffType\":\"modify\"}],\"summary\":{\"diffSum\":1}";

	/** A plan for the currency bill, then the comparison form opened from currency CNY (id 1). */
	private static final List<String> BUSINESS = List.of("open cvp_tda_plan", "set name 合同比对", "set businessobject bd_currency",
			"op save", "open cvp_tda_info tda_operate_type=tda_create_task businessobject=bd_currency billid=1 tda_bill_number=CNY");
	private static final List<String> PLAN = BUSINESS.subList(0, 4);

	@TempDir
	Path dir;
	Host host;

	@BeforeEach
	void start() {
		host = TestDocs.host(dir.resolve("files"));
	}

	@Test
	void planTestButtonComparesTwoDocuments() throws IOException {
		host.run(PLAN);
		String out = host.run("list cvp_tda_plan");
		String plan = grab(out, "row id=(\\d+) number=DOCDIFF-\\d+ name=合同比对");
		out = host.run(List.of("select " + plan, "item toolbarap tdatest tdatest"));
		assertTrue(out.contains("\"viewType\":\"tda_test_task\""), out);
		String task = startComparison();
		out = pollUntilDone(task, 5);
		assertTrue(out.contains(CHANGED), out);
		assertTrue(out.matches("(?s).*\"baseImageList\":\\[\\{[^]]*tempfile.*\"compareImageList\":\\[\\{[^]]*tempfile.*"), out);
	}

	@Test
	void businessComparisonIsStoredWhenTheServerFinishes() throws IOException {
		host.run(BUSINESS);
		String task = startComparison();
		DynamicObject row = QueryServiceHelper.queryOne("cvp_tda_task_history", "id,billstatus", null);
		assertEquals("running", row.getString("billstatus"));
		String out = host.run("custom customtda deleteHistoricalDetailById " + row.getLong("id"));
		assertTrue(out.contains("\"message\":\"文档比对任务进行中，不可删除。\",\"success\":false"), out);

		out = pollUntilDone(task, 13);
		assertTrue(out.contains(CHANGED), out);
		assertEquals(2, QueryServiceHelper.query("cvp_tda_task_image", "imagepath", null).size());
		assertTrue(out.matches("(?s).*\"baseImageList\":\\[\\{[^]]*cvp_tda_task_image/images/.*"), out);
		out = host.run("custom customtda getHistoricalDataList 1");
		assertTrue(out.contains("\"difNumber\":\"1\"") && out.contains("\"status\":\"success\""), out);
	}

	@Test
	void historyListShowsAndDeletesTheFinishedTask() throws IOException {
		host.run(BUSINESS);
		pollUntilDone(startComparison(), 13);
		String out = host.run("list cvp_tda_task_history");
		String id = grab(out, "row id=(\\d+) billno=CNY billoriginaldoc=a.pdf billcomparedoc=b.pdf billstatus=success billdifnumber=1");
		out = host.run(List.of("select " + id, "item toolbarap taskhistoryview taskhistoryview", "custom customtda init"));
		assertTrue(out.contains("showForm cvp_tda_info [Modal]") && out.contains("\"tda_operate_type\":\"tda_show_task\""), out);
		assertTrue(out.contains(CHANGED), out);
		out = host.run(List.of("custom customtda deleteHistoricalDetailById " + id, "close", "op refresh"));
		assertTrue(out.contains("\"message\":\"任务删除成功。\",\"success\":true"), out);
		assertTrue(out.contains("list cvp_tda_task_history: 0 rows"), out);
	}

	/** Uploads and validates the two PDFs in the current comparison form, starts the comparison; returns the task id. */
	private String startComparison() throws IOException {
		Path a = TestDocs.pdf(dir, "a.pdf", List.of(List.of("采购合同", "甲方：金蝶软件有限公司", "合同金额：人民币壹万元整", "付款方式：银行转账")));
		Path b = TestDocs.pdf(dir, "b.pdf", List.of(List.of("采购合同", "甲方：金蝶软件有限公司", "合同金额：人民币贰万元整", "付款方式：银行转账")));
		StringBuilder files = new StringBuilder();
		for (String[] f : new String[][] {{"a.pdf", "validBaseFile", "base"}, {"b.pdf", "validCompareFile", "compare"}}) {
			String url = grab(host.run("upload customtda " + dir.resolve(f[0])), "uploaded " + f[0] + ": (\\S+)");
			String out = host.run("custom customtda " + f[1] + " {\"url\":\"" + url + "\",\"fileName\":\"" + f[0] + "\",\"type\":\"" + f[2] + "\"}");
			String temp = grab(out, "\"validResult\":true,\"tempFileId\":\"([^\"]+)\"");
			files.append(files.length() == 0 ? "{\"baseFile\":" : ",\"compareFile\":")
					.append("{\"url\":\"" + url + "\",\"fileName\":\"" + f[0] + "\",\"tempFileId\":\"" + temp + "\"}");
		}
		return grab(host.run("custom customtda startComparison " + files + "}"), "\"startComparison\":\"(\\d+)\"");
	}

	/** What the polling event shows once the task is no longer running (asked every half second). */
	private String pollUntilDone(String task, int seconds) {
		for (int i = 0; i < seconds * 2; i++) {
			String out = host.run("custom customtda polling {\"taskId\":\"" + task + "\"}");
			if (!out.contains("\"status\":\"running\"")) {
				return out;
			}
			host.run("wait 0.5");
		}
		return fail("still running after " + seconds + " s");
	}

	private static String grab(String out, String regex) {
		Matcher m = Pattern.compile(regex).matcher(out);
		assertTrue(m.find(), regex + " not in:\n" + out);
		return m.group(1);
	}
}
