/*
 * Runs document comparison through a Host. Each test gets a fresh host whose file store is
 * dir/files, while the source PDFs are written straight into dir. startComparison uploads and
 * validates a base PDF and a compare PDF in whichever comparison form is open, starts the
 * comparison and returns the task id. That id goes to TestDocs.poll, whose output must contain
 * CHANGED. PLAN only saves a plan for bd_currency; BUSINESS also opens the comparison form for
 * currency bill 1.
 */
package kd.ai.cvp.plugin.tda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.cvp.TestDocs;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Document comparison through the host: two PDFs that differ in one line, compared from the plan's test button and
 * from a business bill (stored by the update poller, which looks every 10 s), then listed, shown and deleted in the
 * task history.
 */
class ComparisonJobsTest {

	/**
	 * Expected diff fragment: the two PDFs differ only in the amount line on page 1, which gives
	 * one modify entry and diffSum 1.
	 */
	private static final String CHANGED = "\"details\":[{\"basePageNum\":1,\"baseText\":\"合同金额：人民币壹万元整\",\"comparePageNum\":1,"
			+ "\"compareText\":\"合同金额：人民币贰万元整\",\"diffType\":\"modify\"}],\"summary\":{\"diffSum\":1}";

	/** A plan for the currency bill, then the comparison form opened from currency CNY (id 1). */
	private static final List<String> BUSINESS = List.of("open cvp_tda_plan", "set name 合同比对", "set businessobject bd_currency",
			"op save", "open cvp_tda_info tda_operate_type=tda_create_task businessobject=bd_currency billid=1 tda_bill_number=CNY");
	/**
	 * Takes the first four commands of BUSINESS (open, name, business object, save) and leaves out
	 * opening the comparison form.
	 */
	private static final List<String> PLAN = BUSINESS.subList(0, 4);

	@TempDir
	Path dir;
	Host host;

	@BeforeEach
	void start() {
		host = TestDocs.host(dir.resolve("files"));
	}

	@Test
	void planTestButtonComparesTwoDocuments() throws Exception {
		host.run(PLAN);
		// The plan id is taken from its list row; the pattern DOCDIFF-\d+ accepts whatever numeric
		// suffix the plan number received.
		String plan = TestDocs.grab(host.run("list cvp_tda_plan"), "row id=(\\d+) number=DOCDIFF-\\d+ name=合同比对");
		String out = host.run(List.of("select " + plan, "item toolbarap tdatest tdatest"));
		assertTrue(out.contains("\"viewType\":\"tda_test_task\""), out);
		String task = startComparison();
		// a file of no known comparison type fails its check
		String url = TestDocs.grab(host.run("upload customtda " + dir.resolve("a.pdf")), "uploaded a.pdf: (\\S+)");
		out = host.run("custom customtda validBaseFile {\"url\":\"" + url + "\",\"fileName\":\"a.pdf\",\"type\":\"other\"}");
		assertTrue(out.contains("tip: 文件校验失败，必要参数为空或无效，请联系管理员处理。"), out);
		assertFalse(out.contains("\"validResult\":true"), out);
		out = TestDocs.poll(host, task);
		assertTrue(out.contains(CHANGED), out);
		// In the plan's test view, both image lists point at temporary files. Business runs
		// instead store their images under cvp_tda_task_image.
		assertTrue(out.matches("(?s).*\"baseImageList\":\\[\\{[^]]*tempfile.*\"compareImageList\":\\[\\{[^]]*tempfile.*"), out);
	}

	@Test
	void planSaveChecksTheNameAndOnePlanPerBusinessObject() {
		String out = host.run(List.of("open cvp_tda_plan", "set businessobject bd_currency", "op save"));
		// A save with an empty name is cancelled. The form stays open, so the next commands name
		// it and save the first plan before trying a second one.
		assertTrue(out.contains("tip: 方案名称不能为空,请先填写方案名称\n[cvp_tda_plan] operation save: cancelled"), out);
		out = host.run(List.of("set name 合同比对", "op save", "close", "open cvp_tda_plan", "set name 第二方案", "set businessobject bd_currency", "op save"));
		assertTrue(out.contains("tip: 该业务对象已配置方案,请重新选择\n[cvp_tda_plan] operation save: cancelled"), out);
		// Only the first plan exists after the second save is refused.
		assertEquals(1, QueryServiceHelper.query("cvp_tda_plan", "id", new QFilter[0]).size());
	}

