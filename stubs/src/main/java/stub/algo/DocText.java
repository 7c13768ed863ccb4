/**
 * Stand-in for Kingdee's algorithm server: reading a document's text and layout.
 * A PDF's text layer comes from PDFBox (a page without one is rendered and read by OCR); an image is read
 * by Debian's tesseract (chi_sim, which also reads Latin letters and digits and reads Chinese labels better than
 * chi_sim+eng; TSV word boxes, stray quote marks dropped; system properties cvp.algo.tesseract / cvp.algo.lang /
 * cvp.algo.psm change the command, languages and page segmentation); .docx and .ofd text comes from their XML and is drawn
 * onto plain pages. Coordinates are pixels of the page image ({@link #DPI} for PDF pages).
 */
package stub.algo;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

final class DocText {

	static final int DPI = 150;

	private DocText() {
	}

	/** A word (or glyph run) with its box on the page image; conf 0..1 (1 for a text layer). */
	static final class Word {
		final String text;
		final int x, y, w, h;
		final double conf;

		Word(String text, int x, int y, int w, int h, double conf) {
			this.text = text;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.conf = conf;
		}

		/** Whether the text ends / starts with a Latin letter or digit. */
		boolean latin(boolean end) {
			char c = text.charAt(end ? text.length() - 1 : 0);
			return c < 128 && Character.isLetterOrDigit(c);
		}

		int cx() {
			return x + w / 2;
		}

		int cy() {
			return y + h / 2;
		}
	}

	/** A text line: its words left to right and their joined text. */
	static final class Line {
		final List<Word> words = new ArrayList<>();
		String text = "";
		int x, y, w, h;

		void close() {
			words.sort(Comparator.comparingInt(wd -> wd.x));
			text = join(words);
			int x2 = 0, y2 = 0;
			x = y = Integer.MAX_VALUE;
			for (Word wd : words) {
				x = Math.min(x, wd.x);
				y = Math.min(y, wd.y);
				x2 = Math.max(x2, wd.x + wd.w);
				y2 = Math.max(y2, wd.y + wd.h);
			}
			w = x2 - x;
			h = y2 - y;
		}
	}

	/** One page: number (from 1), image size, PNG (when asked for) and lines top to bottom. */
	static final class Page {
		final int num;
		int width, height;
		byte[] png;
		final List<Line> lines = new ArrayList<>();

		Page(int num) {
			this.num = num;
		}

		String text() {
			StringBuilder sb = new StringBuilder();
			for (Line l : lines) {
				sb.append(l.text).append('\n');
			}
			return sb.toString().trim();
		}

		List<Word> words() {
			List<Word> all = new ArrayList<>();
			lines.forEach(l -> all.addAll(l.words));
			return all;
		}
	}

	static String kind(byte[] b) {
		if (b == null || b.length < 4) {
			return "unknown";
		}
		String head = new String(b, 0, Math.min(b.length, 1024), StandardCharsets.ISO_8859_1);
		if (head.contains("%PDF")) {
			return "pdf";
		}
		if ((b[0] == 'P' && b[1] == 'K')) {
			Map<String, byte[]> zip = unzip(b, n -> n.equals("word/document.xml") || n.equals("OFD.xml"));
			return zip.containsKey("word/document.xml") ? "docx" : zip.containsKey("OFD.xml") ? "ofd" : "unknown";
		}
		if ((b[0] & 0xff) == 0xD0 && (b[1] & 0xff) == 0xCF) {
			return "doc";
		}
		return "image";
	}

	/** Number of pages of a PDF, .docx (its recorded page count, else its page breaks), .ofd or image. */
	static int pageCount(byte[] b) throws IOException {
		switch (kind(b)) {
			case "pdf":
				try (PDDocument doc = PDDocument.load(b)) {
					return doc.getNumberOfPages();
				}
			case "docx": {
				Map<String, byte[]> zip = unzip(b, n -> n.equals("docProps/app.xml"));
				Matcher m = Pattern.compile("<Pages>(\\d+)</Pages>").matcher(str(zip.get("docProps/app.xml")));
				return m.find() ? Integer.parseInt(m.group(1)) : read(b, null, false).size();
			}
			case "ofd":
				return read(b, null, false).size();
			case "image":
				if (ImageIO.read(new ByteArrayInputStream(b)) == null) {
					throw new IOException("not a readable image");
				}
				return 1;
			default:
				throw new IOException("unsupported file format");
		}
	}

