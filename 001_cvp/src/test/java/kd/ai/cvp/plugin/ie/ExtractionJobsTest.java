/*
 * Drives the information-extraction screens through a Host fed with command strings, then checks
 * the host's text output and the stored rows. Each test builds its own host over a temporary
 * directory. RELATE maps plan 2001 onto bos_user, and BUSINESS opens the extraction form for one
 * user bill. extract supplies the commands that initialise the control, upload a file, validate it
 * and start extraction. The task id is taken from the startExtract output and handed to
 * TestDocs.poll, and the finished results are asserted on the output of that call.
 */
package kd.ai.cvp.plugin.ie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.cvp.TestDocs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The information-extraction jobs through the host: relate config, test extraction from the plan list, business
 * extraction with its history (save, import into the parent, the history list, delete, plans the relate config lacks), and the
 * file-type and size warnings.
 */
class ExtractionJobsTest {

	/** The default plan (ie_mp_A39B74A5) mapped onto the user entity: 合同编号 -> number, 甲方 -> name. */
	private static final List<String> RELATE = List.of("open cvp_ie_relateconfig", "set billno RC-1",
			"set businessobj bos_user", "set businessfield number 0", "set businessfield name 2", "op save", "close");
	/**
	 * Opens the form as if launched from user bill 1 with plan 2001. One test swaps only the plan
	 * by replacing the text "mouldId=2001", so that substring must stay exactly as written.
	 */
	private static final String BUSINESS = "open cvp_ie_info businessobject=bos_user billid=1 billNumber=administrator billName=管理员 mouldId=2001";

	@TempDir
	Path files;

	/**
	 * Builds a two-page PDF in the temporary directory. Page one carries the contract-number and
	 * party lines the plan extracts; page two holds a single line, so page-2 results and images
	 * exist.
	 */
	private Path contract() throws Exception {
		return TestDocs.pdf(files, "contract.pdf", List.of(List.of("合同编号：HT-2024-001", "甲方：北京星辰科技有限公司"),
				List.of("签订日期：2024-05-01")));
	}

	/** Upload, check and start the extraction of the file on the open cvp_ie_info (pages: 2 = all). */
	private static List<String> extract(Path file) {
		// The same file JSON, with its literal ${url} placeholder, is sent to validExtractFile and
		// is nested unchanged as "file" inside the startExtract payload.
		String f = "{\"url\":\"${url}\",\"fileName\":\"" + file.getFileName() + "\"}";
		return List.of("custom customtda init", "upload customtda " + file, "custom customtda validExtractFile " + f,
				"custom customtda startExtract {\"file\":" + f + ",\"pageSelection\":{\"type\":2}}");
	}

	@Test
	void relateConfigSavesTheMappingOncePerBusinessObject() {
		Host host = TestDocs.host(files);
		String out = host.run(RELATE);
		assertTrue(out.contains("[cvp_ie_relateconfig] combo currentmould: [2001=合同信息提取]"), out);
		// The saved mapping is read back from the row for the business object, and relateplannum
		// is expected to be 1 for the one plan mapped.
		DynamicObject saved = QueryServiceHelper.queryOne("cvp_ie_relateconfig", "relateconfig,relateplannum",
				new QFilter[] {new QFilter("businessobj", "=", "bos_user")});
		assertTrue(saved.getString("relateconfig").contains("{\"合同编号\":\"number\"}"), saved.getString("relateconfig"));
		assertEquals(1, saved.getInt("relateplannum"));
		// A second config for bos_user, mapping a different field, is refused on save with the tip
		// checked below.
		out = host.run(List.of("open cvp_ie_relateconfig", "set businessobj bos_user", "set businessfield email 1", "op save"));
		assertTrue(out.contains("tip: 该业务对象【用户】已配置提取关联设置,请重新选择"), out);
	}

	@Test
	void testExtractionFromThePlanListReturnsThePlanFieldsWithPageImages() throws Exception {
		Host host = TestDocs.host(files);
		// The plan list's test operation, with plan 2001 selected, opens the form in ie_test_task
		// view, and the extraction commands then run in that form.
		List<String> cmds = new ArrayList<>(List.of("list cvp_ie_mouldplan", "select 2001", "op testinfoextract"));
		cmds.addAll(extract(contract()));
		String out = host.run(cmds);
		assertTrue(out.contains("\"viewType\":\"ie_test_task\""), out);
		out = TestDocs.poll(host, TestDocs.grab(out, "\"startExtract\":\"(\\d+)\""));
		assertTrue(out.contains("\"合同编号\":[{\"fieldName\":\"合同编号\",\"text\":\"合同编号：HT-2024-001\",\"value\":\"HT-2024-001\""), out);
		assertTrue(out.contains("\"value\":\"北京星辰科技有限公司\""), out);
		// Only the match matters here: the pattern requires an http imagePath on the entry whose
		// pageNum is 2.
		TestDocs.grab(out, "\"imagePath\":\"(http[^\"]+)\",\"imageWidth\":\\d+,\"pageNum\":2}");
	}

