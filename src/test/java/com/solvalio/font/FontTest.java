package com.solvalio.font;

import static com.solvalio.document.TestPdfs.pdf;
import static com.solvalio.function.PdfObjects.parse;
import static com.solvalio.function.PdfObjects.stream;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solvalio.font.type1.support.Encoding;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.Document;
import com.solvalio.render.TextState;
import com.solvalio.render.ops.RenderContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * Fonts made by FontFactory2 from font dictionaries: encodings, ToUnicode maps, an embedded
 * TrueType program (DejaVuSans from the machine's fonts-dejavu-core; skipped when it is absent)
 * and a Type 3 font drawn on a page.
 */
class FontTest {
	static final Path DEJAVU = Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	static BaseFont font(Dictionary dict, double size) throws Exception {
		return new FontFactory2().getFont(dict, size, null);
	}

	static String text(BaseFont font, String codes) {
		return font.layoutText(codes.toCharArray(), new TextState()).getText();
	}

	@Test
	void differencesMapCodesToUnicode() throws Exception {
		BaseFont helvetica = font((Dictionary) parse("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding "
				+ "<< /BaseEncoding /WinAnsiEncoding /Differences [65 /bullet /Euro 97 /uni263A] >> >>"), 12);
		assertEquals("\u2022\u20ac\u20ac\u263aC", text(helvetica, "AB\u0080aC"));

		// the appearance writer turns text back into the codes of the encoding
		assertArrayEquals(new byte[] { 97, 'x', '?' }, helvetica.getEncoding().encode("\u263ax\u2713", false));
		// the shared WinAnsi table is left as it was
		assertEquals('A', Encoding.forName("WinAnsiEncoding").encodeChar('A'));

		// StandardEncoding has the typographic quote at 0x27; Symbol maps to Greek
		assertEquals("\u2019", text(font((Dictionary) parse("<< /Subtype /Type1 /BaseFont /Times-Roman "
				+ "/Encoding << /BaseEncoding /StandardEncoding >> >>"), 12), "'"));
		assertEquals('\u03b1', Encoding.forName("Symbol").encodeChar('a'));
		// without an Encoding entry a standard font keeps its own: StandardEncoding, or Symbol's
		assertEquals("\u2019\u00d8", text(font((Dictionary) parse("<< /Subtype /Type1 /BaseFont /Helvetica >>"), 12), "'\u00e9"));
		assertEquals("\u03b1", text(font((Dictionary) parse("<< /Subtype /Type1 /BaseFont /Symbol >>"), 12), "a"));
	}

	@Test
	void standardFontsWithoutWidthsHaveTheStandardWidths() throws Exception {
		BaseFont courier = font((Dictionary) parse("<< /Subtype /Type1 /BaseFont /Courier >>"), 10);
		assertEquals(courier.measureWidth("iii".toCharArray(), new TextState()), courier.measureWidth("WWW".toCharArray(), new TextState()), 1e-6);
		// Helvetica: W 944, space 278, i 222 thousandths
		BaseFont helvetica = font((Dictionary) parse("<< /Subtype /Type1 /BaseFont /Helvetica >>"), 10);
		assertEquals(49.42, helvetica.measureWidth("WWWW iiii".toCharArray(), new TextState()), 1e-6);
	}

	@Test
	void toUnicodeMapWinsForTextExtraction() throws Exception {
		String cmap = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
				+ "1 begincodespacerange <00> <FF> endcodespacerange\n"
				+ "2 beginbfchar <01> <0041> <02> <00660069> endbfchar\n"
				+ "1 beginbfrange <10> <12> <0061> endbfrange\n"
				+ "endcmap CMapName currentdict /CMap defineresource pop end end";
		Dictionary dict = (Dictionary) parse("<< /Subtype /Type1 /BaseFont /Helvetica >>");
		dict.put("ToUnicode", parse(stream("", cmap)));
		assertEquals("Afiac", text(font(dict, 10), "\u0001\u0002\u0010\u0012"));
	}

	static Dictionary embeddedDejaVu(String fontDict) throws Exception {
		assumeTrue(Files.exists(DEJAVU), "fonts-dejavu-core is not installed");
		Dictionary descriptor = (Dictionary) parse("<< /Type /FontDescriptor /FontName /DejaVuSans /Flags 32 "
				+ "/FontBBox [-1021 -463 1793 1232] /Ascent 928 /Descent -236 >>");
		PdfStream program = new PdfStream();
		program.setData(Files.readAllBytes(DEJAVU));
		descriptor.put("FontFile2", program);
		Dictionary dict = (Dictionary) parse(fontDict);
		PdfArray descendants = (PdfArray) dict.get("DescendantFonts");
		(descendants == null ? dict : (Dictionary) descendants.get(0)).put("FontDescriptor", descriptor);
		return dict;
	}

	@Test
	void embeddedTrueTypeGivesWidthsAndOutlines() throws Exception {
		BaseFont dejavu = font(embeddedDejaVu("<< /Subtype /TrueType /BaseFont /DejaVuSans /Encoding /WinAnsiEncoding >>"), 100);
		// advances of A (1401) and of the Euro sign, code 0x80 in WinAnsi (1303), at 2048 units per em
		assertEquals(1401 * 100 / 2048.0, dejavu.measureWidth("A".toCharArray(), new TextState()), 1e-9);
		assertEquals(1303 * 100 / 2048.0, dejavu.charWidth('\u0080'), 1e-9);

		// the outline of A drawn at size 100 on the baseline y = 80: apex, feet, and the empty top corner
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 100, 100);
		g.translate(0, 80);
		RenderContext rc = new RenderContext(g);
		rc.setFillPaint(Color.black);
		assertEquals(1401 * 100 / 2048.0, dejavu.drawText("A".toCharArray(), rc, new TextState(), null), 1e-9);
		assertEquals(0, image.getRGB(34, 12) & 0xffffff);
		assertEquals(0, image.getRGB(3, 79) & 0xffffff);
		assertEquals(0, image.getRGB(64, 79) & 0xffffff);
		assertEquals(0xffffff, image.getRGB(5, 12) & 0xffffff);
	}

	@Test
	void type0FontReadsTwoByteCodes() throws Exception {
		BaseFont type0 = font(embeddedDejaVu("<< /Subtype /Type0 /BaseFont /DejaVuSans /Encoding /Identity-H "
				+ "/DescendantFonts [<< /Subtype /CIDFontType2 /BaseFont /DejaVuSans /CIDToGIDMap /Identity "
				+ "/CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /W [36 [500]] >>] >>"), 10);
		// CIDs 36, 36 and 37 from six bytes; widths from W, else the default DW of 1000
		assertEquals(5 + 5 + 10, type0.measureWidth("\u0000\u0024\u0000\u0024\u0000\u0025".toCharArray(), new TextState()), 1e-9);
	}

	@Test
	void type0TextIsExtractedThroughItsTwoByteToUnicodeCodes() throws Exception {
		// a Type0 font whose CID font program is not there; ToUnicode maps <03B4> and <03D5> to Cyrillic
		String cmap = "begincmap 1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
				+ "2 beginbfchar <002B> <0048> <03B4> <041F> endbfchar 1 beginbfrange <03D5> <03D5> <0440> endbfrange endcmap";
		String content = "BT /F1 12 Tf 10 50 Td <002B03B403D5> Tj ET BT /F2 12 Tf 10 20 Td (Plain) Tj ET";
		byte[] file = pdf("1 << /Type /Catalog /Pages 3 0 R >>", "2 << >>", "3 << /Type /Pages /Kids [4 0 R] /Count 1 >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 200 100] /Contents 5 0 R /Resources << /Font << /F1 6 0 R "
						+ "/F2 << /Subtype /Type1 /BaseFont /Helvetica >> >> >> >>",
				"5 " + stream("", content),
				"6 << /Subtype /Type0 /BaseFont /NoSuchFont /Encoding /Identity-H /ToUnicode 7 0 R /DescendantFonts [<< /Subtype "
						+ "/CIDFontType2 /BaseFont /NoSuchFont /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> "
						+ "/FontDescriptor << /Type /FontDescriptor /FontName /NoSuchFont /Flags 32 >> >>] >>",
				"7 " + stream("", cmap));
		String text = new com.solvalio.text.PdfTextExtractor(new ByteArrayInputStream(file), null).getPageText(1);
		assertTrue(text.contains("H\u041f\u0440") && text.contains("Plain"), text);
	}

	@Test
	void type3GlyphsAreDrawnFromTheirProcedures() throws Exception {
		// glyph /sq: a 100 x 100 square with an advance of 150, at 0.01 per unit and size 20: 20 wide, 30 apart,
		// in one string and in the strings of a text array alike
		for (String text : new String[] { "(aa) Tj", "[(a) (a)] TJ" }) {
			byte[] file = pdf("1 << /Type /Catalog /Pages 3 0 R >>", "2 << >>", "3 << /Type /Pages /Kids [4 0 R] /Count 1 >>",
					"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 200 200] /Contents 5 0 R /Resources << /Font << /F1 6 0 R >> >> >>",
					"5 " + stream("", "BT /F1 20 Tf 120 20 Td " + text + " ET"),
					"6 << /Type /Font /Subtype /Type3 /FontBBox [0 0 100 100] /FontMatrix [0.01 0 0 0.01 0 0] /CharProcs << /sq 7 0 R >> "
							+ "/Encoding << /Type /Encoding /Differences [97 /sq] >> /FirstChar 97 /LastChar 97 /Widths [150] >>",
					"7 " + stream("", "150 0 0 0 100 100 d1 0 0 100 100 re f"));
			BufferedImage page = new Document(new ByteArrayInputStream(file), null).getPage(0).renderImage(200, 200, true);
			assertEquals(0, page.getRGB(130, 169) & 0xffffff);
			assertEquals(0xffffff, page.getRGB(145, 169) & 0xffffff);
			assertEquals(0, page.getRGB(160, 169) & 0xffffff);
			assertEquals(0xffffff, page.getRGB(175, 169) & 0xffffff);
		}
	}
}
