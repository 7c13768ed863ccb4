/*
 * Checks the app's data access against the ORM schema on a private in-memory H2 database. A
 * history row saved through the ORM must be changed by TdaUtils' raw SQL update. Classifier
 * entries that reference templates must save, load in order and answer nested QFilter conditions
 * on referenced fields. The database is prepared once for the class, so both tests share its rows.
 */
package kd.ai.cvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.LocalDb;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Issue 5: the app's data paths over the app schema (raw SQL on the ORM's table, entries, references, QFilter). */
class DataPathTest {

	/**
	 * The properties must be set before LocalDb.reset so that it opens this named in-memory
	 * database with a fresh temp file directory. DB_CLOSE_DELAY=-1 keeps H2's in-memory data alive
	 * after connections close.
	 */
	@BeforeAll
	static void cleanDatabase() throws Exception {
		System.setProperty("cvp.db.url", "jdbc:h2:mem:datapathtest;DB_CLOSE_DELAY=-1");
		System.setProperty("cvp.files.dir", Files.createTempDirectory("cvp-files").toString());
		LocalDb.reset();
	}

	@Test
	void historyRowSavedByOrmIsChangedByTheAppsRawUpdate() {
		DynamicObject history = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_history");
		history.set("taskid", "task-1");
		history.set("billstatus", "running");
		history.set("businessobj", "bos_user");
		SaveServiceHelper.save(new DynamicObject[] {history});

		// The finished result for the running row: status success, a fixed end date, and a summary
		// whose diffSum of 3 must land in billdifnumber. The stored result must be readable after
		// decodeString.
		TdaBatchTaskInfoResult.BatchTaskInfoVO done = new TdaBatchTaskInfoResult.BatchTaskInfoVO();
		Date end = new Date(1700000000000L);
		done.setTaskId("task-1");
		done.setStatus("success");
		done.setEndDate(end);
		done.setSummary("{\"diffSum\":3}");
		done.setDetails("[]");
		// update t_cvp_tda_comparison_task set fbillstatus=?,fbillenddate=?,fdifnumber=?,fbilltdaresult=? where ftaskid=? and fbillstatus=?
		TdaUtils.execNotRunningTask(done);

		// Filtering also on businessobj.id checks the reference saved as bos_user; the returned id
		// must equal the one the ORM assigned on save.
		DynamicObject row = QueryServiceHelper.queryOne("cvp_tda_task_history", "id,billstatus,billenddate,billdifnumber,billtdaresult",
				new QFilter[] {new QFilter("taskid", "=", "task-1").and("businessobj.id", "=", "bos_user")});
		assertEquals(history.getPkValue(), row.get("id"));
		assertEquals("success", row.getString("billstatus"));
		assertEquals(end, row.getDate("billenddate"));
		assertEquals(3, row.getInt("billdifnumber"));
		assertTrue(CommonUtil.decodeString(row.getString("billtdaresult")).contains("\"diffSum\":3"));
	}

	/**
	 * Saves a template whose number and name are the same text and returns the saved object, so
	 * classifier entries can reference it.
	 */
	private static DynamicObject template(String number) {
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("cvp_template");
		t.set("number", number);
		t.set("name", number);
		return SaveServiceHelper.save(new DynamicObject[] {t})[0];
	}

	/**
	 * Adds one entry per template in argument order, with keyword "kw-" plus the template number,
	 * and returns the new primary key.
	 */
	private static Object classifier(String number, String status, DynamicObject... templates) {
		DynamicObject cls = BusinessDataServiceHelper.newDynamicObject("cvp_cls_info");
		cls.set("number", number);
		cls.set("status", status);
		for (DynamicObject t : templates) {
			DynamicObject row = cls.getDynamicObjectCollection("template_infos").addNew();
			row.set("included_template", t);
			row.set("keyoword", "kw-" + t.getString("number"));
		}
		return SaveServiceHelper.save(new DynamicObject[] {cls})[0].getPkValue();
	}

	/**
	 * Rows are ordered by number, which fixes the order of the expected lists.
	 */
	private static List<String> numbers(QFilter filter) {
		return QueryServiceHelper.query("cvp_cls_info", "number", new QFilter[] {filter}, "number").stream()
				.map(r -> r.getString("number")).collect(Collectors.toList());
	}

	/**
	 * Worked cases for the first filter, A and (tplA-or-none or cls3): cls1 is A with tplA and
	 * matches; cls2 is A with only tplB; cls3 is B and fails the and, giving [cls1]. For the
	 * second filter, (cls2 and B) or tplA: cls2 is A, so the and fails for every row; cls1 and
	 * cls3 include tplA, giving [cls1, cls3].
	 */
	@Test
	void classifierEntriesReferenceTemplatesOnSaveLoadAndFilter() {
		DynamicObject tplA = template("tplA");
		DynamicObject tplB = template("tplB");
		Object cls1 = classifier("cls1", "A", tplA, tplB);
		classifier("cls2", "A", tplB);
		classifier("cls3", "B", tplA);

		// as ClassifierOperateProxy.getClsInfos reads it
		DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(cls1, "cvp_cls_info").getDynamicObjectCollection("template_infos");
		assertEquals(List.of("tplA", "tplB"), rows.stream().map(r -> r.getDynamicObject("included_template").getString("number"))
				.collect(Collectors.toList()));
		assertEquals("kw-tplA", rows.get(0).getString("keyoword"));

		// a.and(b.or(c)) as OcrControlUtils nests it; "in" on a reference inside an entry
		assertEquals(List.of("cls1"), numbers(new QFilter("status", "=", "A").and(
				new QFilter("template_infos.included_template.number", "in", new String[] {"tplA", "none"}).or(new QFilter("number", "=", "cls3")))));
		// a.and(b).or(c) reads left to right: (a and b) or c, as OcrQueryTemplateWebApiPlugin combines them
		assertEquals(List.of("cls1", "cls3"), numbers(new QFilter("number", "=", "cls2").and("status", "=", "B")
				.or(new QFilter("template_infos.included_template.number", "=", "tplA"))));
	}
}
