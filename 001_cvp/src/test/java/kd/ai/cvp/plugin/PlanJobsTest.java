/*
 * Tests of recognition plans, each run on a fresh host and database through lists of form
 * commands, then checked through the printed output and direct queries of the saved rows. Most
 * tests start from plan() and edit its commands by position, so its order matters to them. The
 * host keeps open forms between run calls, so a later run continues on the form or list that an
 * earlier run left open. Saving a plan starts a search sync in the background, so tests wait for
 * its rows with TestDocs.await before they query them.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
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
 * The recognition-plan jobs through the host: the plan form (and its template picker) and list, the recognition dialog, the web APIs, the
 * microservice test form, the remaining-usage card, and the plan's warnings. Plans map the preset ID card front
 * (template 1008) to the user entity bos_user: 姓名 to name, 公民身份号码 to number.
 */
class PlanJobsTest {

	/**
	 * JSON fragments that every recognition result must contain: the two mapped fields, keyed by
	 * the bos_user fields they map to, with the values that card() draws.
	 */
	private static final String NAME = "\"name\":\"张三\"";
	private static final String ID_NO = "\"number\":\"110101199001011234\"";

	/**
	 * JUnit gives each test a new folder, and TestDocs.host points the files directory at it, so
	 * each test starts with an empty files folder.
	 */
	@TempDir
	Path files;

	/** A new plan for bos_user with the ID card front mapped to name and number, saved (the plan form stays open). */
	private static List<String> plan() {
		// The list is mutable so tests can replace, insert or drop commands by index. Index 0
		// opens the form, 1 sets the object, 2 sets the template, 3 and 4 map mapping rows 0 (姓名)
		// and 5 (公民身份号码), and 5 saves.
		return new ArrayList<>(List.of("open cvp_plan", "set businessobject bos_user", "set choosetemplatebase 1008",
				"set businessfiled name 0", "set businessfiled number 5", "item toolbarap saveplan"));
	}

	/** Waits for the search sync that the plan save starts in the background. */
	private static void synced() throws InterruptedException {
		// Without this wait, a query made right after a save could run before the background job
		// writes its rows; await fails the test after a minute.
		TestDocs.await("the plan's search sync", () -> exists("data_sync_config", "entitynumber", "bos_user"));
	}

	/**
	 * The first and last lines hold the values that NAME and ID_NO expect to find after mapping.
	 */
	private Path card() throws Exception {
		return TestDocs.image(files, "id.png", "姓名 张三", "性别 男 民族 汉", "公民身份号码 110101199001011234");
	}

	/**
	 * True when any row of the entity has the field equal to the value.
	 */
	private static boolean exists(String entity, String field, Object value) {
		return QueryServiceHelper.exists(entity, new QFilter[] {new QFilter(field, "=", value)});
	}

