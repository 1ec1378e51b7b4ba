/*
 * Holds a JPEG 2000 image stream and decodes it lazily through the platform's ImageIO readers,
 * caching the result under a soft reference. The stream is decoded only up to the JPXDecode
 * filter, which leaves the JPEG 2000 codestream for ImageIO. When no reader handles it or anything
 * fails, a blank gray image of the declared size is returned instead.
 */
package com.solvalio.image;

import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;

public class JpxImage extends PdfImage {
	private int width;
	private int height;
	private byte[] data;
	private SoftReference cachedImage;
	/**
	 * Caches the InputStream class for the reflective lookup, shared by all instances.
	 */
	static Class inputStreamClass;

	public JpxImage(PdfStream dictionary, ColorSpace2 colorSpace) throws PDFException {
		this.width = PdfUtil2.toInt(dictionary.getIgnoreCase(WIDTH));
		this.height = PdfUtil2.toInt(dictionary.getIgnoreCase(HEIGHT));

		this.data = dictionary.decodeUntilFilter("JPXDecode");
		cachedImage = new SoftReference(null);
	}

	private BufferedImage decodeJpx() {
		try {
			// ImageIO.read(InputStream) is looked up by reflection, so an absent ImageIO ends in
			// the fallback below.
			Class imageioClass = Class.forName("javax.imageio.ImageIO");
			Class[] args = new Class[1];
			Class c = inputStreamClass;
			if (c == null) {
				try {
					c = Class.forName("java.io.InputStream");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				inputStreamClass = c;
			}
			args[0] = c;
			Method method = imageioClass.getMethod("read", args);

			ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
			BufferedImage img = (BufferedImage) method.invoke(null, inputStream);

			if (img == null)
				img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

			return img;
		} catch (Throwable t) {
			return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		}
	}

	public synchronized BufferedImage getImage() {
		BufferedImage img = (BufferedImage) cachedImage.get();
		if (img == null) {
			img = decodeJpx();
			cachedImage = new SoftReference(img);
		}
		return img;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
}
