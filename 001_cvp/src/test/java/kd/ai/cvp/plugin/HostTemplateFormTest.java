package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.LocalDb;
import kd.bos.host.Host;

/**
 * The template form driven through the host: a new template shows its fields; a button's notification is printed.
 */
class HostTemplateFormTest {

	@TempDir
	Path files;

	@BeforeEach
	void cleanStart() {
		System.setProperty("cvp.files.dir", files.toString());
		LocalDb.reset();
	}

	@Test
	void newTemplateShowsItsFields() {
		String out = new Host().run(List.of("open cvp_template", "set number TPL-1", "set name 发票模板", "model"));
		assertTrue(out.contains("= current: cvp_template-"), out);
		assertTrue(out.contains("= model cvp_template"), out);
		assertTrue(out.contains("  number = TPL-1\n"), out);
		assertTrue(out.contains("  name = 发票模板\n"), out);
		assertTrue(out.contains("  templateimg = "), out);
	}

	@Test
	void buttonNotificationIsPrinted() {
		String out = new Host().run(List.of("open cvp_template", "click btnprev", "click btnnext"));
		assertTrue(out.contains("[cvp_template] tip: 当前页面为第一页！"), out);
		assertTrue(out.contains("[cvp_template] tip: 模板编码不能为空"), out);
	}
}