	/**
	 * Reads the pages of a document.
	 *
	 * @param only   page numbers to read (from 1), null for all
	 * @param images whether to keep each page's PNG
	 */
	static List<Page> read(byte[] b, Set<Integer> only, boolean images) throws IOException {
		switch (kind(b)) {
			case "pdf":
				return readPdf(b, only, images);
			case "image": {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
				if (img == null) {
					throw new IOException("not a readable image or document");
				}
				Page p = new Page(1);
				ocr(p, img);
				if (images) {
					p.png = png(img);
				}
				List<Page> pages = new ArrayList<>();
				pages.add(p);
				return pages;
			}
			case "docx":
				return drawn(docxPages(b), only, images);
			case "ofd":
				return drawn(ofdPages(b), only, images);
			default:
				throw new IOException("unsupported file format (pdf, images, docx and ofd are read)");
		}
	}

	static String text(List<Page> pages) {
		StringBuilder sb = new StringBuilder();
		pages.forEach(p -> sb.append(p.text()).append('\n'));
		return sb.toString().trim();
	}

	static int[] imageSize(byte[] b) throws IOException {
		if ("pdf".equals(kind(b))) {
			try (PDDocument doc = PDDocument.load(b)) {
				org.apache.pdfbox.pdmodel.common.PDRectangle r = doc.getPage(0).getCropBox();
				return new int[] {Math.round(r.getWidth() * DPI / 72f), Math.round(r.getHeight() * DPI / 72f)};
			}
		}
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
		if (img == null) {
			throw new IOException("not a readable image");
		}
		return new int[] {img.getWidth(), img.getHeight()};
	}

	// ---------------------------------------------------------------- PDF

	private static List<Page> readPdf(byte[] b, Set<Integer> only, boolean images) throws IOException {
		List<Page> pages = new ArrayList<>();
		try (PDDocument doc = PDDocument.load(b)) {
			PDFRenderer renderer = new PDFRenderer(doc);
			for (int i = 1; i <= doc.getNumberOfPages(); i++) {
				if (only != null && !only.contains(i)) {
					continue;
				}
				Page p = new Page(i);
				Stripper st = new Stripper();
				st.setStartPage(i);
				st.setEndPage(i);
				st.getText(doc);
				toLines(p, st.words);
				BufferedImage img = null;
				if (images || p.lines.isEmpty()) {
					img = renderer.renderImageWithDPI(i - 1, DPI, ImageType.RGB);
				}
				if (p.lines.isEmpty()) {
					// no text layer: a scanned page
					ocr(p, img);
				}
				org.apache.pdfbox.pdmodel.common.PDRectangle r = doc.getPage(i - 1).getCropBox();
				p.width = img != null ? img.getWidth() : Math.round(r.getWidth() * DPI / 72f);
				p.height = img != null ? img.getHeight() : Math.round(r.getHeight() * DPI / 72f);
				if (images) {
					p.png = png(img);
				}
				pages.add(p);
			}
		}
		return pages;
	}

	/** Collects the words of the text layer with their boxes in page-image pixels. */
	private static final class Stripper extends PDFTextStripper {
		final List<Word> words = new ArrayList<>();

		Stripper() throws IOException {
			setSortByPosition(true);
		}

		@Override
		protected void writeString(String text, List<TextPosition> tps) {
			float k = DPI / 72f;
			StringBuilder sb = new StringBuilder();
			float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
			for (TextPosition tp : tps) {
				String u = tp.getUnicode();
				if (u == null || u.trim().isEmpty()) {
					add(sb, x1, y1, x2, y2, k);
					sb.setLength(0);
					continue;
				}
				float h = tp.getHeightDir() > 0 ? tp.getHeightDir() : tp.getFontSizeInPt();
				float left = tp.getXDirAdj(), top = tp.getYDirAdj() - h, right = left + tp.getWidthDirAdj(), bottom = tp.getYDirAdj();
				if (sb.length() == 0) {
					x1 = left;
					y1 = top;
					x2 = right;
					y2 = bottom;
				} else {
					x1 = Math.min(x1, left);
					y1 = Math.min(y1, top);
					x2 = Math.max(x2, right);
					y2 = Math.max(y2, bottom);
				}
				sb.append(u);
			}
			add(sb, x1, y1, x2, y2, k);
		}

		private void add(StringBuilder sb, float x1, float y1, float x2, float y2, float k) {
			if (sb.length() > 0) {
				words.add(new Word(sb.toString(), Math.round(x1 * k), Math.round(y1 * k), Math.max(1, Math.round((x2 - x1) * k)),
						Math.max(1, Math.round((y2 - y1) * k)), 1.0));
			}
		}
	}

