package com.solvalio.render;

import static com.solvalio.document.TestPdfs.pdfTrailer;
import static com.solvalio.document.TestPdfs.rgb;
import static com.solvalio.document.TestPdfs.stream;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.viewer.PageView;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A hand-written PDF read by render.Document, its pages drawn into images and checked at known pixels.
 */
class PageRenderTest {

	static final String PAGE1 = "q 0 1 0 rg 100 100 50 50 re W n 80 80 100 100 re f Q\n"
			+ "q 1 0 0 rg 10 10 50 50 re f Q 0 90 5 10 re f\n"
			+ "0 0 1 RG 4 w 100 190 m 160 190 l S\n"
			+ "q 1 0 0 1 170 170 cm 0 g 0 0 20 20 re f Q\n"
			+ "q 1 0 0 1 10 170 cm /Fm1 Do 1 0 0 1 100 0 cm Q\n"
			+ "q 20 0 0 10 40 170 cm BI /W 2 /H 1 /CS /RGB /BPC 8 ID \u00ff\u00ff\u0000\u00ff\u0000\u00ff EI Q\n"
			+ "q 20 0 0 20 70 165 cm /Im1 Do Q\n"
			+ "BT /F1 12 Tf 10 120 Td (World) Tj ET\n"
			+ "BT /F1 12 Tf 10 140 Td (Hello) Tj ET";

	static Document document() throws Exception {
		String shading = "<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 100 0] "
				+ "/Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >>";
		byte[] b = pdfTrailer("", "1 << /Type /Catalog /Pages 2 0 R >>",
				"2 << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R 6 0 R 14 0 R] /Count 5 /Resources << /Shading << /Sh1 " + shading + " >> >> >>",
				"3 << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 7 0 R /Resources << /Font << /F1 10 0 R >> "
						+ "/XObject << /Fm1 8 0 R /Im1 9 0 R >> >> >>",
				"4 << /Type /Page /Parent 2 0 R /MediaBox [0 0 100 50] /Contents 11 0 R /Resources << /Shading << >> >> >>",
				"5 << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Rotate 90 /Contents 12 0 R >>",
				"6 << /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Annots [13 0 R] >>",
				"7 " + stream("", PAGE1),
				"8 " + stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", "0 0 1 rg 0 0 20 20 re f"),
				"9 " + stream("/Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 8", "\u0000\u0080"),
				"10 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"11 " + stream("", "/Sh1 sh"),
				"12 " + stream("", "1 0 0 rg 0 0 100 100 re f"),
				"13 << /Type /Annot /Subtype /Widget /FT /Tx /Rect [10 10 50 30] >>",
				"14 << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 12 0 R >>");
		return new Document(new ByteArrayInputStream(b), null);
	}

	@Test
	void drawsContentStream() throws Exception {
		// Drawn at twice the page size, which keeps the demo watermark in the bottom right corner.
		BufferedImage im = document().getPage(0).renderImage(400, 400, true);
		assertEquals(0x00ff00, rgb(im, 250, 150), "fill inside the clip");
		assertEquals(0xffffff, rgb(im, 180, 220), "fill outside the clip");
		assertEquals(0xff0000, rgb(im, 70, 330), "red fill");
		assertEquals(0x000000, rgb(im, 4, 210), "Q restores the black fill colour and drops the clip");
		assertEquals(0x0000ff, rgb(im, 260, 20), "blue stroke");
		assertEquals(0x000000, rgb(im, 360, 40), "square moved by cm");
		assertEquals(0x0000ff, rgb(im, 40, 40), "form XObject");
		assertEquals(0xffffff, rgb(im, 240, 50), "a cm after Do leaves the form in place");
		assertEquals(0xffff00, rgb(im, 90, 50), "inline image, left pixel");
		assertEquals(0xff00ff, rgb(im, 110, 50), "inline image, right pixel");
		assertEquals(0x000000, rgb(im, 150, 50), "image XObject, left pixel");
		assertEquals(0x808080, rgb(im, 170, 50), "image XObject, right pixel");
		int dark = 0;
		for (int x = 20; x < 100; x++)
			for (int y = 100; y < 122; y++)
				if ((rgb(im, x, y) & 0xff) < 0x80)
					dark++;
		assertTrue(dark > 80, "text drawn: " + dark);
	}

	@Test
	void collectsTextInReadingOrder() throws Exception {
		Document doc = document();
		String text = doc.getPageText(1);
		assertTrue(text.indexOf("Hello") >= 0 && text.indexOf("Hello") < text.indexOf("World"), text);
		// A selection rectangle over the upper line selects only its words; getAllText hands the selection back and clears it.
		PageView page = doc.getPage(0);
		assertEquals("Hello", page.getTextSelection(new Rectangle2D.Double(0, 50, 100, 12)).getText().trim());
		assertEquals("Hello", page.getAllText().getText().trim());
		assertNull(page.getAllText());
		// A page without /Contents has no text, and its widget (no AcroForm in the file) did not stop the load.
		assertEquals("", doc.getPageText(4).trim());
	}

