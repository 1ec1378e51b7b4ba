/*
 * Turns JBIG2 page data, plus optional shared globals, into a Vector of PackedBitmaps. The
 * jbig2-imageio reader decodes each image, and each image is then copied into a bitmap pixel by
 * pixel. Any failure, whether in the library or during the copy, comes out as a Jbig2Exception
 * carrying the original message.
 */
package com.solvalio.jbig2.decoder;

import com.solvalio.bitmap.PackedBitmap;
import com.solvalio.jbig2.error.Jbig2Exception;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Decodes JBIG2 data into PackedBitmaps (1 = black), one per page. The decoding is handed on to
 * the jbig2-imageio library.
 */
public class Jbig2Decoder {

	/**
	 * @param globals the JBIG2Globals segments, or null
	 * @param data the page segments
	 * @param embedded true for the PDF-embedded organisation (no file header); the library
	 *            recognises the organisation itself
	 */
	public static Vector decode(byte[] globals, byte[] data, boolean embedded) throws Jbig2Exception {
		try {
			JBIG2ImageReader reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
			if (globals != null)
				reader.setGlobals(reader.processGlobals(ImageIO.createImageInputStream(new ByteArrayInputStream(globals))));
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));

			Vector pages = new Vector();
			// The true argument lets the reader scan the whole stream to count the pages.
			int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++) {
				BufferedImage image = reader.read(i, reader.getDefaultReadParam());
				PackedBitmap page = new PackedBitmap(image.getWidth(), image.getHeight());
				for (int y = 0; y < image.getHeight(); y++) {
					for (int x = 0; x < image.getWidth(); x++) {
						int rgb = image.getRGB(x, y);
						// A pixel becomes black when its R+G+B sum is below 384, an average under
						// 128: black (sum 0) is set, white (sum 765) is not.
						page.setPixel(x, y, ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 384);
					}
				}
				pages.add(page);
			}
			return pages;
		} catch (Exception e) {
			throw new Jbig2Exception("JBIG2 decoding failed: " + e.getMessage());
		}
	}
}
