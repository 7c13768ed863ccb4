package kd.ai.cvp;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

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

/**
 * Test documents made at run time (the Chinese font is Debian's fonts-wqy-zenhei), and a host on a clean database.
 */
public final class TestDocs {

	private static final String FONT_FILE = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";

	private TestDocs() {
	}

	/** A clean database and files folder, then a new host (with the algorithm server and Elasticsearch stand-ins). */
	public static Host host(Path files) {
		System.setProperty("cvp.files.dir", files.toString());
		LocalDb.reset();
		return new Host();
	}

	/** A white 900 x 80*n PNG with one line of text every 80 pixels, starting at (40, 70). */
	public static Path image(Path dir, String name, String... lines) throws IOException {
		BufferedImage im = new BufferedImage(900, 80 * lines.length + 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, im.getWidth(), im.getHeight());
		g.setColor(Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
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
			PDFont[] font = new PDFont[1];
			new TrueTypeCollection(new File(FONT_FILE)).processAllFonts(ttf -> {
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
}
