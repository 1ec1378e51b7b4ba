/*
 * Writes a BufferedImage as PNG to a stream and records its physical resolution in the pHYs chunk.
 * writePng takes the first PNG writer that ImageIO offers and attaches metadata filled in by
 * setResolution. It writes through a memory-cached image stream, closes that stream, and then
 * flushes the caller's stream.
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
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class PngWriter {

	public static void writePng(OutputStream out, BufferedImage im, double resolution) throws PDFException, IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("PNG"); //$NON-NLS-1$

		if (!writers.hasNext())
			throw new PDFException("No TIFF Writers Available."); //$NON-NLS-1$

		ImageWriter iw = writers.next();
		ImageWriteParam param = iw.getDefaultWriteParam();
		PNGMetadata md = new PNGMetadata();
		setResolution(md, resolution);

		MemoryCacheImageOutputStream os = new MemoryCacheImageOutputStream(out);
		iw.setOutput(os);

		// No stream metadata is given, so only the per-image pHYs metadata is written.
		iw.write(null, new IIOImage(im, null, md), param);

		os.flush();
		// Closing the cache stream releases its cache but leaves out open for the caller.
		os.close();
		out.flush();
	}

	static void setResolution(PNGMetadata md, double resolution) {
		// pHYs stores pixels per meter (unit specifier 1 = meter)
		int pixelsPerMeter = (int) Math.ceil(resolution / .0254f);
		md.pHYs_pixelsPerUnitXAxis = pixelsPerMeter;
		md.pHYs_pixelsPerUnitYAxis = pixelsPerMeter;
		md.pHYs_unitSpecifier = 1;
		md.pHYs_present = true;
	}

}