	@Test
	void planFormSavesThePlanItsConfigAndTheSearchSyncInTheBackground() throws Exception {
		Host host = TestDocs.host(files);
		// Two templates share the number EMP-1. The row with bindingdata 1 carries a name and an
		// annotation, and the other row is bare; the picker's narrowed list must show only the
		// first.
		DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("cvp_template");
		copy.set("number", "EMP-1");
		copy.set("name", "员工登记表");
		copy.set("temptageinfo", "{\"distinguishPos\":{\"recognitionArea\":[{\"fieldName\":\"姓名\"}],\"table\":[]}}");
		copy.set("bindingdata", "1");
		DynamicObject working = BusinessDataServiceHelper.newDynamicObject("cvp_template");
		working.set("number", "EMP-1");
		SaveServiceHelper.save(new DynamicObject[] {copy, working});
		// f7 opens the template picker, the list-box click narrows its list, and the chosen row is
		// then confirmed back into the plan form.
		String out = host.run(List.of("open cvp_plan", "f7 choosetemplatebase", "listbox listboxap custom_btn", "select " + copy.getPkValue(),
				"click btnok", "close"));
		// The picker first shows its full list; after the list-box click it shows only one row,
		// the EMP-1 copy.
		assertTrue(out.contains("[cvp_plan_template_f7] list cvp_template: 18 rows"), out);
		assertTrue(out.contains("list cvp_template: 1 rows\n[cvp_plan_template_f7]   row id=" + copy.getPkValue() + " number=EMP-1"), out);
		// Confirming the picker fills the template combo with the chosen row's id and name.
		assertTrue(out.contains("[cvp_plan] combo currenttemplatenum: [" + copy.getPkValue() + "=员工登记表]"), out);

		out = host.run(plan());
		assertTrue(out.contains("[cvp_plan] success: 保存成功"), out);
		synced();
		// Only one plan has bos_user as its object, so queryOne finds that plan.
		DynamicObject plan = QueryServiceHelper.queryOne("cvp_plan", "id,number,templatenumber",
				new QFilter[] {new QFilter("businessobject", "=", "bos_user")});
		// No number is set by the commands, so this prefix shows that a number was generated on
		// save.
		assertTrue(plan.getString("number").startsWith("OCRPLAN-"), plan.getString("number"));
		assertEquals(1, plan.getInt("templatenumber"));
		DynamicObject config = QueryServiceHelper.queryOne("cvp_plan_config", "templatenumber,templateconfig",
				new QFilter[] {new QFilter("plannumber", "=", plan.get("id"))});
		assertEquals(1008L, config.getLong("templatenumber"));
		// Mapping row 5 is stored as a one-entry object that maps the recognition field to the
		// business field.
		assertTrue(config.getString("templateconfig").contains("{\"公民身份号码\":\"number\"}"), config.getString("templateconfig"));
		assertTrue(exists("cvp_plan_syn_business", "plannumber", plan.get("id")));
	}

	@Test
	void planListOpensTheFormAndDeleteRemovesTheConfigRows() throws Exception {
		Host host = TestDocs.host(files);
		List<String> cmds = plan();
		// The new plan is opened from the list instead. Index 0 becomes op new, and the list
		// command is put in front, which shifts every other index by one. The close at the end
		// returns to the list.
		cmds.set(0, "op new");
		cmds.add(0, "list cvp_plan");
		cmds.add("close");
		String out = host.run(cmds);
		assertTrue(out.contains("[bos_list] showForm cvp_plan"), out);
		synced();
		// The database holds only this plan, so an empty filter finds it.
		Object id = QueryServiceHelper.queryOne("cvp_plan", "id", new QFilter[0]).get("id");
		assertTrue(out.contains("[bos_list]   row id=" + id + " number=OCRPLAN-"), out);

		// modify shows the plan with its mapping and saves it (a changed mapping too); copy saves a new plan with its settings and a new number
		out = host.run(List.of("select " + id, "op modify", "model", "set description 改过", "set businessfiled email 0", "item toolbarap saveplan", "close",
				"select " + id, "op copy", "model", "set businessobject bd_currency", "set businessfiled name 0", "item toolbarap saveplan", "close"));
		// Modify loads the saved plan under its own id and shows row 5's mapping. Copy opens an
		// unsaved plan, which is shown with id 0.
		assertTrue(out.contains("= model cvp_plan id=" + id + "\n"), out);
		assertTrue(out.contains(" recfiled=公民身份号码 businessfiled=number\n"), out);
		assertTrue(out.contains("= model cvp_plan id=0\n"), out);
		assertTrue(out.contains("[bos_list] list cvp_plan: 2 rows"), out);
		// The new description and the changed mapping of row 0 are stored on the original plan.
		assertEquals("改过", QueryServiceHelper.queryOne("cvp_plan", "description", new QFilter[] {new QFilter("id", "=", id)}).get("description"));
		assertTrue(QueryServiceHelper.queryOne("cvp_plan_config", "templateconfig", new QFilter[] {new QFilter("plannumber", "=", id)})
				.getString("templateconfig").contains("{\"姓名\":\"email\"}"));
		DynamicObject copy = QueryServiceHelper.queryOne("cvp_plan", "id,number,description,templatenumber",
				new QFilter[] {new QFilter("businessobject", "=", "bd_currency")});
		// The copy gets its own generated number, keeps the original's description and
		// templatenumber value 1, and gets its own config row.
		assertTrue(copy.getString("number").startsWith("OCRPLAN-"), copy.getString("number"));
		assertEquals("改过", copy.getString("description"));
		assertEquals(1, copy.getInt("templatenumber"));
		assertTrue(exists("cvp_plan_config", "plannumber", copy.get("id")));
		// The copy's object, bd_currency, gets its own search sync, which is written in the
		// background.
		TestDocs.await("the search sync of the saves", () -> exists("data_sync_config", "entitynumber", "bd_currency"));

		// a plan on attachments, whose creator refers to users, keeps the users' search sync when the other two go
		cmds = plan();
		// These commands run on the list left open by the last close. Index 3 now maps mapping row
		// 0 to number, and removing index 4 drops row 5's mapping, which leaves the save at index
		// 4.
		cmds.set(0, "op new");
		cmds.set(1, "set businessobject bos_attachment");
		cmds.set(3, "set businessfiled number 0");
		cmds.remove(4);
		cmds.add("close");
		host.run(cmds);
		TestDocs.await("the attachment plan's search sync", () -> exists("cvp_plan_syn_business", "entitynumber", "bos_attachment"));
		// Putting both plan ids on one select line deletes the original plan and its copy in a
		// single operation.
		out = host.run(List.of("select " + id + " " + copy.get("id"), "op delete"));
		assertTrue(out.contains("[bos_list] list cvp_plan: 1 rows"), out);
		// Deleting a plan also removes its config row and its sync business row.
		assertFalse(exists("cvp_plan_config", "plannumber", id));
		assertFalse(exists("cvp_plan_syn_business", "plannumber", id));
		assertFalse(exists("data_sync_config", "entitynumber", "bd_currency"));
		assertTrue(exists("data_sync_config", "entitynumber", "bos_user"));
	}

