/*
 * Builds small RC4-encrypted PDFs in memory and checks that PdfReader opens them. encryptedFile
 * computes the owner entry, the file key and the user entry with the pad, md5, rc4, slice and xor
 * helpers. enc derives each object's key from the file key for the strings and the stream it
 * writes. open parses the bytes through PdfStreamReader and PdfReader.load with a password
 * callback, and handler takes the security handler from the loaded trailer's Encrypt entry. ID and
 * P feed both the key derivation and the file's own /ID and /P entries, so the two must stay
 * consistent.
 */
package com.solvalio.pdf.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfReader;
import com.solvalio.pdf.parser.PdfStreamReader;
import com.solvalio.pdf.parser.PdfUtil;

/**
 * RC4-encrypted files, made here after the PDF specification's algorithms 2 to
 * 5, opened with the user and the owner password.
 */
class StandardSecurityHandlerTest {
	/**
	 * Bytes that pad appends to a password until it is 32 long. Revision 2 encrypts them whole as
	 * the user entry; revision 3 hashes them together with ID.
	 */
	static final byte[] PAD = { 0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56,
			(byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68, 0x3E, (byte) 0x80,
			0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A };
	/**
	 * Written twice into the trailer's /ID array and also hashed into the file key (and, for
	 * revision 3, into the user entry), so changing it in one place alone makes every password
	 * fail.
	 */
	static final byte[] ID = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
	/** print (bit 3) and fill forms (bit 9) only */
	static final int P = 0xFFFFF1C4;

	@Test
	void opensWithUserOrOwnerPassword() throws Exception {
		// Each pair is a revision and a key length in bits. 40 bits gives a 5-byte key and 128
		// bits a 16-byte key; revision 2 writes /V 1, the others /V 2.
		int[][] kinds = { { 2, 40 }, { 3, 128 }, { 3, 40 } };
		for (int[] kind : kinds) {
			byte[] file = encryptedFile(kind[0], kind[1], "user", "owner");

			// Info is object 3, encrypted with object 3's key, so getting the plain title back
			// proves the file key was derived correctly; the failure message names the revision.
			Dictionary trailer = open(file, "user");
			Dictionary info = (Dictionary) PdfObject.dereference(trailer.get("Info"));
			assertEquals("Secret title", PdfUtil.decodeString((StringObject) info.get("Title")), "R" + kind[0]);
			PdfStream content = (PdfStream) PdfObject.dereference(trailer.get("Content"));
			assertEquals("BT ET", new String(content.decodeData(), StandardCharsets.ISO_8859_1));
			// strings of a stream dictionary are decrypted too
			assertEquals("note", ((StringObject) content.get("Note")).asString());

			// The handler is whatever the trailer's Encrypt entry resolves to after load; opened
			// with the user password, the owner flag must be unset.
			PDFPermissions perms = handler(trailer).getPermissions();
			assertFalse(perms.ownerPasswordEntered());
			assertTrue(perms.isPrintAllowed());
			assertFalse(perms.isModifyAnnotsAllowed());
			assertFalse(perms.isAssembleDocumentAllowed());
			// revision 2 knows no bit 9
			assertEquals(kind[0] >= 3, perms.isFillFormFieldsAllowed());

			// The owner password must open the same file and set the owner flag, since /O was
			// built by encrypting the padded user password under a key from the owner password.
			trailer = open(file, "owner");
			info = (Dictionary) PdfObject.dereference(trailer.get("Info"));
			assertEquals("Secret title", PdfUtil.decodeString((StringObject) info.get("Title")));
			assertTrue(handler(trailer).getPermissions().ownerPasswordEntered());

			// A wrong password fails with this exact message; a null password gives open a null
			// handler, which also fails because the user password here is not empty.
			PDFException wrong = assertThrows(PDFException.class, () -> open(file, "guess"));
			assertEquals("Invalid password.", wrong.getMessage());
			assertThrows(PDFException.class, () -> open(file, null));

			// saved again, the file is encrypted with the same key
			ByteArrayOutputStream saved = new ByteArrayOutputStream();
			// PdfDocument reads the file with a user-password callback and writes it back. The
			// copy must still open with "user", and no plaintext "Secret" may appear anywhere in
			// its bytes.
			new PdfDocument(new ByteArrayInputStream(file), () -> "user".getBytes(StandardCharsets.ISO_8859_1)).write(saved);
			trailer = open(saved.toByteArray(), "user");
			info = (Dictionary) PdfObject.dereference(trailer.get("Info"));
			assertEquals("Secret title", PdfUtil.decodeString((StringObject) info.get("Title")));
			assertFalse(saved.toString(StandardCharsets.ISO_8859_1).contains("Secret"));
		}
	}

	@Test
	void emptyUserPasswordOpensWithoutAsking() throws Exception {
		// The empty user password means a null handler, with no prompt at all, must still load the
		// file.
		Dictionary trailer = open(encryptedFile(3, 128, "", "owner"), null);
		Dictionary info = (Dictionary) PdfObject.dereference(trailer.get("Info"));
		assertEquals("Secret title", PdfUtil.decodeString((StringObject) info.get("Title")));
		assertFalse(handler(trailer).requiresUserPassword());
		assertTrue(handler(trailer).requiresOwnerPassword());
	}

	@Test
	void withoutOwnerPasswordTheUserPasswordGuardsTheOwnerEntry() throws Exception {
		// Built directly with no owner password.
		StandardSecurityHandler ssh = new StandardSecurityHandler(null, "user", new PDFPermissions(P, false),
				new String(ID, StandardCharsets.ISO_8859_1).toCharArray());
		assertTrue(ssh.requiresOwnerPassword());
	}

	/**
	 * Casts the dereferenced Encrypt entry, so a load that left any other object there fails with
	 * ClassCastException.
	 */
	static StandardSecurityHandler handler(Dictionary trailer) throws PDFException {
		return (StandardSecurityHandler) PdfObject.dereference(trailer.get("Encrypt"));
	}

	static Dictionary open(byte[] file, String password) throws Exception {
		// A null password yields a null handler rather than one that returns null, which is what
		// the empty-password test relies on.
		IPasswordHandler ph = password == null ? null : () -> password.getBytes(StandardCharsets.ISO_8859_1);
		return PdfReader.load(PdfStreamReader.read(new ByteArrayInputStream(file)).attributes, ph);
	}

	/**
	 * Owner entry: MD5 of the padded owner password (rehashed 50 times for revision 3) is cut to n
	 * bytes and RC4-encrypts the padded user password. Revision 3 repeats RC4 19 more times with
	 * the key XORed by 1 to 19. For 128 bits n is 16; for 40 bits, 5.
	 */
	static byte[] encryptedFile(int rev, int bits, String user, String owner) throws Exception {
		int n = bits / 8;
		byte[] h = md5(pad(owner));
		if (rev >= 3)
			for (int i = 0; i < 50; i++)
				h = md5(h);
		byte[] o = rc4(slice(h, n), pad(user));
		if (rev >= 3)
			for (int i = 1; i <= 19; i++)
				o = rc4(xor(slice(h, n), i), o);

		// P goes in low byte first: 0xFFFFF1C4 becomes C4 F1 FF FF.
		byte[] key = md5(pad(user), o, new byte[] { (byte) P, (byte) (P >> 8), (byte) (P >> 16), (byte) (P >> 24) }, ID);
		// Each of revision 3's 50 rounds hashes only the first n bytes, and the slice after the
		// loop keeps n bytes, so a 40-bit key stays 5 bytes.
		if (rev >= 3)
			for (int i = 0; i < 50; i++)
				key = md5(slice(key, n));
		key = slice(key, n);

		byte[] u;
		// Revision 2 encrypts the padding once. Revision 3 encrypts the 16-byte MD5 of padding and
		// ID 20 times, and copyOf then fills the entry to 32 bytes with zeros.
		if (rev == 2) {
			u = rc4(key, PAD);
		} else {
			u = rc4(key, md5(PAD, ID));
			for (int i = 1; i <= 19; i++)
				u = rc4(xor(key, i), u);
			u = java.util.Arrays.copyOf(u, 32);
		}

		// The object numbers given to enc must match the numbers written below (Info 3, Content
		// 4), or decryption yields garbage.
		byte[] data = enc(key, 4, "BT ET");
		// The stream's /Length is the ciphertext length, which equals the plaintext length because
		// RC4 keeps the size.
		String file = "%PDF-1.4\n"
				+ "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
				+ "2 0 obj\n<< /Type /Pages /Kids [] /Count 0 >>\nendobj\n"
				+ "3 0 obj\n<< /Title <" + hex(enc(key, 3, "Secret title")) + "> >>\nendobj\n"
				+ "4 0 obj\n<< /Length " + data.length + " /Note <" + hex(enc(key, 4, "note")) + "> >>\nstream\n"
				+ new String(data, StandardCharsets.ISO_8859_1) + "\nendstream\nendobj\n"
				+ "5 0 obj\n<< /Filter /Standard /V " + (rev == 2 ? 1 : 2) + " /R " + rev + " /Length " + bits
				+ " /O <" + hex(o) + "> /U <" + hex(u) + "> /P " + P + " >>\nendobj\n"
				+ "trailer\n<< /Root 1 0 R /Info 3 0 R /Content 4 0 R /Encrypt 5 0 R /ID [<" + hex(ID) + "> <" + hex(ID)
				+ ">] >>\nstartxref\n0\n%%EOF\n";
		return file.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Algorithm 1: the object's key encrypts its strings and streams. */
	static byte[] enc(byte[] key, int num, String text) throws Exception {
		// The object key is the MD5 of the file key plus the object number's low byte, two zero
		// number bytes and a zero two-byte generation. It is cut to key length + 5, at most 16: a
		// 5-byte key gives 10 bytes, a 16-byte key gives 16.
		byte[] objKey = md5(key, new byte[] { (byte) num, 0, 0, 0, 0 });
		return rc4(slice(objKey, Math.min(key.length + 5, 16)), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static byte[] pad(String pw) {
		byte[] b = pw.getBytes(StandardCharsets.ISO_8859_1);
		byte[] r = new byte[32];
		// Passwords up to 32 bytes are copied, then PAD fills the rest from its start; "user"
		// keeps 4 bytes and takes 28 of PAD.
		System.arraycopy(b, 0, r, 0, Math.min(32, b.length));
		System.arraycopy(PAD, 0, r, b.length, 32 - Math.min(32, b.length));
		return r;
	}

	/**
	 * Digests the parts in order, as if they were concatenated.
	 */
	static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] p : parts)
			md.update(p);
		return md.digest();
	}

	/**
	 * RC4 is symmetric, so the ENCRYPT_MODE result also serves as decryption.
	 */
	static byte[] rc4(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return c.doFinal(data);
	}

	static byte[] slice(byte[] b, int n) {
		// Truncates, or pads with zeros when n is larger than the array.
		return java.util.Arrays.copyOf(b, n);
	}

	/**
	 * XORs every byte of a copy with v; the revision 3 loops pass 1 to 19.
	 */
	static byte[] xor(byte[] b, int v) {
		byte[] r = b.clone();
		for (int i = 0; i < r.length; i++)
			r[i] ^= v;
		return r;
	}

	/**
	 * Lower-case hex for PDF hex strings; %02x on a byte prints its unsigned value, so -1 gives
	 * ff.
	 */
	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}
}