		@Test
	void businessComparisonIsStoredThenListedShownAndDeleted() throws Exception {
		host.run(BUSINESS);
		String task = startComparison();
		// queryOne without a filter is enough here because this test has saved the only history
		// row.
		long id = QueryServiceHelper.queryOne("cvp_tda_task_history", "id", null).getLong("id");
		String out = host.run("custom customtda deleteHistoricalDetailById " + id);
		assertTrue(out.contains("\"message\":\"文档比对任务进行中，不可删除。\",\"success\":false"), out);

		out = TestDocs.poll(host, task);
		assertTrue(out.contains(CHANGED), out);
		// After completion there are two stored image rows, and the base image list points into
		// their images path.
		assertEquals(2, QueryServiceHelper.query("cvp_tda_task_image", "imagepath", null).size());
		assertTrue(out.matches("(?s).*\"baseImageList\":\\[\\{[^]]*cvp_tda_task_image/images/.*"), out);
		out = host.run("custom customtda getHistoricalDataList 1");
		assertTrue(out.contains("\"difNumber\":\"1\"") && out.contains("\"status\":\"success\""), out);

		out = host.run(List.of("list cvp_tda_task_history", "select " + id, "item toolbarap taskhistoryview taskhistoryview", "custom customtda init"));
		assertTrue(out.contains("row id=" + id + " billno=CNY billoriginaldoc=a.pdf billcomparedoc=b.pdf billstatus=success billdifnumber=1"), out);
		assertTrue(out.contains("showForm cvp_tda_info [Modal]") && out.contains("\"tda_operate_type\":\"tda_show_task\""), out);
		assertTrue(out.contains(CHANGED), out);
		// Deletion succeeds once the task has finished; closing the view and refreshing the list
		// then shows zero rows.
		out = host.run(List.of("custom customtda deleteHistoricalDetailById " + id, "close", "op refresh"));
		assertTrue(out.contains("\"message\":\"任务删除成功。\",\"success\":true"), out);
		assertTrue(out.contains("list cvp_tda_task_history: 0 rows"), out);
	}

	/** Uploads and validates the two PDFs in the current comparison form, starts the comparison; returns the task id. */
	private String startComparison() throws IOException {
		Path a = TestDocs.pdf(dir, "a.pdf", List.of(List.of("采购合同", "甲方：金蝶软件有限公司", "合同金额：人民币壹万元整", "付款方式：银行转账")));
		Path b = TestDocs.pdf(dir, "b.pdf", List.of(List.of("采购合同", "甲方：金蝶软件有限公司", "合同金额：人民币贰万元整", "付款方式：银行转账")));
		StringBuilder files = new StringBuilder();
		// Each row gives the file name, the validation command and the type. Base comes first, so
		// the builder is still empty when it is appended. After the closing brace is added at the
		// call, the payload reads {"baseFile":{a.pdf...},"compareFile":{b.pdf...}}.
		for (String[] f : new String[][] {{"a.pdf", "validBaseFile", "base"}, {"b.pdf", "validCompareFile", "compare"}}) {
			String url = TestDocs.grab(host.run("upload customtda " + dir.resolve(f[0])), "uploaded " + f[0] + ": (\\S+)");
			String out = host.run("custom customtda " + f[1] + " {\"url\":\"" + url + "\",\"fileName\":\"" + f[0] + "\",\"type\":\"" + f[2] + "\"}");
			// The tempFileId from a successful validation is required in each file entry of the
			// startComparison payload.
			String temp = TestDocs.grab(out, "\"validResult\":true,\"tempFileId\":\"([^\"]+)\"");
			files.append(files.length() == 0 ? "{\"baseFile\":" : ",\"compareFile\":")
					.append("{\"url\":\"" + url + "\",\"fileName\":\"" + f[0] + "\",\"tempFileId\":\"" + temp + "\"}");
		}
		return TestDocs.grab(host.run("custom customtda startComparison " + files + "}"), "\"startComparison\":\"(\\d+)\"");
	}
}