	@Test
	void businessExtractionIsStoredImportedListedAndDeletedOnceFinished() throws Exception {
		Host host = TestDocs.host(files);
		host.run(RELATE);
		List<String> cmds = new ArrayList<>(List.of(BUSINESS));
		cmds.addAll(extract(contract()));
		String task = TestDocs.grab(host.run(cmds), "\"startExtract\":\"(\\d+)\"");
		// The history row is looked up by the task id from startExtract. Deleting it before
		// polling is refused because the task is still running.
		long id = QueryServiceHelper.queryOne("cvp_ie_history", "id", new QFilter[] {new QFilter("taskid", "=", task)}).getLong("id");
		String out = host.run("custom customtda ie_delhistory_task " + id);
		assertTrue(out.contains("\"message\":\"文档信息提取任务进行中，不可删除。\""), out);

		out = TestDocs.poll(host, task);
		assertTrue(out.contains("\"value\":\"HT-2024-001\""), out);
		assertTrue(out.contains("/cvp_tda_task_image/images/"), out);
		// updateData changes the extracted contract number to HT-2024-009, and importData sends
		// both fields. The returned textOcr maps them through the relate config onto the bill
		// fields number and name, and the history row is flagged isupdate.
		String update = "\"updateData\":{\"合同编号\":[{\"value\":\"HT-2024-009\"}]}";
		out = host.run(List.of("custom customtda ie_history_task 1",
				"custom customtda importExtractInfo {\"taskId\":\"" + task + "\"," + update
						+ ",\"importData\":[{\"合同编号\":{\"value\":\"HT-2024-009\"}},{\"甲方\":{\"value\":\"北京星辰科技有限公司\"}}]}"));
		assertTrue(out.contains("\"docName\":\"contract.pdf\",\"endDate\":"), out);
		assertTrue(out.contains("\"status\":\"success\"}]"), out);
		assertTrue(out.contains("returnData: {\"data\":{\"textOcr\":{\"number\":\"HT-2024-009\",\"name\":\"北京星辰科技有限公司\"}}"), out);
		assertTrue(QueryServiceHelper.queryOne("cvp_ie_history", "isupdate", new QFilter[] {new QFilter("id", "=", id)})
				.getBoolean("isupdate"));

		// Opening a history row with getdetail shows cvp_ie_info modally in ie_show_task view,
		// with the original file name restored.
		out = host.run(List.of("list cvp_ie_history", "select " + id, "op getdetail", "custom customtda init"));
		assertTrue(out.contains(" billdoc=contract.pdf extractstatus=success extractpages="), out);
		assertTrue(out.contains("showForm cvp_ie_info [Modal]"), out);
		assertTrue(out.contains("\"viewType\":\"ie_show_task\""), out);
		assertTrue(out.contains("\"fileData\":{\"fileName\":\"contract.pdf\""), out);

		// Deletion is issued from a freshly opened business form once the task has finished, and
		// the row no longer exists afterwards.
		out = host.run(List.of(BUSINESS, "custom customtda ie_delhistory_task " + id));
		assertTrue(out.contains("\"message\":\"任务删除成功。\""), out);
		assertFalse(QueryServiceHelper.exists("cvp_ie_history", id));
	}

	@Test
	void historyShowsWhenThePlanIsNotInTheRelateConfigOrLacksAConfiguredField() throws Exception {
		Host host = TestDocs.host(files);
		host.run(RELATE);
		DynamicObject plan = BusinessDataServiceHelper.loadSingle(2001L, "cvp_ie_mouldplan");
		// Builds two mismatches before extracting. A new plan has only the contract-number field
		// and is absent from the relate config. The default plan loses entry 2, a field the config
		// maps. For each plan, extraction must still return the contract number.
		DynamicObject other = BusinessDataServiceHelper.newDynamicObject("cvp_ie_mouldplan");
		other.set("number", "ie_mp_2");
		other.set("name", "合同编号提取");
		DynamicObject field = other.getDynamicObjectCollection("entryentity").addNew();
		field.set("extractfield", "合同编号");
		field.set("extractnum", "合同编号");
		// fieldtype is copied from the default plan's first entry, so the new field uses the same
		// type as the existing contract-number field.
		field.set("fieldtype", plan.getDynamicObjectCollection("entryentity").get(0).get("fieldtype"));
		SaveServiceHelper.save(new DynamicObject[] {other});
		// the default plan no longer extracts 甲方, which the relate config maps
		plan.getDynamicObjectCollection("entryentity").remove(2);
		SaveServiceHelper.save(new DynamicObject[] {plan});
		for (Object mould : List.of(other.getPkValue(), 2001L)) {
			List<String> cmds = new ArrayList<>(List.of(BUSINESS.replace("mouldId=2001", "mouldId=" + mould)));
			cmds.addAll(extract(contract()));
			String out = TestDocs.poll(host, TestDocs.grab(host.run(cmds), "\"startExtract\":\"(\\d+)\""));
			assertTrue(out.contains("\"value\":\"HT-2024-001\""), out);
		}
	}

	@Test
	void anUnsupportedFileTypeOrAnOversizeFileIsRefused() throws Exception {
		// A .txt file fails validExtractFile with a format tip, and startExtract answers
		// validFileError instead of a numeric task id.
		Path text = Files.writeString(files.resolve("contract.txt"), "合同编号：HT-2024-001");
		List<String> cmds = new ArrayList<>(List.of("list cvp_ie_mouldplan", "select 2001", "op testinfoextract"));
		cmds.addAll(extract(text));
		Host host = TestDocs.host(files);
		String out = host.run(cmds);
		assertTrue(out.contains("tip: 信息提取文件格式不是系统支持的格式，请确认后再试。"), out);
		assertTrue(out.contains("\"startExtract\":\"validFileError\""), out);

		Path big = TestDocs.image(files, "big.png", "合同编号：HT-2024-001");
		// 11 << 20 is 11,534,336 zero bytes appended after the PNG data, pushing the file past the
		// size limit whose tip is checked below.
		Files.write(big, new byte[11 << 20], StandardOpenOption.APPEND);
		out = host.run(extract(big));
		assertTrue(out.contains("tip: 信息提取文件超过可支持的最大文件大小，请重新上传。"), out);
	}
}
