/*
 * Runs text and document-info extraction over small generated PDFs through the PdfTextExtractor
 * facade. It checks page counts, 1-based page text, word blocks, the replaced word of unlicensed
 * output, the file header and escaped title strings.
 */
package com.solvalio.text;

import static com.solvalio.document.TestPdfs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Text and document info read through the PdfTextExtractor facade.
 */
class PdfTextExtractorTest {

	static PdfTextExtractor extractor(byte[] pdf) throws PDFException {
		return new PdfTextExtractor(new ByteArrayInputStream(pdf), null);
	}

	@Test
	void extractsAllTextAndPageText() throws Exception {
		PdfTextExtractor ex = extractor(twoPages(""));
		assertEquals(2, ex.getPageCount());
		assertTrue(ex.getPageText(1).startsWith("Hello World"));
		assertTrue(ex.getPageText(2).startsWith("Second"));
		String all = ex.getAllText();
		// Page one's text must come before the first newline and page two's after it.
		assertTrue(all.indexOf("Hello World") < all.indexOf("\n") && all.indexOf("Second") > all.indexOf("\n"), all);
		// The document has only two pages, so asking for page 3 must throw.
		assertThrows(PDFException.class, () -> ex.getPageText(3));
	}

	@Test
	void extractsTextBlocks() throws Exception {
		PdfTextExtractor ex = extractor(twoPages(""));
		Vector page1 = ex.getPageBlocks(1);
		assertEquals("Hello", page1.get(0));
		assertEquals("World", page1.get(1));
		Vector all = ex.getTextBlocks();
		assertTrue(all.indexOf("Second") > all.indexOf("World"));

		// Unlicensed, every 20th word is replaced.
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < 30; i++)
			words.append("w").append(i).append(' ');
		// Writes a single page that shows the thirty words w0 to w29 in one text run.
		byte[] b = pdf("1 << /Type /Catalog /Pages 3 0 R >>", "2 << >>", "3 << /Type /Pages /Kids [4 0 R] /Count 1 >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 600 100] /Contents 5 0 R /Resources << /Font << /F1 6 0 R >> >> >>",
				"5 " + stream("", "BT /F1 8 Tf 10 50 Td (" + words + ") Tj ET"),
				"6 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		Vector blocks = extractor(b).getPageBlocks(1);
		assertEquals("w19", blocks.get(19));
		// Block 20 becomes "Demo", while blocks 19 and 21 keep their own words.
		assertEquals("Demo", blocks.get(20));
		assertEquals("w21", blocks.get(21));
	}

	@Test
	void readsDocumentInfo() throws Exception {
		PdfTextExtractor ex = extractor(twoPages(""));
		assertEquals("The Title", ex.getDocumentInfo().getTitle());
		assertEquals("%PDF-1.4", ex.getDocumentString());
		// The static loader reads the document info straight from a stream, without building an
		// extractor.
		DocumentInfo info = PdfTextExtractor.loadDocumentInfo(new ByteArrayInputStream(twoPages("")), null);
		assertEquals(2, info.getPageCount());
		assertEquals("An Author", info.getAuthor());
		// an escaped bracket inside a nested pair leaves the nesting as it is
		byte[] nested = pdf("1 << /Type /Catalog /Pages 3 0 R >>", "2 << /Title (a (b\\) c) d) >>",
				"3 << /Type /Pages /Kids [4 0 R] /Count 1 >>", "4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 100 100] >>");
		// The escaped ')' does not close the inner pair, so the literal ends at the last unescaped
		// ')'.
		assertEquals("a (b) c) d", extractor(nested).getDocumentInfo().getTitle());
	}
}
