/*
 * Builds a trailer whose info dictionary holds every kind of object, including escaped strings,
 * numbers, a name, a binary stream and a reference back to itself. It writes them as PdfDocument
 * would and parses the bytes again with PdfStreamReader and PdfReader. The plain test also checks
 * the cross-reference offsets. The encrypted test sends the same objects through a
 * StandardSecurityHandler and reads them back with both the user and the owner password.
 */
package com.solvalio.pdf.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.security.StandardSecurityHandler;

/**
 * Objects written the way PdfDocument saves a file, and read back.
 */
class PdfWriterTest {

	/** The steps of PdfDocument.writeDocument. */
	static byte[] save(Dictionary trailer, StandardSecurityHandler encryption) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PdfOutputStream pw = new PdfOutputStream(bos);
		PdfWriter writer = new PdfWriter(pw, 1, encryption);
		pw.writeString("%PDF-1.4\n");
		trailer.remove("prev");
		// Referenced objects go out before the table, so each already has a byte offset when the
		// xref table is written.
		trailer.writeRefs(writer);
		// The offset taken just before the table is the number later printed after startxref.
		long xrefOffset = pw.getPosition();
		writer.getXrefTable().write(pw);
		// The extra entry counts object 0. With the two objects of sample(), Size becomes 3, which
		// matches the "0 3" subsection header checked below.
		trailer.put("Size", new NumberObject(writer.getXrefTable().getEntryCount() + 1));
		pw.writeString("trailer\n");
		trailer.writeTo(writer, -1, -1);
		pw.writeString("\nstartxref\n" + xrefOffset + "\n%%EOF\n");
		pw.flush();
		return bos.toByteArray();
	}

	static Dictionary sample() throws Exception {
		Dictionary info = new Dictionary();
		// The title mixes parentheses, a backslash, accented letters and a newline, so the string
		// writer must escape it.
		info.put("Title", new StringObject("(A) \\ \u00e9t\u00e9\n"));
		// These characters lie outside ISO-8859-1, so they come back through PdfUtil.decodeString
		// rather than asString.
		info.put("Subject", new StringObject("\u4e2d\u6587"));
		// A hex string holding NUL and 0xFF checks that raw character values survive.
		info.put("Hex", new StringObject(new char[] { 0, 0xFF, 'a' }, StringObject.HEX));
		PdfArray values = new PdfArray();
		values.add(new NumberObject(-42));
		values.add(new PdfReal(2.5));
		values.add(new PdfBoolean(true));
		values.add(new NullObject());
		// The space, '#', '/' and parentheses inside the name must all be escaped when it is
		// written.
		values.add(new NameObject("A B#41/(C)"));
		info.put("Values", values);
		PdfStream stream = new PdfStream(new Dictionary());
		// The "end\n" bytes let the encrypted test prove that the stream data was not written in
		// the clear.
		stream.setData(new byte[] { 0, (byte) 0xFF, 'e', 'n', 'd', '\n', (byte) 0x80 });
		info.put("Data", new IndirectRef(stream));
		// a reference cycle is written once
		info.put("Self", new IndirectRef(info));

		Dictionary trailer = new Dictionary();
		trailer.put("Info", new IndirectRef(info));
		// assertSample expects Prev to be absent after the save.
		trailer.put("Prev", new NumberObject(1234));
		PdfArray id = new PdfArray();
		// The encrypted test uses the first ID string when it builds the security handler.
		id.add(new StringObject("0123456789abcdef"));
		id.add(new StringObject("0123456789abcdef"));
		trailer.put("ID", id);
		return trailer;
	}

	static Dictionary read(byte[] file, String password) throws Exception {
		// With no password, a null supplier is passed in place of a lambda that yields the bytes.
		return PdfReader.load(PdfStreamReader.read(new ByteArrayInputStream(file)).attributes,
				password == null ? null : () -> password.getBytes(StandardCharsets.ISO_8859_1));
	}

	static void assertSample(Dictionary trailer) throws Exception {
		assertNull(trailer.get("Prev"));
		Dictionary info = (Dictionary) PdfObject.dereference(trailer.get("Info"));
		assertEquals("(A) \\ \u00e9t\u00e9\n", ((StringObject) info.get("Title")).asString());
		assertEquals("\u4e2d\u6587", PdfUtil.decodeString((StringObject) info.get("Subject")));
		assertArrayEquals(new char[] { 0, 0xFF, 'a' }, ((StringObject) info.get("Hex")).getChars());
		PdfArray values = (PdfArray) info.get("Values");
		assertEquals(-42, ((NumberObject) values.get(0)).getValue());
		assertEquals(2.5, ((PdfReal) values.get(1)).getValue(), 1e-9);
		assertTrue(((PdfBoolean) values.get(2)).getValue());
		assertTrue(values.get(3) instanceof NullObject);
		assertEquals("A B#41/(C)", ((NameObject) values.get(4)).getValue());
		PdfStream stream = (PdfStream) PdfObject.dereference(info.get("Data"));
		assertArrayEquals(new byte[] { 0, (byte) 0xFF, 'e', 'n', 'd', '\n', (byte) 0x80 }, stream.decodeData());
		// The self-reference must resolve to the same dictionary instance, which proves the cycle
		// was rebuilt rather than copied.
		assertSame(info, PdfObject.dereference(info.get("Self")));
	}

	@Test
	void writtenObjectsReadBack() throws Exception {
		Dictionary trailer = sample();
		byte[] file = save(trailer, null);
		String text = new String(file, StandardCharsets.ISO_8859_1);
		// two objects, each listed once, at the offsets the table gives
		assertTrue(text.contains("xref\n0 3\n"));
		// Takes the digits on the line that follows "startxref\n", which is ten characters long.
		int xref = Integer.parseInt(text.substring(text.lastIndexOf("startxref\n") + 10).trim().split("\n")[0]);
		assertTrue(text.startsWith("xref", xref));
		// "xref\n" (5 bytes) plus "0 3\n" (4) plus the 20-byte entry for object 0 gives 29. The
		// first ten characters after that are object 1's offset.
		int first = Integer.parseInt(text.substring(xref + 29, xref + 39));
		assertTrue(text.startsWith("1 0 obj", first));

		assertSample(read(file, null));
	}

	@Test
	void encryptedOnWriteAndReadBack() throws Exception {
		Dictionary trailer = sample();
		char[] id = ((StringObject) ((PdfArray) trailer.get("ID")).get(0)).getChars();
		StandardSecurityHandler ssh = new StandardSecurityHandler("owner", "user", new PDFPermissions(0xFFFFFFC4, false), id);
		trailer.put("Encrypt", new IndirectRef(ssh));
		byte[] file = save(trailer, ssh);
		// Encryption must scramble the stream bytes, so the plain "end\n" sequence may not appear
		// anywhere in the file.
		assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("end\n"));

		assertSample(read(file, "user"));
		Dictionary byOwner = read(file, "owner");
		assertSample(byOwner);
		StandardSecurityHandler read = (StandardSecurityHandler) PdfObject.dereference(byOwner.get("Encrypt"));
		// Opening with the owner password must be recorded in the permissions read from the file.
		assertTrue(read.getPermissions().ownerPasswordEntered());
		assertEquals(0xFFFFFFC4, read.getPermissions().getPermFlag());
	}

	@Test
	void datesWrittenAndReadBack() {
		// whole seconds, whatever the clock's milliseconds while parsing
		assertEquals(1101946842000L, PdfUtil.parsePdfDate("D:20041201162042-08'00'").getTime());
		java.util.Date date = new java.util.Date(1101946842000L);
		// Formatting a date and parsing it again must give back the same instant.
		assertEquals(date, PdfUtil.parsePdfDate(new String(PdfUtil.toPdfDate(date).getChars())));
	}
}