	/** Groups words into lines by their vertical centre (words arrive in reading order). */
	private static void toLines(Page p, List<Word> words) {
		List<Word> sorted = new ArrayList<>(words);
		sorted.sort(Comparator.comparingInt(Word::cy));
		Line cur = null;
		for (Word w : sorted) {
			if (cur == null || Math.abs(w.cy() - cur.words.get(0).cy()) > Math.max(2, Math.min(w.h, cur.words.get(0).h) / 2)) {
				if (cur != null) {
					cur.close();
				}
				cur = new Line();
				p.lines.add(cur);
			}
			cur.words.add(w);
		}
		if (cur != null) {
			cur.close();
		}
	}

	/**
	 * Joins words with a space where they stand apart: more than a sixth of the line height between text-layer
	 * words or Latin letters and digits, more than three quarters of the line height next to OCR'd Chinese characters.
	 */
	static String join(List<Word> words) {
		StringBuilder sb = new StringBuilder();
		int[] hs = words.stream().mapToInt(w -> w.h).sorted().toArray();
		int h = hs.length == 0 ? 0 : hs[hs.length / 2];
		Word prev = null;
		for (Word w : words) {
			boolean narrow = w.conf == 1.0 && prev != null && prev.conf == 1.0 || prev != null && prev.latin(true) && w.latin(false);
			if (prev != null && w.x - (prev.x + prev.w) > (narrow ? h / 6 : h * 3 / 4)) {
				sb.append(' ');
			}
			sb.append(w.text);
			prev = w;
		}
		return sb.toString().trim();
	}

	// ---------------------------------------------------------------- OCR

