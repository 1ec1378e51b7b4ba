/*
 * Encrypts an unprotected two-page file through SecuredDocument and saves it to a temporary file.
 * The file is then reopened from a path with the user password and with a wrong password, and from
 * a URL with the owner password. The owner's copy is written to a stream after setPassword and
 * reread without a password handler.
 */
package com.solvalio.security;

import static com.solvalio.document.TestPdfs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Encrypting, saving and reopening a file through the SecuredDocument facade.
 */
class SecuredDocumentTest {
	@TempDir
	File dir;

	@Test
	void encryptsSavesAndReopens() throws Exception {
		// An unencrypted file reports no restriction before encrypt.
		SecuredDocument doc = new SecuredDocument(new ByteArrayInputStream(twoPages("")), null);
		assertFalse(doc.isRestricted());
		// Printing and changing are refused (bits 3 and 4 cleared).
		doc.encrypt("u", "o", new PDFPermissions(PDFPermissions.ALL & ~12, false), null);
		File f = new File(dir, "s.pdf");
		doc.saveToFile(f.getPath());

		// The callbacks return the password bytes in the platform charset, which is the same for
		// these ASCII passwords.
		SecuredDocument user = new SecuredDocument(f.getPath(), () -> "u".getBytes());
		assertTrue(user.isRestricted());
		assertTrue(user.isEncrypted());
		PDFPermissions p = user.getPermissions();
		assertFalse(p.isPrintAllowed());
		assertFalse(p.isChangeDocumentAllowed());
		assertTrue(p.isExtractTextGraphicsAllowed());
		assertFalse(p.ownerPasswordEntered());
		assertEquals("The Title", user.getDocumentInfo().getTitle());
		// A wrong password must already fail in the constructor.
		assertThrows(PDFException.class, () -> new SecuredDocument(f.getPath(), () -> "x".getBytes()));

		SecuredDocument owner = new SecuredDocument(f.toURI().toURL(), () -> "o".getBytes());
		assertTrue(owner.getPermissions().ownerPasswordEntered());
		// After setPassword, the written copy opens with a null handler and reports no
		// restriction.
		owner.setPassword("o");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		owner.writeTo(out);
		assertFalse(new SecuredDocument(new ByteArrayInputStream(out.toByteArray()), null).isRestricted());
	}
}
