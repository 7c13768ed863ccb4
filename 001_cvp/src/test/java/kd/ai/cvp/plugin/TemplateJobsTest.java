/*
 * Tests of the custom template list and wizard, each run on a fresh host and database through
 * command lists, then checked through printed output and direct queries. One template number can
 * have two rows. template() picks the row with bindingdata 0, whose bindingid names the other row,
 * and byId() reads either row by its id. Publishing, modifying, disabling and deleting are checked
 * on both rows. ANCHOR and BOXES are the JSON fed to the wizard's custom controls, placed to fit
 * the images that TestDocs.image draws.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.cvp.TestDocs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The custom-template jobs through the host: the list, the wizard (reference fields, annotation, test, publish),
 * export and import, the preset test and sample view, and the template's warnings.
 */
class TemplateJobsTest {

	/** The anchor and the two annotated boxes (template-image pixels) on an image made by TestDocs.image. */
	private static final String ANCHOR = "{\"anchor\":[{\"text\":\"采购订单\",\"x\":40,\"y\":38,\"width\":120,\"height\":40}],\"referenceData\":{\"r1\":\"采购订单\"}}";
	private static final String BOXES = "{\"distinguishPos\":{\"recognitionArea\":[{\"fieldName\":\"客户\",\"x\":100,\"y\":105,\"width\":500,\"height\":65},"
			+ "{\"fieldName\":\"金额\",\"x\":100,\"y\":185,\"width\":500,\"height\":65}],\"table\":[]},\"distinguishData\":{\"d\":1}}";

	/**
	 * A new folder for each test, holding the host's files and the drawn images.
	 */
	@TempDir
	Path files;

	/** From the list: a new template with its image and basic info saved (the current form stays open). */
	private List<String> basicInfo(Path image, String number, String name) {
		// The list is mutable so tests can edit it by index: 0 list, 1 op new, 2 upload, 3 number,
		// 4 name, 5 save.
		return new ArrayList<>(List.of("list cvp_template", "op new", "upload imageap " + image, "set number " + number,
				"set name " + name, "click btnsave"));
	}