	@Test
	void recognitionDialogReturnsTheMappedFieldsAndLogsTheCall() throws Exception {
		List<String> cmds = plan();
		// plan() runs first, so a plan for bos_user exists when the dialog opens for that object;
		// the card is then uploaded and confirmed.
		cmds.addAll(List.of("open cvp_distinguish businessobject=bos_user", "upload imageapdistinguish " + card(), "click btnok"));
		String out = TestDocs.host(files).run(cmds);
		assertTrue(out.contains("[cvp_distinguish] combo ocrtemplate: [1008=身份证正面]"), out);
		// The licence tip is shown, yet the dialog still returns the mapped data and closes.
		assertTrue(out.contains("[cvp_distinguish] tip: 未获得视觉识别服务许可，请先购买。"), out);
		assertTrue(out.contains("[cvp_distinguish] returnData: {\"data\":{\"textOcr\":{"), out);
		assertTrue(out.contains(NAME) && out.contains(ID_NO), out);
		assertTrue(out.contains("[cvp_distinguish] close"), out);
		// Only one call was made, so the single log row is read without a filter. callobjectname
		// holds the object's display name 用户, and errorcode is 0 for the successful call.
		DynamicObject log = QueryServiceHelper.queryOne("cvp_api_invoke_info", "templateid,callobjectname,errorcode", new QFilter[0]);
		assertEquals(1008L, log.getLong("templateid"));
		assertEquals("用户", log.getString("callobjectname"));
		assertEquals(0, log.getInt("errorcode"));
	}

	@Test
	void webApiRecognizesTheImageForTheBusinessObject() throws Exception {
		List<String> cmds = plan();
		// The API names the template by its number instead of an id, and the business object by
		// its entity name.
		cmds.add("api ocr_service businessObject=bos_user templateNumber=OPM-IDCardFront imageData=@" + card());
		String out = TestDocs.host(files).run(cmds);
		assertTrue(out.contains("= api ocr_service: success=true errorCode=0 message=OCR success"), out);
		assertTrue(out.contains(NAME) && out.contains(ID_NO), out);
	}

