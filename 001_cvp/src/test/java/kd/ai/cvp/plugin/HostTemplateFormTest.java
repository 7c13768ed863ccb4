package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.cvp.TestDocs;

/**
 * The template form driven through the host: a button's notification is printed; the new template shows its fields.
 */
class HostTemplateFormTest {

	@TempDir
	Path files;

	@Test
	void hostPrintsANotificationAndTheNewTemplatesFields() {
		// btnprev on the first page only gives a tip. "model" then prints each field on its own
		// line, indented by two spaces.
		String out = TestDocs.host(files).run(List.of("open cvp_template", "click btnprev", "set name 发票模板", "model"));
		assertTrue(out.contains("[cvp_template] tip: 当前页面为第一页！"), out);
		assertTrue(out.contains("  name = 发票模板\n") && out.contains("  templateimg = "), out);
	}
}
