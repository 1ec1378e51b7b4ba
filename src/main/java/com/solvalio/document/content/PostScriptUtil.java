/*
 * Turns a document into PostScript or image bytes on a caller's stream, and converts the pixel
 * sizes in image metadata into dots per inch. exportPostScript chooses the route from the language
 * string. PostScript goes to writePostScript, which checks print permission and runs a PrinterJob
 * bound to a stream print service on out. Any other name is treated as an ImageIO format for
 * writeImages, which renders each page at the given resolution. getResolution and readDpi are
 * separate from the export path.
 */
package com.solvalio.document.content;

import com.solvalio.annotations.ImageFormatWriter;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a whole document in a printer language (PostScript, through the JDK's stream print
 * service) or in an image format, one image per page, and reads image resolutions from image
 * metadata.
 */
public class PostScriptUtil {

	private static final String POSTSCRIPT_MIME = "application/postscript"; //$NON-NLS-1$

	/**
	 * Returns the horizontal and vertical resolution, in dots per inch, from the standard
	 * metadata tree of an image. A missing value gives 72.
	 */
	public static int[] getResolution(IIOMetadata metadata) {
		// 72 dpi is the default for each axis, and it is also returned when the standard metadata
		// tree is not available.
		int[] res = { 72, 72 };
		if (metadata == null || !metadata.isStandardMetadataFormatSupported())
			return res;
		// "javax_imageio_1.0" is the ImageIO standard metadata format, which stores pixel sizes as
		// HorizontalPixelSize and VerticalPixelSize nodes.
		Node root = metadata.getAsTree("javax_imageio_1.0"); //$NON-NLS-1$
		res[0] = readDpi(root, "HorizontalPixelSize", res[0]); //$NON-NLS-1$
		res[1] = readDpi(root, "VerticalPixelSize", res[1]); //$NON-NLS-1$
		return res;
	}

	/**
	 * The pixel size is in millimetres per pixel.
	 */
	private static int readDpi(Node root, String name, int def) {
		// Only the first node with this name is read.
		NodeList nodes = ((IIOMetadataNode) root).getElementsByTagName(name);
		if (nodes.getLength() == 0)
			return def;
		try {
			float mm = Float.parseFloat(((IIOMetadataNode) nodes.item(0)).getAttribute("value")); //$NON-NLS-1$
			// There are 25.4 mm to the inch, so a pixel size of 0.3528 mm gives 72 dpi and 0.0847
			// mm gives 300 dpi.
			int dpi = Math.round(25.4f / mm);
			// A result of zero or less, as from a negative size, falls back to the default.
			return dpi > 0 ? dpi : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Writes every page of the document to out.
	 * 
	 * @param lang
	 *            the printer language: "PostScript" (or "PS", or the MIME type
	 *            application/postscript), or else the name of an ImageIO image format
	 * @param version
	 *            for an image format the resolution in dots per inch; for PostScript it changes
	 *            nothing, as the JDK's PostScript stream output uses level 2 operators
	 */
	public static void exportPostScript(OutputStream out, PdfDocument doc, String lang, double version)
			throws PDFException, IOException {
		if (lang == null)
			throw new PDFException("No printer language given"); //$NON-NLS-1$
		// The language names are compared without regard to case.
		if (lang.equalsIgnoreCase("PostScript") || lang.equalsIgnoreCase("PS") //$NON-NLS-1$ //$NON-NLS-2$
				|| lang.equalsIgnoreCase(POSTSCRIPT_MIME)) {
			writePostScript(out, doc);
			return;
		}
		// Any other name is looked up as an ImageIO format name, and the first writer found is
		// used.
		Iterator writers = ImageIO.getImageWritersByFormatName(lang);
		if (!writers.hasNext())
			throw new PDFException("Unsupported printer language or image format: " + lang); //$NON-NLS-1$
		// For the image route, version is the rendering resolution.
		writeImages(out, doc, (ImageWriter) writers.next(), version);
	}

	private static void writePostScript(OutputStream out, PdfDocument doc)
			throws PDFException {
		PDFPermissions perms = doc.getPermissions();
		// Printing is refused only when permissions exist, the owner password was not entered, and
		// the print flag is off.
		if (perms != null && !perms.ownerPasswordEntered() && !perms.isPrintAllowed())
			throw new PDFPermissionException("No permission to print"); //$NON-NLS-1$
		// This asks for a service that accepts a Pageable and writes PostScript to a stream, not
		// one that sends to a physical printer.
		StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE, POSTSCRIPT_MIME);
		if (factories.length == 0)
			throw new PDFException("No PostScript stream printer available"); //$NON-NLS-1$
		try {
			PrinterJob job = PrinterJob.getPrinterJob();
			// Binding the stream print service to out makes job.print() write the PostScript
			// there.
			job.setPrintService(factories[0].getPrintService(out));
			job.setPageable(doc.getPageable(job));
			job.print();
		} catch (PrinterException e) {
			// Only the message of the PrinterException is carried into the PDFException.
			throw new PDFException("Error writing PostScript: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Renders each page at dpi. A format that holds several images (such as TIFF) gets one image
	 * per page; any other format can only take a one-page document. The JPEG writer takes a
	 * sequence as streams one after another, but a JPEG file holds one image.
	 */
	private static void writeImages(OutputStream out, PdfDocument doc, ImageWriter writer, double dpi)
			throws PDFException, IOException {
		int count = doc.getPageCount();
		// JPEG writers are excluded even if they report sequence support, so a JPEG export is
		// always a single image.
		boolean sequence = writer.canWriteSequence()
				&& !Arrays.asList(writer.getOriginatingProvider().getMIMETypes()).contains("image/jpeg"); //$NON-NLS-1$
		// The page count is checked before anything is written, so an unsupported multi-page
		// export leaves out empty.
		if (count > 1 && !sequence)
			throw new PDFException("The image format holds one page only"); //$NON-NLS-1$
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			// ImageIO requires prepareWriteSequence before writeToSequence and endWriteSequence
			// after the last page.
			if (sequence)
				writer.prepareWriteSequence(null);
			for (int i = 0; i < count; i++) {
				BufferedImage image = doc.getPdfPage(i).renderImage(dpi);
				// The resolution metadata travels with each image so that the written file records
				// the dpi it was rendered at.
				IIOImage iioImage = new IIOImage(image, null, ImageFormatWriter.resolutionMetadata(writer, image, dpi));
				if (sequence)
					writer.writeToSequence(iioImage, null);
				else
					writer.write(iioImage);
			}
			if (sequence)
				writer.endWriteSequence();
		} finally {
			// The writer is disposed and the image stream closed even when rendering fails part
			// way. The caller's out is only flushed afterwards, not closed.
			writer.dispose();
			ios.close();
		}
		out.flush();
	}
}