	@Test
	void widgetMissingFromAcroFormGetsItsOwnField() throws Exception {
		// The page finds /AcroForm in the catalog and builds a field from the widget annotation itself.
		byte[] b = pdfTrailer("", "1 << /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [] /DR << >> >> >>",
				"2 << /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"3 << /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Annots [4 0 R] >>",
				"4 << /Type /Annot /Subtype /Widget /FT /Tx /T (name) /V (Ann) /Rect [10 10 90 30] >>");
		Vector annots = new Document(new ByteArrayInputStream(b), null).getPage(0).getTextRuns();
		assertEquals(1, annots.size());
		assertTrue(annots.get(0) instanceof FormWidget);
	}

	@Test
	void shadingWithoutClipUsesParentResources() throws Exception {
		BufferedImage im = document().getPage(1).renderImage(100, 50, true);
		int left = im.getRGB(2, 25), right = im.getRGB(97, 25);
		assertTrue((left >> 16 & 0xff) > 200 && (left & 0xff) < 50, Integer.toHexString(left));
		assertTrue((right >> 16 & 0xff) < 50 && (right & 0xff) > 200, Integer.toHexString(right));
	}

	@Test
	void rotatedPageSwapsWidthAndHeight() throws Exception {
		PageView page = document().getPage(2);
		assertEquals(90, page.getRotation());
		BufferedImage im = page.renderImage(100, 200, true);
		// The left half of the 200x100 page turns clockwise to the top of the 100x200 image.
		assertEquals(0xff0000, rgb(im, 50, 50));
		assertEquals(0xff0000, rgb(im, 5, 5));
		assertEquals(0xffffff, rgb(im, 50, 150));
	}

	@Test
	void printTurnsLandscapePageOntoPortraitPaper() throws Exception {
		// Turned a quarter and expanded to the 300x400 imageable area: the 200x100 page is drawn twice as
		// large, its red left half covering x 100-300, y 0-200 of the paper.
		PageFormat pf = new PageFormat();
		Paper paper = new Paper();
		paper.setSize(300, 400);
		paper.setImageableArea(0, 0, 300, 400);
		pf.setPaper(paper);
		BufferedImage im = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = im.createGraphics();
		g2.setColor(java.awt.Color.white);
		g2.fillRect(0, 0, 300, 400);
		document().getPage(4).printPage(g2, pf, new PrintSettings(true, false, true, false));
		g2.dispose();
		assertEquals(0xff0000, rgb(im, 120, 100));
		assertEquals(0xff0000, rgb(im, 290, 190));
		assertEquals(0xffffff, rgb(im, 50, 100));
		assertEquals(0xffffff, rgb(im, 200, 300));
	}

	@Test
	void formTakesTheLineWidthOfEachDraw() throws Exception {
		byte[] b = pdfTrailer("", "1 << /Type /Catalog /Pages 2 0 R >>", "2 << /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"3 << /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R /Resources << /XObject << /Fm1 5 0 R >> >> >>",
				"4 " + stream("", "8 w /Fm1 Do 1 w 1 0 0 1 50 0 cm /Fm1 Do"),
				"5 " + stream("/Type /XObject /Subtype /Form /BBox [0 80 20 100]", "0 90 m 20 90 l S"));
		BufferedImage im = new Document(new ByteArrayInputStream(b), null).getPage(0).renderImage(400, 400, true);
		assertEquals(0x000000, rgb(im, 40, 28), "first draw, 8 wide");
		assertEquals(0xffffff, rgb(im, 240, 28), "second draw, 1 wide");
	}

	@Test
	void selectsTextAfterATextArrayOfNumbersOnly() throws Exception {
		assertEquals("Hello", selection("BT /F1 12 Tf 10 140 Td [-250] TJ (Hello) Tj ET", 100));
	}

	@Test
	void selectionKeepsTheRunAfterADuplicate() throws Exception {
		// "Hello" drawn twice, 1 unit apart, then "World" further on the same line
		assertEquals("Hello World", selection("BT /F1 12 Tf 10 140 Td (Hello) Tj 1 0 Td (Hello) Tj 39 0 Td (World) Tj ET", 200));
	}

	/** The text selected in a strip 12 high across a page of 200 x 200 with the given content. */
	static String selection(String content, int width) throws Exception {
		byte[] b = pdfTrailer("", "1 << /Type /Catalog /Pages 2 0 R >>", "2 << /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"3 << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"4 " + stream("", content), "5 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		PageView page = new Document(new ByteArrayInputStream(b), null).getPage(0);
		return page.getTextSelection(new Rectangle2D.Double(0, 50, width, 12)).getText().trim();
	}
}
