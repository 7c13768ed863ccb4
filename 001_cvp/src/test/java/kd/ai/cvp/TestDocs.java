package kd.ai.cvp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

import kd.bos.db.LocalDb;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Test documents made at run time (the Chinese font is Debian's fonts-wqy-zenhei), a host on a clean database, a
 * published custom template, and waiting for background work and tasks.
 */
public final class TestDocs {

	/**
	 * pdf() opens this file directly, so it must exist on the machine. image() only asks AWT for
	 * the family name.
	 */
	private static final String FONT_FILE = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";

	private TestDocs() {
	}

	/** A clean database and files folder, then a new host (with the algorithm server and Elasticsearch stand-ins). */
	public static Host host(Path files) {
		// The system property is JVM-wide, so each call points the whole run at the latest folder.
		// It is set before the database reset and the new host.
		System.setProperty("cvp.files.dir", files.toString());
		LocalDb.reset();
		return new Host();
	}

	/** A white 900 x 80*n PNG with one line of text every 80 pixels, starting at (40, 70). */
	public static Path image(Path dir, String name, String... lines) throws IOException {
		// The extra 60 pixels leave room under the last baseline. For example, 3 lines give 900 x
		// 300, and the last baseline is at 70 + 160 = 230.
		BufferedImage im = new BufferedImage(900, 80 * lines.length + 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, im.getWidth(), im.getHeight());
		g.setColor(Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// If this family is not installed, AWT falls back to a default font, and the Chinese text
		// may then not draw.
		g.setFont(new Font("WenQuanYi Zen Hei", Font.PLAIN, 30));
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 40, 70 + 80 * i);
		}
		g.dispose();
		Path file = dir.resolve(name);
		ImageIO.write(im, "png", file.toFile());
		return file;
	}

	/** An A4 PDF with a text layer: one page for each list of lines. */
	public static Path pdf(Path dir, String name, List<List<String>> pages) throws IOException {
		Path file = dir.resolve(name);
		try (PDDocument doc = new PDDocument()) {
			// This is a one-slot array so the lambda can store the font it picks.
			PDFont[] font = new PDFont[1];
			new TrueTypeCollection(new File(FONT_FILE)).processAllFonts(ttf -> {
				// Only the first font of the collection is loaded. The rest are skipped, and
				// `true` embeds just the glyphs used.
				if (font[0] == null) {
					font[0] = PDType0Font.load(doc, ttf, true);
				}
			});
			for (List<String> lines : pages) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					float y = 780;
					for (String line : lines) {
						cs.beginText();
						cs.setFont(font[0], 14);
						cs.newLineAtOffset(60, y);
						cs.showText(line);
						cs.endText();
						y -= 28;
					}
				}
			}
			doc.save(file.toFile());
		}
		return file;
	}

	/**
	 * A custom template made with the wizard and published, on an image of two lines: the keyword (its name and anchor;
	 * its description is the keyword + "模板"), then "field value" (its recognition area). Returns its id.
	 */
	public static long template(Host host, Path dir, String number, String keyword, String field, String value) throws IOException {
		// The anchor box (40,40)-(200,80) covers the first line's baseline at 70. The area y
		// 110..180 covers the second line's baseline at 150.
		String out = host.run(List.of("open cvp_template", "set number " + number, "set name " + keyword, "set description " + keyword + "模板",
				"upload imageap " + image(dir, number + ".png", keyword, field + " " + value), "click btnsave",
				"custom customrenfence saveReferenceData {\"anchor\":[{\"text\":\"" + keyword + "\",\"x\":40,\"y\":40,\"width\":160,\"height\":40}],"
						+ "\"referenceData\":{\"r1\":\"" + keyword + "\"}}",
				"custom customdistinguish saveDistinguishData {\"distinguishPos\":{\"recognitionArea\":[{\"fieldName\":\"" + field
						+ "\",\"x\":0,\"y\":110,\"width\":900,\"height\":70}],\"table\":[]},\"distinguishData\":{}}",
				"click btncomplete", "close"));
		// The output must contain the publish message before the template is looked up.
		assertTrue(out.contains("success: 模板，发布成功"), out);
		// Publishing leaves two rows with this number. bindingdata 0 picks the one that is not the
		// bound copy.
		return QueryServiceHelper.queryOne("cvp_template", "id",
				new QFilter[] {new QFilter("number", "=", number).and("bindingdata", "=", "0")}).getLong("id");
	}

	/** Polls the task as the page's custom control (customtda) does until it no longer runs; returns the last poll. */
	public static String poll(Host host, String taskId) throws InterruptedException {
		// Holds the latest poll output so it can be returned after the lambda ends.
		String[] out = {""};
		await("task " + taskId,
				() -> !(out[0] = host.run("custom customtda polling {\"taskId\":\"" + taskId + "\"}")).contains("\"status\":\"running\""));
		return out[0];
	}

	/** Asserts that the host's output matches the regex; returns the match's first group. */
	public static String grab(String out, String regex) {
		// find() matches anywhere in the output. group(1) needs a capturing group in the regex, or
		// it throws.
		Matcher m = Pattern.compile(regex).matcher(out);
		assertTrue(m.find(), regex + " not in:\n" + out);
		return m.group(1);
	}

	/** Waits until the condition holds, looking every quarter second; fails after a minute. */
	public static void await(String what, BooleanSupplier done) throws InterruptedException {
		// The condition is checked before any sleep, so one that already holds returns at once.
		// The deadline is only checked after a failed check.
		for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); Thread.sleep(250)) {
			assertTrue(System.currentTimeMillis() < end, "still waiting for " + what);
		}
	}
}
