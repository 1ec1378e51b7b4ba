/*
 * Wraps a render Document and forwards text queries to it. getPageText and getPageBlocks take
 * 1-based page numbers. getAllText and getTextBlocks loop over every page and gather the per-page
 * results into one String or one Vector. The licence methods forward to LicenseCheck with this
 * class's mode value, 22, and getProductName reads the process-wide level kept there, which is
 * shared with the image extractor.
 */
package com.solvalio.text;

import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.render.Document;

import java.applet.Applet;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public class PdfTextExtractor {
	/**
	 * Assigned once by each constructor; every query in this class goes through it.
	 */
	private Document extractor;

	private static final String VERSION = "jPDFText v1.20";
	private static final String DEMO_VERSION = "jPDFText v1.20 - Demo Version";

	/**
	 * Constructs a <code>PdfTextExtractor</code> from an InputStream.
	 * 
	 * @param is
	 *            input stream of the PDF file.
	 * @param passwordHandler
	 *            password handler for PDF documents
	 */
	public PdfTextExtractor(InputStream is, IPasswordHandler passwordHandler) throws PDFException {
		// The stream and password handler are handed straight to Document; reading and decryption
		// happen there.
		extractor = new Document(is, passwordHandler);
	}

	/**
	 * Constructs a <code>PdfTextExtractor</code> from a String representing a file path.
	 * 
	 * @param strFilePath
	 *            a String representing a file path.
	 * @param passwordHandler
	 *            password handler for PDF documents
	 */
	public PdfTextExtractor(String strFilePath, IPasswordHandler passwordHandler) throws PDFException {
		extractor = new Document(strFilePath, passwordHandler);
	}

	/**
	 * Constructs a <code>PdfTextExtractor</code> from a URL.
	 * 
	 * @param pdfURL
	 *            URL that points to the PDF file.
	 * @param passwordHandler
	 *            password handler for PDF documents
	 */
	public PdfTextExtractor(URL pdfURL, IPasswordHandler passwordHandler) throws PDFException {
		extractor = new Document(pdfURL, passwordHandler);
	}

	/**
	 * Returns an instance of Document Info
	 * 
	 * @return an instance of Document Info
	 */
	public DocumentInfo getDocumentInfo() {
		return extractor.getDocumentInfo();
	}

	/**
	 * Loads the document info of the PDF read from the given InputStream.
	 * 
	 * @param instream
	 *            input stream of the PDF file.
	 * @param passwordHandler
	 *            password handler for PDF documents
	 */
	public static DocumentInfo loadDocumentInfo(InputStream instream, IPasswordHandler passwordHandler) throws PDFException {
		// Static, so document info can be read from a stream without building an extractor.
		return Document.load(instream, passwordHandler);
	}

	/**
	 * Returns the string provided by the underlying document.
	 */
	public String getDocumentString() {
		// Returned exactly as the Document gives it.
		return extractor.getDocumentString();
	}

	/**
	 * Returns the number of pages in this document.
	 * 
	 * @return the number of pages in this document.
	 */
	public int getPageCount() {
		return extractor.getPageCount();
	}

	/**
	 * Return all text from this document. Pages are in the order in which they appear in the document. Pages are separated by
	 * '\n'.
	 * 
	 * @return the text in this document. Pages are in the order in which they appear in the document. Pages are separated by
	 *         '\n'.
	 */
	public String getAllText() throws PDFException {
		if (extractor != null) {
			StringBuffer sb = new StringBuffer();
			// getPageCount is called again on each pass, and the 0-based loop index is turned into
			// 1-based page numbers.
			for (int i = 0; i < getPageCount(); i++) {
				// The i + 1 offset means pages 1 to getPageCount() are read, never page 0.
				sb.append(getPageText(i + 1));
				// A newline goes between pages but not after the last one: three pages give text1,
				// newline, text2, newline, text3. No pages give an empty string.
				if (i != getPageCount() - 1)
					sb.append("\n");
			}

			return sb.toString();
		}

		return null;
	}

	/**
	 * Returns the text content of the specified page.
	 * 
	 * @return the text content of the specified page.
	 */
	public String getPageText(int page) throws PDFException {
		if (extractor != null)
			return extractor.getPageText(page);

		return null;
	}

	/**
	 * This method applies a license key to this component based on the host of the applet's document base
	 * 
	 * @param key
	 *            The license key
	 * @param app
	 */
	public static void applyAppletKey(String key, Applet app) {
		// 8 * 2 + 6 is mode 22, which differs from the 24 used by PdfImageExtractor. A product key
		// decoded for one class therefore fails decodeKey for the other, yet the level set through
		// either one is shared.
		LicenseCheck.verifyAppletHost(key, (byte) (8 * 2 + 6), app);
	}

	/**
	 * This method applies a license key to this component
	 * 
	 * @param key
	 *            The license key
	 */
	public static void applyLicenseKey(String key) {
		// Goes through the same applyKey sequence with mode 22, so it resets the shared level
		// before trying the key.
		LicenseCheck.applyKey(key, (byte) (8 * 2 + 6));
	}

	/**
	 * Returns the product name, marked as demo version when unlicensed.
	 * 
	 * @return the Product Name
	 */
	public static String getProductName() {
		if (LicenseCheck.isUnlicensed())
			return DEMO_VERSION;

		return VERSION;
	}

	/**
	 * Returns the text blocks of all pages, in the order in which the pages appear in the document.
	 * 
	 * @return a vector of all text blocks from this document.
	 * @throws PDFException
	 */
	public Vector getTextBlocks() throws PDFException {
		if (extractor != null) {
			Vector vTextBlocks = new Vector();
			for (int i = 0; i < getPageCount(); i++) {
				// Pages are visited from 1 upward and each page's blocks are appended in order, so
				// the result is grouped page by page.
				vTextBlocks.addAll(getPageBlocks(i + 1));
			}

			return vTextBlocks;
		}

		return null;

	}

	/**
	 * Returns the text blocks for the specified page.
	 * 
	 * @return the text blocks for the specified page.
	 * @throws PDFException
	 */
	public Vector getPageBlocks(int page) throws PDFException {
		// Blocks come from getPageGraphics on the Document, using the same 1-based page number as
		// getPageText.
		if (extractor != null)
			return extractor.getPageGraphics(page);
		return null;
	}
}
