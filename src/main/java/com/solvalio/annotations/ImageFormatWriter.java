/*
 * Writes a BufferedImage in a named ImageIO format with its resolution in the metadata. PNG goes
 * to PngWriter; any other format uses the first ImageIO writer found for it. resolutionMetadata
 * takes the route each format needs: the JFIF density for JPEG, PngWriter.setResolution for PNG
 * metadata, and the standard pixel-size tree for the rest. When a format cannot hold a resolution,
 * null metadata makes the writer use its defaults.
 */
package com.solvalio.annotations;

import com.solvalio.pdf.PDFException;
import com.sun.imageio.plugins.png.PNGMetadata;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image in any format ImageIO has a writer for, with the resolution in the image
 * metadata where the format can hold it. PNG goes through PngWriter.
 */
public class ImageFormatWriter {
	/**
	 * Native metadata format name of the JPEG writer; it is used both to recognise that writer and
	 * to edit its tree.
	 */
	private static final String JPEG_METADATA = "javax_imageio_jpeg_image_1.0"; //$NON-NLS-1$

	public static void write(OutputStream out, BufferedImage image, String format, double dpi) throws IOException, PDFException {
		// The format name is matched ignoring case, so "PNG" goes this way too.
		if ("png".equalsIgnoreCase(format)) { //$NON-NLS-1$
			PngWriter.writePng(out, image, dpi);
			return;
		}
		Iterator writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext())
			throw new PDFException("No writer available for image format " + format); //$NON-NLS-1$
		// Only the first writer is used; other writers for the same format are not tried.
		ImageWriter writer = (ImageWriter) writers.next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(new IIOImage(image, null, resolutionMetadata(writer, image, dpi)));
		} finally {
			// The writer is disposed and the image stream closed even when writing fails; the
			// flush below runs only on success.
			writer.dispose();
			ios.close();
		}
		out.flush();
	}

	/**
	 * Returns the writer's default metadata with the resolution set to dpi, or null when the
	 * format keeps no resolution.
	 */
	public static IIOMetadata resolutionMetadata(ImageWriter writer, BufferedImage image, double dpi) {
		// Default metadata for this image's type and the writer's default parameters; null,
		// read-only metadata, or metadata without the standard format cannot take a resolution.
		IIOMetadata md = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writer.getDefaultWriteParam());
		if (md == null || md.isReadOnly() || !md.isStandardMetadataFormatSupported())
			return null;
		try {
			if (JPEG_METADATA.equals(md.getNativeMetadataFormatName())) {
				// The JPEG writer does not turn the standard pixel size into the JFIF density
				// correctly, so dots per inch are set there directly.
				IIOMetadataNode tree = (IIOMetadataNode) md.getAsTree(JPEG_METADATA);
				IIOMetadataNode jfif = (IIOMetadataNode) tree.getElementsByTagName("app0JFIF").item(0); //$NON-NLS-1$
				// In JFIF, resUnits 1 means dots per inch; the densities are rounded, so 72.4 dpi
				// is stored as 72.
				jfif.setAttribute("resUnits", "1"); //$NON-NLS-1$ //$NON-NLS-2$
				jfif.setAttribute("Xdensity", Long.toString(Math.round(dpi))); //$NON-NLS-1$
				jfif.setAttribute("Ydensity", Long.toString(Math.round(dpi))); //$NON-NLS-1$
				// setFromTree replaces the native metadata with the edited tree.
				md.setFromTree(JPEG_METADATA, tree);
				return md;
			}
			if (md instanceof PNGMetadata) {
				// The PNG writer does not turn the standard pixel size into pHYs correctly either.
				PngWriter.setResolution((PNGMetadata) md, dpi);
				return md;
			}
			// The standard tree gives the pixel size in millimetres.
			String mm = Double.toString(25.4 / dpi);
			IIOMetadataNode h = new IIOMetadataNode("HorizontalPixelSize"); //$NON-NLS-1$
			h.setAttribute("value", mm); //$NON-NLS-1$
			IIOMetadataNode v = new IIOMetadataNode("VerticalPixelSize"); //$NON-NLS-1$
			v.setAttribute("value", mm); //$NON-NLS-1$
			IIOMetadataNode dim = new IIOMetadataNode("Dimension"); //$NON-NLS-1$
			dim.appendChild(h);
			dim.appendChild(v);
			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0"); //$NON-NLS-1$
			root.appendChild(dim);
			// mergeTree adds the Dimension entries to the existing standard metadata rather than
			// replacing it.
			md.mergeTree("javax_imageio_1.0", root); //$NON-NLS-1$
		} catch (IIOInvalidTreeException e) {
			// An invalid tree gives null, so the image is still written, only without a
			// resolution.
			return null;
		} catch (RuntimeException e) {
			// Some writers' metadata cannot take a partial tree; the image is then written
			// without a resolution.
			return null;
		}
		return md;
	}
}
