/*
 * Tests of the combined classifier. Before each test a fresh host is set up and two templates are
 * published, each with one keyword, and their ids are kept. Tests build the classifier with
 * classifier() and find it again by name with classifierId(), then check the form, list and test
 * panel output and the rows written. The batch test calls ClassifierOperateFormal directly and
 * waits for its background tasks to finish before reading them.
 */
package kd.ai.cvp.plugin.classifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.cvp.TestDocs;
import kd.ai.cvp.core.op.ClassifierOperateFormal;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Combined classification through the host: two templates published with the template wizard (one keyword each),
 * a classifier over them (form, list, test panel) and the batch classification of a caller.
 */
class ClassifierJobsTest {

	/**
	 * Host files go under dir/files, while the drawn images and the PDF sit in dir itself.
	 */
	@TempDir
	Path dir;

	/**
	 * Set again before every test by twoPublishedTemplates.
	 */
	private Host host;
	private long invoice;
	private long contract;

	@BeforeEach
	void twoPublishedTemplates() throws IOException {
		host = TestDocs.host(dir.resolve("files"));
		invoice = TestDocs.template(host, dir, "TPL-A", "增值税发票", "购买方", "甲公司");
		contract = TestDocs.template(host, dir, "TPL-B", "运输合同", "承运人", "乙物流");
	}

	@Test
	void classifierFormSavesAndPublishes() {
		String out = host.run(classifier(true));
		assertTrue(out.contains("  number = CLS-"), out);
		assertTrue(out.contains("template_desc=增值税发票模板") && out.contains("template_desc=运输合同模板"), out);
		assertTrue(out.contains("[cvp_cls_info] success: 保存成功。"), out);
		// Sorted by included_template; the invoice template comes first in that order.
		DynamicObjectCollection pushed = QueryServiceHelper.query("cvp_cls_push_template", "classifyid,included_template,keyoword",
				new QFilter[] {new QFilter("classifyid", "=", classifierId())}, "included_template");
		assertEquals(2, pushed.size());
		assertEquals(invoice, pushed.get(0).getLong("included_template"));
		assertEquals("运输合同", pushed.get(1).getString("keyoword"));
	}

	@Test
	void keywordAndTemplateRules() {
		// A keyword containing a space is refused and cleared from row 1. A classifier with only
		// one template is refused on save, so nothing is stored.
		String out = host.run(List.of("open cvp_cls_info", "set name 单据分类", "op newentry", "set included_template " + invoice + " 0",
				"set keyoword \"增值税 发票\" 0", "model", "set keyoword 增值税发票 0", "item tbmain bar_save"));
		assertTrue(out.contains("tip: 模版分类关键字【第1行】输入数据不合规"), out);
		assertTrue(out.contains(" keyoword= template_desc="), out);
		assertTrue(out.contains("tip: 组合识别配置至少两个模版，请重新选择。"), out);
		assertFalse(QueryServiceHelper.exists("cvp_cls_info", new QFilter[] {new QFilter("name", "=", "单据分类")}));

		// a repeated template is filtered out, and the two left are saved
		List<String> repeated = new ArrayList<>(classifier(false));
		// Index 8 is the save, so these three commands add a row 2 that repeats the invoice
		// template just before saving.
		repeated.addAll(8, List.of("op newentry", "set included_template " + invoice + " 2", "set keyoword 发票 2"));
		out = host.run(repeated);
		assertTrue(out.contains("tip: 组合识别器配置存在重复模版:[增值税发票]，已过滤。"), out);
		assertTrue(out.contains("success: 保存成功。"), out);
		assertTrue(out.contains("  template_infos: 2 rows"), out);
	}

	@Test
	void classifierList() {
		host.run(classifier(false));
		long mine = classifierId();
		DynamicObject preset = BusinessDataServiceHelper.newDynamicObject("cvp_cls_info");
		preset.set("name", "预置分类器");
		// billisperset A marks this classifier as preset, which the list then refuses to delete.
		preset.set("billisperset", "A");
		SaveServiceHelper.save(new DynamicObject[] {preset});
		// Complete and then bar_test on this test's own classifier open the test form as a modal,
		// passing the classifier's id and operate_test. The preset's delete is refused, and the
		// own classifier is left selected for the next run.
		String out = host.run(List.of("close", "list cvp_cls_info", "select " + mine, "item toolbarap tblcomplete", "item toolbarap bar_test bar_test",
				"close", "select " + preset.getPkValue(), "item toolbarap tbldel delete", "select " + mine));
		assertTrue(out.contains("showForm cvp_classifier [Modal] page=cvp_classifier-")
				&& out.contains("params={\"bill_classifier_id\":" + mine + ",\"operate_key\":\"operate_test\"}"), out);
		assertTrue(out.contains("tip: 组合识别器-预置识别器不可删除，请重新选择"), out);
		QFilter[] pushedMine = {new QFilter("classifyid", "=", mine)};
		assertEquals(2, QueryServiceHelper.query("cvp_cls_push_template", "id", pushedMine).size());
		// Deleting the own classifier leaves only the preset in the list and removes the own
		// classifier's pushed template rows.
		out = host.run("item toolbarap tbldel delete");
		assertTrue(out.contains("list cvp_cls_info: 1 rows") && out.contains("name=预置分类器"), out);
		assertFalse(QueryServiceHelper.exists("cvp_cls_push_template", pushedMine));
	}

