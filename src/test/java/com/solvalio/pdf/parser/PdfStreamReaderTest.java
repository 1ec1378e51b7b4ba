package com.solvalio.pdf.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;

/**
 * Hand-written PDF and FDF files parsed into their objects.
 */
class PdfStreamReaderTest {

	static final String BODY = "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"
			+ "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
			+ "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n"
			+ "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >>\nendobj\n"
			+ "4 0 obj\n<< /Length 5 >>\nstream\nBT ET\nendstream\nendobj\n"
			+ "xref\n0 5\n0000000000 65535 f \n0000000015 00000 n \n0000000064 00000 n \n"
			+ "0000000121 00000 n \n0000000210 00000 n \n"
			+ "trailer\n<< /Size 5 /Root 1 0 R /ID [<0102> <0102>] >>\nstartxref\n260\n%%EOF\n";

	static Dictionary load(String file) throws Exception {
		NamedResource nr = PdfStreamReader.read(bytes(file));
		return PdfReader.load(nr.attributes, null);
	}

	static ByteArrayInputStream bytes(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	static Dictionary deref(PdfObject o) throws PDFException {
		return (Dictionary) PdfObject.dereference(o);
	}

	@Test
	void readsClassicFile() throws Exception {
		NamedResource nr = PdfStreamReader.read(bytes(BODY));
		assertEquals("%PDF-1.4", nr.name);
		assertEquals("1.4", nr.subtype);

		Dictionary trailer = PdfReader.load(nr.attributes, null);
		Dictionary pages = deref(deref(trailer.get("Root")).get("Pages"));
		assertEquals("1", pages.get("Count").toString());
		Dictionary page = deref(((PdfArray) pages.get("Kids")).get(0));
		assertSame(pages, deref(page.get("Parent")));
		PdfStream contents = (PdfStream) PdfObject.dereference(page.get("Contents"));
		assertEquals("BT ET", new String(contents.decodeData(), StandardCharsets.ISO_8859_1));
	}

	@Test
	void laterUpdateReplacesObjectsAndTrailer() throws Exception {
		String update = "4 0 obj\n<< >>\nstream\nq Q\nendstream\nendobj\n"
				+ "5 0 obj\n<< /Title (Updated) >>\nendobj\n"
				+ "xref\n0 1\n0000000000 65535 f \n4 2\n0000000300 00000 n \n0000000350 00000 n \n"
				+ "trailer\n<< /Size 6 /Root 1 0 R /Info 5 0 R /Prev 260 >>\nstartxref\n400\n%%EOF\n";
		Dictionary trailer = load(BODY + update);

		Dictionary page = deref(((PdfArray) deref(deref(trailer.get("Root")).get("Pages")).get("Kids")).get(0));
		PdfStream contents = (PdfStream) PdfObject.dereference(page.get("Contents"));
		assertEquals("q Q", new String(contents.decodeData(), StandardCharsets.ISO_8859_1));
		assertEquals("Updated", ((StringObject) deref(trailer.get("Info")).get("Title")).asString());
		// the ID only the first trailer has is kept
		assertNotNull(trailer.get("ID"));
		assertEquals("6", trailer.get("Size").toString());
	}

	@Test
	void readsXrefStreamAndObjectStream() throws Exception {
		String pagesObj = "<< /Type /Pages /Kids [3 0 R] /Count 1 >> ";
		String objects = pagesObj + "<< /Type /Page /Parent 2 0 R >>";
		String header = "2 0 3 " + pagesObj.length() + " ";
		byte[] packed = deflate(header + objects);
		String file = "%PDF-1.5\n"
				+ "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
				+ "5 0 obj\n<< /Type /ObjStm /N 2 /First " + header.length() + " /Filter /FlateDecode /Length "
				+ packed.length + " >>\nstream\n" + new String(packed, StandardCharsets.ISO_8859_1) + "\nendstream\nendobj\n"
				+ "6 0 obj\n<< /Type /XRef /Size 7 /W [1 2 1] /Index [0 7] /Root 1 0 R /ID [<0a0b> <0a0b>] /Length 4 >>\nstream\n"
				+ "\u0001\u0000\u000f\u0000\nendstream\nendobj\n"
				+ "startxref\n120\n%%EOF\n";
		Dictionary trailer = load(file);

		assertNull(trailer.get("W"));
		assertNull(trailer.get("Index"));
		assertNotNull(trailer.get("ID"));
		Dictionary pages = deref(deref(trailer.get("Root")).get("Pages"));
		assertEquals("Pages", pages.get("Type").toString());
		Dictionary page = deref(((PdfArray) pages.get("Kids")).get(0));
		assertSame(pages, deref(page.get("Parent")));
	}

	@Test
	void readsFdfWithoutXref() throws Exception {
		String fdf = "%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [<< /T (name) /V (Ann) >>] >> >>\nendobj\n"
				+ "trailer\n<< /Root 1 0 R >>\n%%EOF\n";
		NamedResource nr = PdfStreamReader.readWithHeader(bytes(fdf), "%FDF-");
		assertEquals("1.2", nr.subtype);
		Dictionary trailer = PdfReader.load(nr.attributes, null);
		Dictionary field = deref(((PdfArray) deref(deref(trailer.get("Root")).get("FDF")).get("Fields")).get(0));
		assertEquals("Ann", ((StringObject) field.get("V")).asString());

		assertThrows(PDFException.class, () -> PdfStreamReader.read(bytes(fdf)));
	}

	static byte[] deflate(String s) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
			out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		}
		return bos.toByteArray();
	}
}
