/*
 * Runs PdfDocument through its jobs end to end. The tests build documents in code or from byte
 * fixtures, change them, save them into the per-test temporary directory and reopen them. The
 * checks then read page counts, media sizes, extracted text, annotations, or pixels of a page
 * rendered at 72 dpi, where one pixel is one point. Page indexes differ between calls: getPdfPage,
 * removePage and insertBlankPage count from 0, while getPageText and getPageAnnotations count from
 * 1.
 */
package com.solvalio.document;

import static com.solvalio.document.TestPdfs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.annotations.ImageFormatWriter;
import com.solvalio.annotations.PngWriter;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of PdfDocument, each on PDFs the test writes by hand or makes with PdfDocument itself.
 */
class PdfDocumentTest {
	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards, so saved files never meet
	 * across tests.
	 */
	@TempDir
	File dir;

	/**
	 * Passed to twoPages; the tests expect both references to end up on page 1 and none on page 2.
	 */
	static final String ANNOTS = " /Annots [12 0 R 13 0 R]";

	static IPasswordHandler password(String pw) {
		// getBytes uses the platform default charset, which is enough for these ASCII passwords.
		return () -> pw.getBytes();
	}

	/**
	 * Saves through the path overload and returns the file so the test can reopen it.
	 */
	File save(PdfDocument doc, String name) throws Exception {
		File f = new File(dir, name);
		doc.save(f.getPath());
		return f;
	}

