package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.cvp.TestDocs;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Name correction against base data: a plan saved through the host for the business object bd_currency enables it in
 * data_sync_config (DtsManage, on a background thread); then OcrEsUtils finds the currency ids in the cvpsearch index.
 */
class OcrEsUtilsTest {

	@TempDir
	Path files;

	@Test
	void savedPlanEnablesCorrectionOfNames() throws Exception {
		Host host = TestDocs.host(files);
		// a template as the template wizard saves it: one recognition field
		DB.update(DBRoute.of("cvp"), "INSERT INTO t_cvp_template (fid, fnumber, fname, fstatus, fisvalid, ftemptageinfo) VALUES"
				+ " (900001, 'TPL-1', '币别单', 'C', '1', '{\"distinguishPos\":{\"recognitionArea\":[{\"fieldName\":\"币别名称\"}],\"table\":[]}}')");
		String out = host.run(List.of("open cvp_plan", "set number PLAN-1", "set name 币别方案", "set businessobject bd_currency",
				"set choosetemplatebase 900001", "set businessfiled name 0", "item toolbarap saveplan"));
		assertTrue(out.contains("[cvp_plan] success: 保存成功"), out);
		// The sync config is written on a background thread, so the test waits for it before
		// searching.
		TestDocs.await("the plan's search sync", () -> QueryServiceHelper.exists("data_sync_config",
				new QFilter[] {new QFilter("entitynumber", "=", "bd_currency")}));

		// The misspelled 人民巾 still resolves to currency id 1, so lookup tolerates near matches.
		assertEquals(1L, OcrEsUtils.errorCorrectionOnlyEntiytyPkId("bd_currency", "人民巾"));
		assertEquals(2L, OcrEsUtils.errorCorrectionOnlyEntiytyPkId("bd_currency", "美元"));
		// no threshold: a name unlike any still gets an id of the entity's top hits (the last one, all scoring 0)
		assertTrue(List.of(1L, 2L, 3L, 4L).contains(OcrEsUtils.errorCorrectionOnlyEntiytyPkId("bd_currency", "XYZ")));
	}
}