	/**
	 * Returns null when no row matches, which lets tests check that a template was removed or
	 * kept.
	 */
	private static DynamicObject template(String number) {
		DynamicObjectCollection rows = QueryServiceHelper.query("cvp_template", "id,bindingid,status,algoid,templateimg,temprenfenceinfo",
				new QFilter[] {new QFilter("number", "=", number).and("bindingdata", "=", "0")});
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Reads either row of a template by id, including the row that bindingid names; returns null
	 * once the row is deleted.
	 */
	private static DynamicObject byId(Object id) {
		return QueryServiceHelper.queryOne("cvp_template", "id,status,algoid", new QFilter[] {new QFilter("id", "=", id)});
	}

	@Test
	void wizardAnnotatesTestsOnAnotherImageAndPublishes() throws Exception {
		Host host = TestDocs.host(files);
		Path a = TestDocs.image(files, "a.png", "采购订单", "客户 张三丰", "金额 1234");
		Path b = TestDocs.image(files, "b.png", "采购订单", "客户 李四光", "金额 5678");
		// An image of the keyword line alone, sent Base64-encoded as the picture for reference
		// field r1; the output then shows r1 read as 采购订单.
		String crop = Base64.getEncoder().encodeToString(Files.readAllBytes(TestDocs.image(files, "crop.png", "采购订单")));
		List<String> cmds = basicInfo(a, "T001", "订单模板");
		// The wizard is walked in turn: the reference field is read and the anchor saved, the
		// annotation is saved, then the test tab opens and image b is uploaded there.
		cmds.addAll(List.of("click btnnext",
				"custom customrenfence updateFieldByBase64 {\"netWorkCount\":1,\"ID\":\"r1\",\"requestData\":\"data:image/png;base64," + crop + "\"}",
				"custom customrenfence saveStep2HelperStatus 0", "custom customrenfence saveReferenceData " + ANCHOR, "click btnnext",
				"custom customrenfence bnextReference " + ANCHOR, "custom customdistinguish saveDistinguishData " + BOXES, "click btnnext",
				"custom customdistinguish bnextDistinguish " + BOXES, "upload testimageap " + b));
		String out = host.run(cmds);
		assertTrue(out.contains("\"updateFieldByBase64\":{\"ID\":\"r1\",\"data\":\"采购订单\""), out);
		assertTrue(out.contains("\"step2HelperStatus\":\"0\""), out);
		assertTrue(out.contains("tab guidecontent -> templatetest"), out);
		// The boxes were drawn on image a, but image b has the same layout, so reading them yields
		// b's values.
		assertTrue(out.contains("\"recognitionArea\":{\"客户\":\"李四光\",\"金额\":\"5678\"}"), out);

		// Next followed by complete publishes the template: both rows turn B and share one
		// non-empty algoid.
		host.run(List.of("click btnnext", "click btncomplete"));
		DynamicObject t = template("T001");
		assertEquals("B", t.getString("status"));
		assertFalse(t.getString("algoid").isEmpty());
		DynamicObject bound = byId(t.get("bindingid"));
		assertEquals("B", bound.getString("status"));
		assertEquals(t.getString("algoid"), bound.getString("algoid"));

		// modify from the list edits this template: a published one becomes "modified, to publish" (D), with its copy
		out = host.run(List.of("close", "list cvp_template", "select " + t.get("id"), "op modify", "set description 改过", "click btnsave"));
		assertTrue(out.contains("[bos_list] list cvp_template: 20 rows"), out);
		assertTrue(out.contains("success: 模板基础信息，修改成功！"), out);
		// Number T001 still has two rows: the working row and its bound row.
		assertEquals(2, QueryServiceHelper.query("cvp_template", "id", new QFilter[] {new QFilter("number", "=", "T001")}).size());
		assertEquals("D", byId(t.get("id")).getString("status"));
		assertEquals("D", byId(t.get("bindingid")).getString("status"));
	}

	@Test
	void listOpensTheWizardDisablesEnablesAndDeletes() throws Exception {
		Host host = TestDocs.host(files);
		// Only the basic info is saved, then the form is closed so that later commands act on the
		// list.
		List<String> cmds = basicInfo(TestDocs.image(files, "a.png", "采购订单", "客户 张三丰"), "T001", "订单模板");
		cmds.add("close");
		host.run(cmds);
		DynamicObject t = template("T001");
		Object id = t.get("id");
		String img = t.getString("templateimg");
		// Copy and modify both open the form with the source id in the call's params; copy also
		// adds a suffix to the name.
		String out = host.run(List.of("select " + id, "op copy", "model", "close", "select " + id, "op modify", "close"));
		assertTrue(out.contains("callback=listoperation params={\"iscopy\":true,\"billId\":" + id + "}"), out);
		assertTrue(out.contains("  name = 订单模板(副本)\n"), out);
		assertTrue(out.contains("params={\"ismodify\":true,\"billId\":" + id + "}"), out);

		// Disable is checked on the bound row, which turns C; enable is checked on the working
		// row, which turns A.
		host.run(List.of("select " + id, "item toolbarap tbldisable"));
		assertEquals("C", byId(t.get("bindingid")).getString("status"));
		host.run(List.of("select " + id, "item toolbarap btnenable"));
		assertEquals("A", byId(id).getString("status"));

		// Deleting the template removes both of its rows and the stored template image.
		out = host.run(List.of("select " + id, "item toolbarap tbldel"));
		assertTrue(out.contains("success: 操作成功"), out);
		assertNull(byId(id));
		assertNull(byId(t.get("bindingid")));
		assertFalse(FileServiceFactory.getImageFileService().exists(img));
	}

	@Test
	void exportedTemplatesComeBackByImportAndBadRowsFail() throws Exception {
		Host host = TestDocs.host(files);
		// Both templates are published through the wizard, so each exported row carries both
		// images and a reference.
		long id = TestDocs.template(host, files, "T001", "采购订单", "客户", "张三丰");
		long other = TestDocs.template(host, files, "T002", "增值税发票", "购买方", "甲公司");
		String reference = template("T001").getString("temprenfenceinfo");

		String out = host.run(List.of("list cvp_template", "select " + id + " " + other, "item toolbarap exportdata"));
		// The export prints its file path and row count, and grab pulls out the path.
		Path xlsx = Path.of(TestDocs.grab(out, "\\[bos_list] export (\\S+\\.xlsx): 2 rows\n"));
		try (InputStream in = Files.newInputStream(xlsx); XSSFWorkbook wb = new XSSFWorkbook(in)) {
			// each row: the template image and the reference image, each in its own column
			assertEquals(4, wb.getAllPictures().size());
			XSSFSheet sheet = wb.getSheetAt(0);
			List<String> keys = new ArrayList<>();
			// Row 2 holds the field keys, so cells are found by key rather than by a fixed column.
			// Rows 4 and 5 hold the two templates, and the one named 增值税发票 is picked by its name
			// cell.
			sheet.getRow(2).forEach(c -> keys.add(c.getStringCellValue()));
			XSSFRow first = sheet.getRow(4), second = sheet.getRow(5);
			XSSFRow otherRow = "增值税发票".equals(first.getCell(keys.indexOf("name")).getStringCellValue()) ? first : second;
			XSSFRow row = otherRow == first ? second : first;
			// The reference is exported as the Base64 of its UTF-8 JSON.
			assertEquals(Base64.getEncoder().encodeToString(reference.getBytes("UTF-8")), row.getCell(keys.indexOf("temprenfenceinfo")).getStringCellValue());
			// the other template's row loses its annotation and repeats the first row's number: it must fail on import,
			// and the first row (rows come in id order) is saved with its images
			otherRow.getCell(keys.indexOf("temptageinfo")).setCellValue("");
			otherRow.getCell(keys.indexOf("number")).setCellValue(row.getCell(keys.indexOf("number")).getStringCellValue());
			try (OutputStream o = Files.newOutputStream(xlsx)) {
				wb.write(o);
			}
		}

		// T001 is deleted before the import, so its row can come back as a new template.
		host.run(List.of("select " + id, "item toolbarap tbldel"));
		out = host.run(List.of("item toolbarap importdata", "upload attachmentpanel " + xlsx, "click btnok"));
		assertTrue(out.contains("saved 1, failed 1"), out);
		assertTrue(out.contains("必须包含模板编码、模板名称、模板识别标注信息、模板参照信息、模板原图。"), out);
		assertTrue(out.contains("已存在相同的编码为T001的数据"), out);
		DynamicObject back = QueryServiceHelper.queryOne("cvp_template", "number,templateimg,temprenfenceinfo",
				new QFilter[] {new QFilter("name", "=", "采购订单").and("bindingdata", "=", "0")});
		// The imported template gets a generated number with the import prefix, and its reference
		// and image are restored.
		assertTrue(back.getString("number").startsWith("OCRTEMPLATE-import-"), back.getString("number"));
		assertEquals(reference, back.getString("temprenfenceinfo"));
		assertTrue(FileServiceFactory.getImageFileService().exists(back.getString("templateimg")));
	}

	@Test
	void aNewImageClearsTheReferenceAndTheNextStepShowsIt() throws Exception {
		Host host = TestDocs.host(files);
		List<String> cmds = basicInfo(TestDocs.image(files, "a.png", "采购订单", "客户 张三丰"), "T001", "订单模板");
		// After the anchor is saved, going back and uploading another image asks for confirmation.
		// Answering yes replaces the image, and next then opens the reference step again.
		cmds.addAll(List.of("click btnnext", "custom customrenfence saveReferenceData " + ANCHOR, "click btnprev",
				"upload imageap " + TestDocs.image(files, "b.png", "采购订单", "客户 李四光"), "confirm yes", "click btnnext"));
		String out = host.run(cmds);
		assertTrue(out.contains("confirm [YesNo] updateImageCallBack"), out);
		// Only the output from the last next onward is kept, so these checks cover just the
		// reference step shown after the new image.
		out = out.substring(out.lastIndexOf("> click btnnext"));
		assertFalse(out.contains("error message"), out);
		assertTrue(out.contains("[cvp_template] custom customrenfence: {\"step3HelperStatus\":\"1\",\"init\":{\"image\":{\"base64\":\"data:image/png;base64,"), out);
		DynamicObject t = template("T001");
		// The stored image is now b.png, and the saved reference has been emptied.
		assertTrue(t.getString("templateimg").endsWith("/b.png") && t.getString("temprenfenceinfo").isEmpty(), t.toString());
	}

	@Test
	void presetTestReadsAnIdCardAndTheViewShowsTheSample() throws Exception {
		Host host = TestDocs.host(files);
		Path card = TestDocs.image(files, "id.png", "姓名 王小明", "性别 男 民族 汉", "公民身份号码 110101199003071234");
		// The preset ID card template is looked up by its number, and its id opens both the test
		// form and the view form.
		Object pk = QueryServiceHelper.queryOne("cvp_template", "id", new QFilter[] {new QFilter("number", "=", "OPM-IDCardFront")}).get("id");
		String out = host.run(List.of("open cvp_perset_template_test pkId=" + pk, "upload testimageap " + card,
				"open cvp_perset_template_view pkId=" + pk));
		assertTrue(out.contains("\"姓名\":\"王小明\""), out);
		assertTrue(out.contains("\"公民身份号码\":\"110101199003071234\""), out);
		assertTrue(out.contains("[cvp_perset_template_view] image imageapview: data:image/png;base64,iVBOR"), out);
	}

	@Test
	void warnsOnSaveWithoutNameAndRefusesToDeleteATemplateAPlanUses() throws Exception {
		Host host = TestDocs.host(files);
		List<String> cmds = basicInfo(TestDocs.image(files, "a.png", "采购订单"), "T001", "订单模板");
		// Index 4 held the name. Swapping it for a description means the save runs without a name,
		// which is refused with a tip.
		cmds.set(4, "set description 无名");
		String out = host.run(cmds);
		assertTrue(out.contains("tip: 模板名称不能为空,请先填写模板名称"), out);

		// The form stays open, so setting the name and saving again stores the template.
		host.run(List.of("set name 订单模板", "click btnsave", "close"));
		DynamicObject t = template("T001");
		// A plan config row whose templatenumber is the template's bound row makes the template
		// count as used by a plan. The delete is then refused and the template stays.
		DynamicObject use = new DynamicObject(EntityMetadataCache.getDataEntityType("cvp_plan_config"));
		use.set("plannumber", 1L);
		use.set("templatenumber", t.get("bindingid"));
		use.set("templateconfig", "{\"name\":\"订单模板\"}");
		SaveServiceHelper.save(new DynamicObject[] {use});
		out = host.run(List.of("select " + t.get("id"), "item toolbarap tbldel"));
		assertTrue(out.contains("tip: 【订单模板】模板已被方案关联使用不可以被删除,请重新选择"), out);
		assertNotNull(template("T001"));
	}
}