	/**
	 * A solid image of one colour, so any sampled pixel of it must show that colour.
	 */
	static BufferedImage image(Color c, int w, int h) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return im;
	}

	@Test
	void opensFromFileStreamAndUrl() throws Exception {
		// The same two-page fixture is opened from a path, a stream and a file URL, and all three
		// must give identical results.
		File f = file(twoPages(""));
		PdfDocument[] docs = { new PdfDocument(f.getPath(), null), new PdfDocument(new ByteArrayInputStream(twoPages("")), null),
				new PdfDocument(f.toURI().toURL(), null) };
		for (PdfDocument doc : docs) {
			assertEquals(2, doc.getPageCount());
			assertEquals("1.4", doc.getVersion());
			DocumentInfo info = doc.getDocumentInfo();
			assertEquals("The Title", info.getTitle());
			assertEquals("An Author", info.getAuthor());
			assertEquals("A Subject", info.getSubject());
			assertEquals(300, doc.getPdfPage(1).getMediaWidth());
		}
		// Only the document opened from a path is checked for taking the file name as its title.
		assertEquals(f.getName(), docs[0].getTitle());
		// A missing file surfaces as PDFException rather than an I/O exception.
		assertThrows(PDFException.class, () -> new PdfDocument(new File(dir, "missing.pdf").getPath(), null));
	}

	@Test
	void encryptsReopensWithEachPasswordAndDecrypts() throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.addBlankPage(200, 200).createGraphics().drawString("Secret", 20, 50);
		// Bit 3 (print) is cleared, everything else allowed.
		doc.encrypt("user", "owner", new PDFPermissions(PDFPermissions.ALL & ~4, false), null);
		// With null as the last argument, the reported level is 128.
		assertEquals(128, doc.getEncryptionLevel());
		File f = save(doc, "enc.pdf");
		// The plain word must not appear in the saved bytes; ISO-8859-1 keeps one char per byte,
		// so the search runs byte by byte.
		assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("Secret"));

		PdfDocument asUser = new PdfDocument(f.getPath(), password("user"));
		assertTrue(asUser.isEncrypted());
		// The user password opens the file but grants neither owner rights nor the cleared print
		// permission.
		assertFalse(asUser.getPermissions().ownerPasswordEntered());
		assertFalse(asUser.getPermissions().isPrintAllowed());
		assertTrue(asUser.getPageText(1).contains("Secret"));
		PdfDocument asOwner = new PdfDocument(f.getPath(), password("owner"));
		assertTrue(asOwner.getPermissions().ownerPasswordEntered());
		// A wrong password fails when the file is opened, not later.
		assertThrows(PDFException.class, () -> new PdfDocument(f.getPath(), password("wrong")));

		assertThrows(PDFException.class, () -> asUser.decrypt("wrong"));
		// Only the owner password removes the encryption; the saved copy then reads back
		// unencrypted with its text intact.
		asOwner.decrypt("owner");
		PdfDocument plain = new PdfDocument(save(asOwner, "plain.pdf").getPath(), null);
		assertFalse(plain.isEncrypted());
		assertTrue(plain.getPageText(1).contains("Secret"));
	}

	@Test
	void newDocumentKeepsWatermarkAndTenPageLimit() throws Exception {
		PdfDocument doc = new PdfDocument();
		for (int i = 0; i < 12; i++)
			doc.addBlankPage(200 + i, 300);
		// Twelve pages are added but the count stops at 10; widths 200 to 209 show the first ten
		// are kept, with index 9 being width 209.
		assertEquals(10, doc.getPageCount());
		File f = save(doc, "new.pdf");
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("/Type /Pages"));
		PdfDocument back = new PdfDocument(f.getPath(), null);
		assertEquals(10, back.getPageCount());
		assertEquals(209, back.getPdfPage(9).getMediaWidth());
		assertEquals(PdfDocument.getProducer(), back.getDocumentInfo().getProducer());
		// The new-document output carries a watermark text that text extraction finds.
		assertTrue(back.getPageText(1).contains("Demo Version"));
	}

	@Test
	void appendsInsertsAndRemovesPages() throws Exception {
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(twoPages("")), null);
		PdfDocument other = new PdfDocument();
		other.addBlankPage(400, 400);
		doc.append(other);
		doc.insertBlankPage(100, 100, 0);
		// Widths trace as 300, 300; after append 300, 300, 400; after inserting at 0 they are 100,
		// 300, 300, 400. Removing index 1 drops the first original page, which leaves 100, 300,
		// 400, with the second original, the one holding Second, as page 2.
		doc.removePage(1);
		PdfDocument back = new PdfDocument(save(doc, "pages.pdf").getPath(), null);
		assertEquals(3, back.getPageCount());
		double[] widths = { 100, 300, 400 };
		for (int i = 0; i < 3; i++)
			assertEquals(widths[i], back.getPdfPage(i).getMediaWidth());
		assertTrue(back.getPageText(2).contains("Second"));
		// An index past the end fails with ArrayIndexOutOfBoundsException, not with PDFException.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> back.removePage(5));
	}

	@Test
	void appendedPageKeepsInheritedProperties() throws Exception {
		// The optional-content group sits only in the parent Pages node's Resources, so the
		// appended page must bring the inherited Resources along for (Marks) to reach the saved
		// file.
		byte[] b = pdf("1 << /Type /Catalog /Pages 3 0 R >>", "2 << >>",
				"3 << /Type /Pages /Kids [4 0 R] /Count 1 /Resources << /Properties << /MC0 << /Type /OCG /Name (Marks) >> >> >> >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 100 100] >>");
		PdfDocument doc = new PdfDocument();
		doc.append(new PdfDocument(new ByteArrayInputStream(b), null));
		String saved = new String(Files.readAllBytes(save(doc, "props.pdf").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(saved.contains("(Marks)"));
	}

	@Test
	void importsImagesAsPages() throws Exception {
		File jpg = new File(dir, "a.jpg"), png = new File(dir, "b.png"), png144 = new File(dir, "d.png"), tif = new File(dir, "c.tif");
		ImageIO.write(image(Color.red, 80, 40), "jpeg", jpg);
		ImageIO.write(image(Color.blue, 100, 50), "png", png);
		try (FileOutputStream out = new FileOutputStream(png144)) {
			PngWriter.writePng(out, image(Color.blue, 100, 50), 144);
		}
		// The TIFF pages are 30x30 and 60x30 pixels at 144 dpi, so 15x15 and 30x15 points.
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tif)) {
			w.setOutput(out);
			w.prepareWriteSequence(null);
			for (int width = 30; width <= 60; width += 30) {
				BufferedImage im = image(Color.green, width, 30);
				w.writeToSequence(new IIOImage(im, null, ImageFormatWriter.resolutionMetadata(w, im, 144)), null);
			}
			w.endWriteSequence();
		}
		PdfDocument doc = new PdfDocument();
		doc.importFile(jpg.getPath());
		doc.importImageScaled(png.getPath(), 50);
		doc.importPng(png144.getPath());
		doc.importTiff(tif.getPath());
		// Importing a missing image throws and adds no page, which the count of 5 below confirms.
		assertThrows(PDFException.class, () -> doc.importFile(new File(dir, "none.png").getPath()));
		PdfDocument back = new PdfDocument(save(doc, "img.pdf").getPath(), null);
		assertEquals(5, back.getPageCount());
		// Expected sizes in points: the JPEG maps its 80x40 pixels one to one, the PNG scaled to
		// 50 percent gives 50x25, and the 144 dpi PNG gives 100x50 pixels halved, also 50x25.
		double[][] sizes = { { 80, 40 }, { 50, 25 }, { 50, 25 }, { 15, 15 }, { 30, 15 } };
		int[] colors = { 0xff0000, 0x0000ff, 0x0000ff, 0x00ff00, 0x00ff00 };
		for (int i = 0; i < 5; i++) {
			PdfPage p = back.getPdfPage(i);
			assertEquals(sizes[i][0], p.getMediaWidth(), 1);
			assertEquals(sizes[i][1], p.getMediaHeight(), 1);
			int c = rgb(p.renderImage(72), 2, (int) sizes[i][1] - 3);
			// Only the red and blue channels are compared, each within 20.
			assertTrue(Math.abs((c >> 16) - (colors[i] >> 16)) < 20 && Math.abs((c & 0xff) - (colors[i] & 0xff)) < 20, "page " + i);
		}

		// a red 16x8 CMYK JPEG with Adobe's marker (its values are stored inverted) stays red
		File cmyk = new File(dir, "e.jpg");
		Files.write(cmyk.toPath(), java.util.Base64.getDecoder().decode("/9j/7gAOQWRvYmUAZAAAAAAC/9sAQwADAgIDAgIDAwMDBAMDBAUIBQUEBAUKBwcGCAwKDAwLCgsLDQ4SEA0OEQ4LCxAWEBETFBUVFQwPFxgWFBgSFBUU/9sAQwEDBAQFBAUJBQUJFA0LDRQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQUFBQU/8AAFAgACAAQBAERAAIRAQMRAQQRAP/EABYAAQEBAAAAAAAAAAAAAAAAAAAICf/EABQQAQAAAAAAAAAAAAAAAAAAAAD/xAAWAQEBAQAAAAAAAAAAAAAAAAAABwn/xAAUEQEAAAAAAAAAAAAAAAAAAAAA/9oADgQBAAIRAxEEAAA/AKIXNlU1TAH/2Q=="));
		PdfDocument one = new PdfDocument();
		one.importFile(cmyk.getPath());
		// Pixel (1, 7) of the 16x8 point page must show strong red with little green or blue.
		int c = rgb(one.getPdfPage(0).renderImage(72), 1, 7);
		assertTrue((c >> 16) > 200 && (c >> 8 & 0xff) < 60 && (c & 0xff) < 60, Integer.toHexString(c));
	}

	@Test
	void laysTextOutOnPages() throws Exception {
		PageFormat pf = new PageFormat();
		PdfDocument doc = PdfDocument.fromText("Hello text\n\tindented line", pf);
		assertEquals(1, doc.getPageCount());
		assertEquals(pf.getWidth(), doc.getPdfPage(0).getMediaWidth(), 1);
		String text = doc.getPageText(1);
		// The tab-indented second line must still come back as text.
		assertTrue(text.contains("Hello text") && text.contains("indented line"), text);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 150; i++)
			sb.append("line ").append(i).append('\n');
		PdfDocument longDoc = PdfDocument.fromText(sb.toString(), pf);
		// 150 short lines overflow one page of the default PageFormat, so page 2 must exist and
		// hold some of them.
		assertTrue(longDoc.getPageCount() > 1);
		assertTrue(longDoc.getPageText(2).contains("line"));
	}

	@Test
	void drawsOnPageAndLayerThenRenders() throws Exception {
		PdfDocument doc = new PdfDocument();
		PdfPage page = doc.addBlankPage(200, 200);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.red);
		g.fillRect(10, 10, 50, 50);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g.setColor(Color.blue);
		g.fillRect(100, 10, 50, 50);
		g.setComposite(AlphaComposite.SrcOver);
		g.setFont(new Font("SansSerif", Font.PLAIN, 12));
		g.drawString("Drawn \u20ac text", 20, 150);
		g.drawImage(image(Color.green, 20, 20), 150, 150, null);
		// Left half blue, right half transparent: the alpha goes into an /SMask.
		BufferedImage argb = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D ag = argb.createGraphics();
		ag.setColor(Color.blue);
		ag.fillRect(0, 0, 10, 20);
		ag.dispose();
		// Drawn at (40, 40), the image puts (45, 45) on its blue half and (55, 45) on its
		// transparent half, where the red square shows through.
		g.drawImage(argb, 40, 40, null);
		Graphics2D c = (Graphics2D) g.create();
		// The copy's clip limits the large fill, still in blue, to the 10-point square at (10,
		// 100), so (15, 105) is blue and (30, 105) is white.
		c.clipRect(10, 100, 10, 10);
		c.fillRect(0, 80, 100, 100);
		c.dispose();
		g.setStroke(new BasicStroke(6));
		// A 6-point line at y 185 covers 182 to 188, which is why (85, 187) is blue.
		g.drawLine(70, 185, 100, 185);
		g.dispose();
		// the graphics leave the page's line width as they found it
		page.strokeShape(new Line2D.Double(110, 195, 140, 195), Color.black, 0, 0, null);
		Layer layer = doc.addLayer("Layer", 1);
		Graphics2D lg = page.createLayerGraphics(layer);
		lg.setColor(Color.black);
		lg.fillRect(100, 100, 20, 20);
		lg.dispose();

		BufferedImage im = page.renderImage(72);
		assertEquals(0xff0000, rgb(im, 30, 30));
		assertEquals(0x0000ff, rgb(im, 45, 45));
		assertEquals(0xff0000, rgb(im, 55, 45));
		int half = rgb(im, 120, 30);
		// Blue at half opacity over white should give red near 255 / 2 = 127, hence the window
		// from 100 to 160, while blue stays above 200.
		assertTrue((half & 0xff) > 200 && (half >> 16) > 100 && (half >> 16) < 160, Integer.toHexString(half));
		assertEquals(0x00ff00, rgb(im, 160, 160));
		assertEquals(0x0000ff, rgb(im, 15, 105));
		assertEquals(0xffffff, rgb(im, 30, 105));
		assertEquals(0x000000, rgb(im, 110, 116));
		assertEquals(0x0000ff, rgb(im, 85, 187));
		// Had width 6 stayed in the page state, the line at y 195 would reach up to 192; white at
		// (125, 192) shows it didn't.
		assertEquals(0xffffff, rgb(im, 125, 192));
		// The euro sign survives the round trip through text extraction.
		assertTrue(doc.getPageText(1).contains("Drawn \u20ac text"));

		PdfDocument back = new PdfDocument(save(doc, "draw.pdf").getPath(), null);
		assertEquals(1, back.getLayerCount());
		assertEquals(0x000000, rgb(back.getPdfPage(0).renderImage(72), 110, 116));
		back.getLayer(0).setVisible(false);
		// Hiding the only layer removes its black square, leaving white at (110, 116).
		assertEquals(0xffffff, rgb(back.getPdfPage(0).renderImage(72), 110, 116));
		// Drawing into a layer of a reopened document must not throw; nothing else is checked
		// here.
		Graphics2D again = back.getPdfPage(0).createLayerGraphics(back.getLayer(0));
		again.fillRect(0, 0, 5, 5);

		// a layer drawn on a page with no XObject yet shows before saving
		PdfDocument fresh = new PdfDocument();
		PdfPage blank = fresh.addBlankPage(100, 100);
		Graphics2D fg = blank.createLayerGraphics(fresh.addLayer("L", 1));
		fg.setColor(Color.black);
		fg.fillRect(10, 10, 20, 20);
		fg.dispose();
		assertEquals(0x000000, rgb(blank.renderImage(72), 20, 20));
	}

	@Test
	void extractsText() throws Exception {
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(twoPages("")), null);
		assertTrue(doc.getPageText(1).startsWith("Hello World"));
		String all = doc.getText();
		// getText keeps page order, so page 1's text comes before page 2's.
		assertTrue(all.indexOf("Hello World") < all.indexOf("Second"));
		// Page numbers count from 1, so 3 is past the end of two pages.
		assertThrows(PDFException.class, () -> doc.getPageText(3));
	}

	@Test
	void listsAnnotations() throws Exception {
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(twoPages(ANNOTS)), null);
		assertEquals(2, doc.getAllAnnotations().size());
		assertEquals(2, doc.getPageAnnotations(1).size());
		assertEquals(0, doc.getPageAnnotations(2).size());
		// Page 0 is refused, because these page numbers count from 1.
		assertThrows(PDFException.class, () -> doc.getPageAnnotations(0));
	}

	@Test
	void exportsAndImportsFdfAndXfdf() throws Exception {
		File src = file(twoPages(ANNOTS));
		PdfDocument doc = new PdfDocument(src.getPath(), null);
		File fdf = new File(src.getParentFile(), src.getName() + ".fdf");
		File xfdf = new File(src.getParentFile(), src.getName() + ".xfdf");
		// deleteOnExit removes both files when the JVM ends.
		fdf.deleteOnExit();
		xfdf.deleteOnExit();
		doc.exportFdf(fdf.getPath());
		doc.exportXfdf(xfdf.getPath());
		// The XFDF names the PDF it belongs to by the source file's name.
		assertTrue(new String(Files.readAllBytes(xfdf.toPath())).contains("href=\"" + src.getName() + "\""));

		PdfDocument target = new PdfDocument(new ByteArrayInputStream(twoPages("")), null);
		target.importFdfFile(fdf.getPath());
		// Importing the FDF must put both annotations back on page 1 of a fresh copy and keep them
		// through a save.
		assertEquals(2, target.getPageAnnotations(1).size());
		File saved = save(target, "fdf.pdf");
		String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(text.contains("/Page "), "the FDF page number stays out of the PDF");
		assertEquals(2, new PdfDocument(saved.getPath(), null).getPageAnnotations(1).size());

		PdfDocument target2 = new PdfDocument(new ByteArrayInputStream(twoPages("")), null);
		target2.importXfdf(xfdf.getPath());
		assertEquals(2, target2.getPageAnnotations(1).size());
		assertEquals(0, target2.getPageAnnotations(2).size());
	}

	@Test
	void exportsAnnotationsOfANewDocument() throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.addBlankPage(100, 100);
		File fdf = new File(dir, "new.fdf"), xfdf = new File(dir, "new.xfdf");
		doc.exportFdf(fdf.getPath());
		doc.exportXfdf(xfdf.getPath());
		// Even with no annotations, both exports write their header.
		assertTrue(new String(Files.readAllBytes(fdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%FDF-1.2"));
		assertTrue(new String(Files.readAllBytes(xfdf.toPath()), StandardCharsets.UTF_8).contains("<xfdf"));
	}

	@Test
	void exportsAFreeTextFringeOfIntegersToXfdf() throws Exception {
		PdfDocument doc = new PdfDocument(file(pdf("1 << /Type /Catalog /Pages 3 0 R >>", "2 << >>", "3 << /Type /Pages /Kids [4 0 R] /Count 1 >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 200 200] /Annots [5 0 R] >>",
				"5 << /Type /Annot /Subtype /FreeText /Rect [10 10 90 40] /Contents (Note) /DA (0 g /Helv 12 Tf) /RD [1 2 3 4] >>")).getPath(), null);
		File xfdf = new File(dir, "fringe.xfdf");
		doc.exportXfdf(xfdf.getPath());
		// The integer RD entries come out as decimals in the fringe attribute.
		assertTrue(new String(Files.readAllBytes(xfdf.toPath())).contains("fringe=\"1.0,2.0,3.0,4.0\""));
	}

	@Test
	void readsAndCreatesBookmarks() throws Exception {
		Bookmark root = new PdfDocument(new ByteArrayInputStream(twoPages("")), null).getBookmarkRoot();
		assertEquals(2, root.getChildCount());
		assertEquals("Chapter 2", ((Bookmark) root.getChildAt(1)).getTitle());

		PdfDocument doc = new PdfDocument();
		doc.addBlankPage(100, 100);
		doc.createOutlines().addChild("Only");
		Bookmark back = new PdfDocument(save(doc, "outl.pdf").getPath(), null).getBookmarkRoot();
		assertEquals(1, back.getChildCount());
		assertEquals("Only", ((Bookmark) back.getChildAt(0)).getTitle());
	}

	@Test
	void setsDocumentInfo() throws Exception {
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(twoPages("")), null);
		DocumentInfo info = doc.getDocumentInfo();
		info.setTitle("New Title");
		info.setKeywords("k1 k2");
		// Drops milliseconds, since a PDF date keeps whole seconds; the 999 ms tolerance covers
		// the rest.
		Date date = new Date(1000L * (System.currentTimeMillis() / 1000));
		info.setCreationDate(date);
		doc.setDocumentInfo(info);
		DocumentInfo back = new PdfDocument(save(doc, "info.pdf").getPath(), null).getDocumentInfo();
		assertEquals("New Title", back.getTitle());
		// Fields left unset keep the fixture's values.
		assertEquals("An Author", back.getAuthor());
		assertEquals("k1 k2", back.getKeywords());
		assertEquals(date.getTime(), back.getCreationDate().getTime(), 999);
	}

	@Test
	void flattensForms() throws Exception {
		byte[] b = pdf("1 << /Type /Catalog /Pages 3 0 R /AcroForm << /Fields [5 0 R] >> >>", "2 << >>",
				"3 << /Type /Pages /Kids [4 0 R] /Count 1 >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 200 200] /Annots [5 0 R] >>",
				"5 << /Type /Annot /Subtype /Widget /FT /Tx /T (name) /V (x) /Rect [10 10 60 60] /P 4 0 R /AP << /N 6 0 R >> >>",
				"6 " + stream("/Type /XObject /Subtype /Form /BBox [0 0 50 50]", "0 0 1 rg 0 0 50 50 re f"));
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(b), null);
		assertNotNull(doc.getFormDocument());
		doc.flattenForms(true, true);
		// After flattening there is no form left to return.
		assertNull(doc.getFormDocument());
		PdfDocument back = new PdfDocument(save(doc, "flat.pdf").getPath(), null);
		assertEquals(0, back.getPageAnnotations(1).size());
		// The appearance is now page content: blue fills the widget's rect (where the watermark
		// leaves it) and nothing else.
		BufferedImage im = back.getPdfPage(0).renderImage(72);
		int inside = 0;
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				if (rgb(im, x, y) == 0x0000ff) {
					// The widget's rect runs from 10 to 60 in PDF space, where y runs up on a
					// 200-point page, so the image rows are 200 - 60 = 140 to 200 - 10 = 190.
					assertTrue(x >= 10 && x < 60 && y >= 140 && y < 190);
					inside++;
				}
		// The fill covers at most 50 x 50 = 2500 pixels, and more than 1000 of them must be blue.
		assertTrue(inside > 1000);
	}

	@Test
	void flattensFormsBehindAPopup() throws Exception {
		// the popup has no entry of its own among the page's annotations, so the widget is first there but second in Annots
		byte[] b = pdf("1 << /Type /Catalog /Pages 3 0 R /AcroForm << /Fields [5 0 R] >> >>", "2 << >>",
				"3 << /Type /Pages /Kids [4 0 R] /Count 1 >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 200 200] /Annots [7 0 R 5 0 R] >>",
				"5 << /Type /Annot /Subtype /Widget /FT /Tx /T (name) /V (x) /Rect [10 10 60 60] /P 4 0 R /AP << /N 6 0 R >> >>",
				"6 " + stream("/Type /XObject /Subtype /Form /BBox [0 0 50 50]", "0 0 1 rg 0 0 50 50 re f"),
				"7 << /Type /Annot /Subtype /Popup /Rect [100 100 150 150] >>");
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(b), null);
		doc.flattenForms(true, true);
		String text = new String(Files.readAllBytes(save(doc, "flat2.pdf").toPath()), StandardCharsets.ISO_8859_1);
		// The widget is gone from the saved file, but the popup annotation stays.
		assertFalse(text.contains("/Widget"));
		assertTrue(text.contains("/Popup"));
	}

	@Test
	void exportsPostScript() throws Exception {
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(twoPages("")), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// the number is the image formats' resolution, and changes nothing in PostScript
		doc.exportPs(out, 150, "PostScript");
		String ps = out.toString("ISO-8859-1");
		assertTrue(ps.startsWith("%!PS"), ps.substring(0, Math.min(20, ps.length())));
		// Splitting on the page comment yields one more part than there are pages, so 2 pages give
		// 3 parts.
		assertEquals(2, ps.split("%%Page: ").length - 1);
		// An unknown format name is refused.
		assertThrows(PDFException.class, () -> doc.exportPs(new ByteArrayOutputStream(), 3, "nonsense"));
	}
}