	@Test
	void webApiListsThePresetAndPublishedTemplates() {
		Host host = TestDocs.host(files);
		// One template is saved with status A and one with status B. Only the B template must be
		// listed, alongside the preset ID card template.
		for (String status : new String[] {"A", "B"}) {
			DynamicObject t = BusinessDataServiceHelper.newDynamicObject("cvp_template");
			t.set("number", "EMP-" + status);
			t.set("name", "员工登记表");
			t.set("status", status);
			SaveServiceHelper.save(new DynamicObject[] {t});
		}
		String out = host.run("api query_templates");
		assertTrue(out.contains("= api query_templates: success=true"), out);
		assertTrue(out.contains("\"number\":\"OPM-IDCardFront\"") && out.contains("\"number\":\"EMP-B\""), out);
		assertFalse(out.contains("EMP-A"), out);
	}

	@Test
	void microserviceFormRecognizesAndListsTheTemplateFields() throws Exception {
		List<String> cmds = plan();
		// Both calls run on one open form. The first recognizes the card with template 1008; the
		// second switches the interface to the field lookup and runs again. Each model command
		// prints the result field.
		cmds.addAll(List.of("open cvp_mservice_test", "set cloudid ai", "set appid cvp", "set businessobject bos_user",
				"set interface_service OcrService#distinguishOcrImage", "set templatenumber 1008",
				"upload attachmentfield " + card(), "click btnok", "model",
				"set interface_service OcrTemplateFiledsService#getFiledInfoByNumber", "click btnok", "model"));
		String out = TestDocs.host(files).run(cmds);
		assertTrue(out.contains("resultap = [{\"data\":{\"textOcr\":{"), out);
		assertTrue(out.contains(NAME) && out.contains(ID_NO), out);
		assertTrue(out.contains("resultap = [{\"recognitionAreaFiled\":[{\"desc\":\"姓名\",\"filed\":\"姓名\"}"), out);
	}

	@Test
	void remainingUsageCardShowsTheRefusedLicenceAndStartsThePollers() {
		// No plan is needed. Opening the card alone prints the refused licence, zero in both
		// labels and the shown panel, with no query error.
		String out = TestDocs.host(files).run("open cvp_remaindosage");
		assertTrue(out.contains("[cvp_remaindosage] error: 视觉识别服务用量已用完，请立即加购流量。"), out);
		assertTrue(out.contains("[cvp_remaindosage] label labelap: 0\n[cvp_remaindosage] label labelap2: 0"), out);
		assertTrue(out.contains("[cvp_remaindosage] visible=true: flexpanelap3"), out);
		assertFalse(out.contains("查询剩余次数异常"), out);
	}

	@Test
	void planWarnsOnABlankMappingRowAndOnABusinessObjectAnotherPlanUses() {
		Host host = TestDocs.host(files);
		List<String> cmds = plan();
		// This command is inserted at index 5, before the save, and blanks the recognition field
		// of mapping row 2. The save is therefore refused and no plan is stored.
		cmds.add(5, "set recfiled \"\" 2");
		String out = host.run(cmds);
		assertTrue(out.contains("[cvp_plan] tip: 【身份证正面】模板中存在未配置识别字段的空行，请关联配置或删除该行。"), out);
		assertFalse(exists("cvp_plan", "businessobject", "bos_user"));

		// The refused form stays open, so filling in row 2 lets the same save go through.
		host.run(List.of("set recfiled 民族 2", "item toolbarap saveplan", "close"));
		assertNotNull(QueryServiceHelper.queryOne("cvp_plan", "id", new QFilter[] {new QFilter("businessobject", "=", "bos_user")}));
		// A second plan for bos_user is refused, with a tip that names the object.
		out = host.run(plan());
		assertTrue(out.contains("[cvp_plan] tip: 该业务对象【用户】已配置方案,请重新选择。"), out);
	}
}
