/*
 * Wraps one PdfDocument and forwards each call to it, either to the whole document or to the page
 * returned by getPdfPage for the given index. The constructor picks the source: an empty document,
 * or one read from a file path, a stream or a URL with a password handler. Later calls import
 * images into that document, render pages or regions to BufferedImages, write pages as image data
 * to streams or files, and save the document. The static key methods change a process-wide level
 * kept in LicenseCheck, and getProductName reads that level, so every instance sees the same
 * licence state.
 */
package com.solvalio.images;

import com.solvalio.document.PdfDocument;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.PDFException;

import java.applet.Applet;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class PdfImageExtractor {
	private static final String VERSION = "jPDFImages v1.00";
	private static final String DEMO_VERSION = "jPDFImages v1.00 - Demo Version";
	/**
	 * Set once by each constructor and never reassigned, so every method works on the document
	 * chosen at construction.
	 */
	private PdfDocument document;

	/**
	 * Starts from an empty document, which the import methods below can then fill.
	 */
	public PdfImageExtractor() throws PDFException {
		document = new PdfDocument();
	}

	public PdfImageExtractor(String strFilePath, IPasswordHandler passwordHandler) throws PDFException {
		document = new PdfDocument(strFilePath, passwordHandler);
	}

	public PdfImageExtractor(InputStream in, IPasswordHandler passwordHandler) throws PDFException {
		document = new PdfDocument(in, passwordHandler);
	}

	public PdfImageExtractor(URL url, IPasswordHandler passwordHandler) throws PDFException {
		document = new PdfDocument(url, passwordHandler);
	}

	public DocumentInfo getDocumentInfo() {
		return document.getDocumentInfo();
	}

	public static void applyLicenseKey(String key) {
		// 8 * 3 is mode 24; the product-key path in LicenseCheck accepts a key only when its
		// decrypted mode byte equals this value, so a key made for mode 22 fails that path here.
		LicenseCheck.applyKey(key, (byte) (8 * 3));
	}

	public static void applyAppletKey(String key, Applet app) {
		// Passes the same mode value, 24, as applyLicenseKey.
		LicenseCheck.verifyAppletHost(key, (byte) (8 * 3), app);
	}

	/**
	 * Returns the product name, marked as demo version when unlicensed.
	 * 
	 * @return the Product Name
	 */
	public static String getProductName() {
		// The level lives in LicenseCheck and is shared by the whole process, so a key accepted
		// through either extractor class changes this result. A later applyKey call that fails
		// resets it to 0.
		if (LicenseCheck.isUnlicensed())
			return DEMO_VERSION;

		return VERSION;
	}

	/**
	 * Return the image of the specified page.
	 * 
	 * @return the image of the specified page.
	 */
	public BufferedImage renderPage(int nPageIndex) {
		// getRotatedImage takes no scale argument, so the image size is whatever the page object
		// produces, unlike the zoom overload below.
		return (document.getPdfPage(nPageIndex)).getRotatedImage();
	}

	/**
	 * Return the image of the specified page scaled to given zoom
	 * 
	 * @return the image of the specified page
	 */
	public BufferedImage renderPage(int nPageIndex, double dZoom) {
		// Zoom becomes a resolution by multiplying by 72: zoom 1.0 passes 72 and zoom 2.0 passes
		// 144.
		return (document.getPdfPage(nPageIndex)).renderImage(dZoom * 72.0);
	}

	/**
	 * Return the image of the specified region
	 * 
	 * @return the image of the specified region
	 */
	public BufferedImage renderRegion(int nPageIndex, Rectangle2D rcRegion, double dResolution) {
		// The reverse conversion: dots per inch is divided by 72 before it reaches the page, so
		// 144 becomes 2.0 and 72 becomes 1.0.
		return (document.getPdfPage(nPageIndex)).renderRegion(rcRegion, dResolution / 72.0);
	}
	
	/**
	 * Returns the width of the specified page.
	 */
	public double getPageWidth(int nPageIndex) {
		// Returned as getMediaWidth reports it, with no zoom or resolution applied; getPageHeight
		// does the same for height.
		return (document.getPdfPage(nPageIndex)).getMediaWidth();
	}
	
	/**
	 * Returns the height of the specified page.
	 */
	public double getPageHeight(int nPageIndex) {
		return (document.getPdfPage(nPageIndex)).getMediaHeight();
	}
	
	/**
	 * Return the number of pages in the document.
	 * 
	 * @return the number of pages in the document
	 */
	public int getPageCount() {
		return document.getPageCount();
	}

	/**
	 * Write an image of the specified page to an OutputStream.
	 * 
	 * @param dResolution
	 *            The dots per inch of the output.
	 */
	public void writeImage(int nPageIndex, OutputStream os, double dResolution) throws IOException, PDFException {
		(document.getPdfPage(nPageIndex)).writeImage(os, dResolution);
	}

	/**
	 * Write an image of the specified page to a file.
	 * 
	 * @param dResolution
	 *            The dots per inch of the output.
	 */
	public void writeImage(int nPageIndex, String strFileName, double dResolution) throws IOException, PDFException {
		// FileOutputStream creates or truncates the file here, before the page is fetched or
		// rendered.
		FileOutputStream fos = new FileOutputStream(strFileName);
		(document.getPdfPage(nPageIndex)).writeImage(fos, dResolution);
		fos.close();
	}

	/**
	 * Write an image of the specified page to an OutputStream.
	 * 
	 * @param dResolution
	 *            The dots per inch of the output.
	 * @param fJPGQuality
	 *            The quality of the JPEG output.
	 */
	public void writeImage(int nPageIndex, OutputStream os, double dResolution, float fJPGQuality) throws IOException {
		(document.getPdfPage(nPageIndex)).writeJpeg(os, dResolution, fJPGQuality);
	}

	/**
	 * Write an image of the specified page to a file.
	 * 
	 * @param dResolution
	 *            The dots per inch of the output.
	 * @param fJPGQuality
	 *            The quality of the JPEG output.
	 */
	public void writeImage(int nPageIndex, String strFileName, double dResolution, float fJPGQuality) throws IOException {
		// Same file pattern, but the quality value goes straight to writeJpeg. Unlike the other
		// writeImage overloads, the two JPEG ones do not declare PDFException.
		FileOutputStream fos = new FileOutputStream(strFileName);
		(document.getPdfPage(nPageIndex)).writeJpeg(fos, dResolution, fJPGQuality);
		fos.close();
	}

	/**
	 * Write an image of the specified page to an OutputStream.
	 * 
	 * @param os
	 *            The OutputStream where the image is sent
	 * @param dResolution
	 *            The dots per inch of the output.
	 * @param strImageFormat
	 *            The image format name
	 */
	public void writeImage(int nPageIndex, OutputStream os, double dResolution, String strImageFormat) throws IOException, PDFException {
		(document.getPdfPage(nPageIndex)).writeImageFormat(os, dResolution, strImageFormat);
	}

	/**
	 * Write an image of the specified page to a file.
	 * 
	 * @param strFileName
	 *            The output file
	 * @param dResolution
	 *            The dots per inch of the output.
	 * @param strImageFormat
	 *            The image format name
	 */
	public void writeImage(int nPageIndex, String strFileName, double dResolution, String strImageFormat) throws IOException, PDFException {
		// The format name is passed to writeImageFormat unchanged; this class does not check it.
		FileOutputStream fos = new FileOutputStream(strFileName);
		(document.getPdfPage(nPageIndex)).writeImageFormat(fos, dResolution, strImageFormat);
		fos.close();
	}

	/**
	 * Writes the whole document to an OutputStream at the given resolution and image format.
	 * 
	 * @param os
	 *            The OutputStream where the output is sent
	 */
	public void writeImage(OutputStream os, double dResolution, String strImageFormat) throws PDFException, IOException {
		// Goes through document.exportPs instead of a single page, so these two overloads take no
		// page index and cover the whole document.
		document.exportPs(os, dResolution, strImageFormat);
	}

	/**
	 * Writes the whole document to a file at the given resolution and image format.
	 * 
	 * @param strFileName
	 *            The output file
	 */
	public void writeImage(String strFileName, double dResolution, String strImageFormat) throws PDFException, IOException {
		// The file is created or truncated before exportPs runs.
		FileOutputStream fos = new FileOutputStream(strFileName);
		document.exportPs(fos, dResolution, strImageFormat);
		fos.close();
	}

	/**
	 * Opens a TIFF file.
	 */
	public void openFile(String strTiffPath) throws PDFException, IOException {
		// This method and the three import methods below each forward a path to a different
		// PdfDocument import call, all on the one document held in the field.
		document.importTiff(strTiffPath);
	}

	/**
	 * Imports an image file.
	 * 
	 * @param strFilePath - Absolute path to the image to be imported
	 */
	public void loadFromFile(String strFilePath) throws PDFException, IOException {
		document.importFile(strFilePath);
	}
	
	/**
	 * Imports an image file using the given page flags.
	 * 
	 * @param strFilePath - Absolute path to the image to be imported
	 * @param nPageFlags - Options used to translate the image into a page
	 */
	public void openFileWithFlags(String strFilePath, int nPageFlags) throws PDFException, IOException {
		// nPageFlags is forwarded unchanged to importImageScaled; its meaning is decided there.
		document.importImageScaled(strFilePath, nPageFlags);
	}
	

	/**
	 * Use an image from the file system.
	 */
	public void openFromPath(String strPNGPath) throws PDFException, IOException {
		document.importPng(strPNGPath);
	}
	
	
	/**
	 * Writes the document to an output stream.
	 */
	public void saveTo(OutputStream os) throws IOException, PDFException {
		// saveTo writes to a stream the caller supplies, while saveFile hands a path to
		// document.save.
		document.write(os);
	}
	
	/**
	 * Saves the document to a file (full path).
	 * @param strFilePath full path to the file to save 
	 */
	public void saveFile(String strFilePath) throws IOException, PDFException {
		document.save(strFilePath);
	}
	
	
}