	/**
	 * Reads an image with tesseract's TSV output: words with boxes and confidence, grouped in its lines. Page
	 * segmentation 6 (one block of text) by default: it reads forms and cards more reliably than the automatic mode.
	 */
	private static void ocr(Page p, BufferedImage img) throws IOException {
		p.width = img.getWidth();
		p.height = img.getHeight();
		File f = File.createTempFile("cvp-algo-", ".png");
		try {
			ImageIO.write(img, "png", f);
			String tsv = run(System.getProperty("cvp.algo.tesseract", "tesseract"), f.getPath(), "stdout", "-l",
					System.getProperty("cvp.algo.lang", "chi_sim"), "--psm", System.getProperty("cvp.algo.psm", "6"), "tsv");
			Map<String, Line> lines = new LinkedHashMap<>();
			for (String row : tsv.split("\n")) {
				String[] c = row.split("\t", -1);
				if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) {
					continue;
				}
				String text = clean(c[11].trim()).replaceAll("^[“”\"'‘’《》。，、,]+|[“”\"'‘’《》。，、]+$", "");
				if (text.isEmpty()) {
					continue;
				}
				Word w = new Word(text, Integer.parseInt(c[6]), Integer.parseInt(c[7]), Integer.parseInt(c[8]),
						Integer.parseInt(c[9]), Math.min(0.99, Math.max(0, Double.parseDouble(c[10])) / 100));
				lines.computeIfAbsent(c[2] + "." + c[3] + "." + c[4], k -> new Line()).words.add(w);
			}
			for (Line l : lines.values()) {
				l.close();
				p.lines.add(l);
			}
			p.lines.sort(Comparator.comparingInt((Line l) -> l.y + l.h / 2));
		} finally {
			Files.deleteIfExists(f.toPath());
		}
	}

	private static String run(String... cmd) throws IOException {
		Process pr;
		try {
			pr = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			throw new IOException("tesseract OCR is not installed (Debian: apt-get install tesseract-ocr tesseract-ocr-chi-sim)", e);
		}
		byte[] out = pr.getInputStream().readAllBytes();
		try {
			if (!pr.waitFor(120, TimeUnit.SECONDS) || pr.exitValue() != 0) {
				pr.destroy();
				throw new IOException("tesseract failed");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		return new String(out, StandardCharsets.UTF_8);
	}

	/** Drops control characters (they would not survive the client's unicode decoding). */
	static String clean(String s) {
		return s.replaceAll("[\\p{Cntrl}&&[^\n]]", "");
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- docx / ofd

	/** Pages of paragraphs of a .docx, split at its page breaks. */
	private static List<List<String>> docxPages(byte[] b) {
		String xml = str(unzip(b, n -> n.equals("word/document.xml")).get("word/document.xml"));
		List<List<String>> pages = new ArrayList<>();
		List<String> cur = new ArrayList<>();
		pages.add(cur);
		Pattern run = Pattern.compile("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>|<w:br [^>]*w:type=\"page\"[^>]*/>|<w:tab/>");
		for (String para : xml.split("</w:p>")) {
			StringBuilder sb = new StringBuilder();
			Matcher m = run.matcher(para);
			while (m.find()) {
				if (m.group(1) != null) {
					sb.append(unescape(m.group(1)));
				} else if (m.group().startsWith("<w:tab")) {
					sb.append(' ');
				} else {
					cur.add(sb.toString());
					sb.setLength(0);
					cur = new ArrayList<>();
					pages.add(cur);
				}
			}
			if (sb.length() > 0) {
				cur.add(sb.toString());
			}
		}
		return pages;
	}

	/** Pages of an .ofd: the text objects of each page, one line per baseline. */
	private static List<List<String>> ofdPages(byte[] b) {
		Map<String, byte[]> zip = unzip(b, n -> n.endsWith(".xml"));
		Map<String, String> contents = new TreeMap<>(Comparator.comparingInt(DocText::pageIndex).thenComparing(s -> s));
		zip.forEach((n, v) -> {
			if (n.matches(".*Pages/Page_\\d+/Content\\.xml")) {
				contents.put(n, str(v));
			}
		});
		List<List<String>> pages = new ArrayList<>();
		Pattern obj = Pattern.compile("<ofd:TextObject[^>]*Boundary=\"[\\d.-]+ ([\\d.-]+)[^\"]*\"[^>]*>(.*?)</ofd:TextObject>", Pattern.DOTALL);
		Pattern code = Pattern.compile("<ofd:TextCode[^>]*>([^<]*)</ofd:TextCode>");
		for (String xml : contents.values()) {
			Map<Double, StringBuilder> lines = new TreeMap<>();
			Matcher m = obj.matcher(xml);
			while (m.find()) {
				double y = Math.round(Double.parseDouble(m.group(1)));
				Matcher c = code.matcher(m.group(2));
				while (c.find()) {
					lines.computeIfAbsent(y, k -> new StringBuilder()).append(unescape(c.group(1)));
				}
			}
			List<String> page = new ArrayList<>();
			lines.values().forEach(sb -> page.add(sb.toString()));
			pages.add(page);
		}
		return pages;
	}

	private static int pageIndex(String name) {
		Matcher m = Pattern.compile("Page_(\\d+)").matcher(name);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/** Draws text lines onto A4 pages (wrapping long lines) so that they have images and boxes. */
	private static List<Page> drawn(List<List<String>> texts, Set<Integer> only, boolean images) throws IOException {
		int width = 1240, height = 1754, margin = 100, lineH = 44;
		Font font = cjkFont(28);
		List<Page> pages = new ArrayList<>();
		for (int i = 0; i < texts.size(); i++) {
			if (only != null && !only.contains(i + 1)) {
				continue;
			}
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setColor(Color.BLACK);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			Page p = new Page(i + 1);
			p.width = width;
			p.height = height;
			int y = margin;
			for (String text : texts.get(i)) {
				String rest = text.trim();
				while (!rest.isEmpty()) {
					int n = rest.length();
					while (n > 1 && fm.stringWidth(rest.substring(0, n)) > width - 2 * margin) {
						n--;
					}
					String part = rest.substring(0, n);
					rest = rest.substring(n).trim();
					g.drawString(part, margin, y + fm.getAscent());
					Line l = new Line();
					l.words.add(new Word(part, margin, y, Math.max(1, fm.stringWidth(part)), fm.getHeight(), 1.0));
					l.close();
					p.lines.add(l);
					y += lineH;
				}
			}
			g.dispose();
			if (images) {
				p.png = png(img);
			}
			pages.add(p);
		}
		return pages;
	}

	private static Font cjk;

	private static synchronized Font cjkFont(int size) {
		if (cjk != null) {
			return cjk.deriveFont((float) size);
		}
		cjk = new Font(Font.SANS_SERIF, Font.PLAIN, size);
		for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
			Font f = new Font(name, Font.PLAIN, size);
			if (f.canDisplay('中') && f.canDisplay('A')) {
				cjk = f;
				break;
			}
		}
		return cjk;
	}

	private static Map<String, byte[]> unzip(byte[] b, java.util.function.Predicate<String> want) {
		Map<String, byte[]> out = new LinkedHashMap<>();
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(b))) {
			ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				if (!e.isDirectory() && want.test(e.getName())) {
					out.put(e.getName(), zin.readAllBytes());
				}
			}
		} catch (IOException e) {
			// not a zip: nothing
		}
		return out;
	}

	private static String str(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