	@Test
	void testPanelClassifiesAndRecognizesEachPage() throws IOException {
		host.run(classifier(true));
		// The panel is opened with the same params that the list's test button passes; init
		// reports the id, fileSizeMax 5 and the status init.
		String out = host.run(List.of("open cvp_classifier bill_classifier_id=" + classifierId() + " operate_key=operate_test", "custom customtda init {}"));
		assertTrue(out.contains("\"init\":{\"billid\":" + classifierId() + ",\"fileSizeMax\":5,\"status\":\"init\""), out);
		String files = "";
		// Each upload prints the stored URL. The loop adds one JSON object per file, putting [
		// before the first object and a comma before each later one; the closing ] is added in the
		// call.
		for (Path f : List.of(TestDocs.image(dir, "a.png", "增值税发票", "购买方 华东公司"), TestDocs.image(dir, "b.png", "运输合同", "承运人 顺达物流"))) {
			files += (files.isEmpty() ? "[" : ",") + "{\"url\":\"" + TestDocs.grab(host.run("upload customtda " + f), "= uploaded \\S+: (\\S+)")
					+ "\",\"fileId\":\"" + f.getFileName() + "\",\"fileName\":\"" + f.getFileName() + "\",\"fileType\":\"png\",\"fileSize\":\"1\"}";
		}
		out = host.run("custom customtda operate_test " + files + "]");
		assertTrue(out.contains("\"status\":\"non_init\""), out);
		// The regex has no DOTALL flag, so . stops at line ends; the area and its template number
		// must therefore appear on one line of output.
		TestDocs.grab(out, "\"recognitionArea\":\\{\"购买方\":\"([^\"]*华东公司)\"}.*\"templateNumber\":\"TPL-A\"");
		TestDocs.grab(out, "\"recognitionArea\":\\{\"承运人\":\"([^\"]*顺达物流)\"}.*\"templateNumber\":\"TPL-B\"");
	}

	@Test
	void batchClassificationEndsWithRecognizedPages() throws Exception {
		host.run(classifier(true));
		// Page 1 is the contract and page 2 the invoice, each with a text layer.
		Path pdf = TestDocs.pdf(dir, "two.pdf", List.of(List.of("运输合同", "承运人 丁物流"), List.of("增值税发票", "购买方 华东公司")));
		String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem("two.pdf", "/cvp/biz/two.pdf", Files.newInputStream(pdf)));
		// The batch is started directly rather than from a form, for bill BILL-1 with the uploaded
		// PDF.
		ClassifierOperateFormal.instance.operate(List.of(new ClsTargetFile(url, "att-1", "two.pdf", "pdf", "1", null)), "BILL-1", classifierId());
		QFilter[] busy = {new QFilter("billstatus", "in", new String[] {"new", "running"})};
		// Also requiring a rec task to exist stops the wait from ending too early, before any task
		// has been created, when there are no busy rows yet.
		TestDocs.await("the classification and its recognitions", () -> QueryServiceHelper.exists("cvp_classifier_rec_task", new QFilter[0])
				&& !QueryServiceHelper.exists("cvp_classifier_task", busy) && !QueryServiceHelper.exists("cvp_classifier_rec_task", busy));
		// A single task is expected, so no filter is given.
		DynamicObject task = QueryServiceHelper.queryOne("cvp_classifier_task", "id,billid,billstatus", null);
		assertEquals("success", task.getString("billstatus"));
		// Sorted by file number, so page 1 (the contract, TPL-B) comes before page 2 (the invoice,
		// TPL-A); each row links to the task through billno.
		DynamicObjectCollection recs = QueryServiceHelper.query("cvp_classifier_rec_task", "billno,filenum,templatenum,billstatus,recdata", null, "filenum");
		assertEquals(2, recs.size());
		assertEquals("TPL-B", recs.get(0).getString("templatenum"));
		assertEquals("TPL-A", recs.get(1).getString("templatenum"));
		for (DynamicObject r : recs) {
			assertEquals(task.getString("id"), r.getString("billno"));
			assertEquals("success", r.getString("billstatus"));
			assertTrue(r.getString("recdata").contains("\"ocrResult\""), r.getString("recdata"));
		}
	}

	/** The classifier form over both templates, one keyword each: saved, and published when asked. */
	private List<String> classifier(boolean publish) {
		// The list is immutable, so tests that insert commands copy it first. Index 9 is
		// bar_complete when publishing, and a model print otherwise.
		return List.of("open cvp_cls_info", "set name 单据分类", "op newentry", "set included_template " + invoice + " 0",
				"set keyoword 增值税发票 0", "op newentry", "set included_template " + contract + " 1", "set keyoword 运输合同 1",
				"item tbmain bar_save", publish ? "item tbmain bar_complete" : "model", "model");
	}

	/**
	 * Found by name; each test creates at most one classifier with this name.
	 */
	private long classifierId() {
		return QueryServiceHelper.queryOne("cvp_cls_info", "id", new QFilter[] {new QFilter("name", "=", "单据分类")}).getLong("id");
	}
}
