package com.solvalio.security;

import com.solvalio.document.PdfDocument;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Represents a PDF document to which encryption settings and a password can be applied,
 * and which can be saved to a file or written to an output stream.
 */
public class SecuredDocument {

	/**
	 * getProductName picks between these two names.
	 */
	private static final String PRODUCT_NAME = "jPDFSecure v1.11";
	private static final String DEMO_PRODUCT_NAME = "jPDFSecure v1.11 - Demo Version";
	
	/**
	 * Set by every constructor. If the PdfDocument constructor throws, no SecuredDocument is
	 * created. The methods below still treat null as "no document" and then do nothing or return
	 * false or null.
	 */
	private PdfDocument document;
	
	public SecuredDocument(String file, IPasswordHandler ph) throws PDFException {
		document = new PdfDocument(file, ph);
	}

	public SecuredDocument(InputStream inputStream, IPasswordHandler ph) throws PDFException {
		document = new PdfDocument(inputStream, ph);
	}

	public SecuredDocument(URL url, IPasswordHandler ph) throws PDFException {
		document = new PdfDocument(url, ph);
	}

	/**
	 * Hands all four arguments to the document unchanged. With no document, nothing happens and
	 * nothing is thrown.
	 * 
	 * @param currentOwnerPassword the owner password the document is encrypted with now, verified
	 *            before new encryption replaces it (ignored when the document is not encrypted)
	 */
	public void encrypt(String userPassword, String ownerPassword, PDFPermissions pdfPermissions, String currentOwnerPassword) throws PDFException {
		if (document != null) {
			document.encrypt(userPassword, ownerPassword, pdfPermissions, currentOwnerPassword);
		}
	}

	/**
	 * Asks the underlying document whether the owner password has been entered.
	 * 
	 * @return false if there is no underlying document.
	 */
	public boolean isOpen() {
		if (document != null) {
			return document.isOwnerPasswordEntered();
		}
		
		return false;
	}

	/**
	 * Returns the document information
	 * 
	 * @return PDF document information
	 */
	public DocumentInfo getDocumentInfo() {
		return document.getDocumentInfo();
	}

	/**
	 * Returns the document permissions
	 * @return PDF document permissions
	 */
	public PDFPermissions getPermissions() {
		if (document != null) {
			return document.getPermissions();
		}
		
		return null;
	}


	/**
	 * Determines if document is a secure document.
	 * 
	 * @return true if this document is encrypted.
	 */
	public boolean isEncrypted() {
		if (document != null) {
			return document.hasEncryptionRestrictions();
		}
		
		return false;
	}

	/**
	 * Saves this document to the given file name.
	 * 
	 * @param fileName target PDF file.
	 */
	public void saveToFile(String fileName) throws IOException, PDFException {
		if (document != null) {
			document.save(fileName);
		}
	}

	/**
	 * Writes this document to the given output stream.
	 */
	public void writeTo(OutputStream outputStream) throws IOException, PDFException {
		if (document != null) {
			document.write(outputStream);
		}
	}
	
	/**
	 * Configures the license key.
	 */
	public static void setLicenseKey(String key) {
		// Both overloads pass the same byte value to LicenseCheck, so keep them in step.
		LicenseCheck.applyKey(key, (byte) 20);
	}
	
	/**
	 * Configures the license key for use inside an applet.
	 */
	public static void setLicenseKey(String key, Applet applet) {
		LicenseCheck.verifyAppletHost(key, (byte) 20, applet);
	}
	
	/**
	 * Returns the product name.
	 * @return String of product name
	 */
	public static String getProductName() {
		// The demo name is returned whenever LicenseCheck.isDebug() is true.
		return LicenseCheck.isDebug() ? DEMO_PRODUCT_NAME : PRODUCT_NAME;
	}

	/**
	 * The names cross over: this reports document.isEncrypted(), while isEncrypted() above reports
	 * hasEncryptionRestrictions().
	 */
	public boolean isRestricted() {
		if (document != null) {
			return document.isEncrypted();
		}
		return false;
	}

	/**
	 * Any PDFException from decrypt propagates to the caller.
	 */
	public void setPassword(String pwd) throws PDFException {
		if (document != null) {
			document.decrypt(pwd);
		}
	}

}
