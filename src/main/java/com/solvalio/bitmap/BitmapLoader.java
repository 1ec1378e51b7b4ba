/*
 * Turns an AWT Image into a black-and-white PackedBitmap. An 8-bit gray BufferedImage is read
 * straight from its byte raster, and every other image goes through the
 * ImageProducer/ImageConsumer protocol with this object as consumer. Either way setDimensions
 * sizes the target first, and the pixel callbacks then only set the bits darker than THRESHOLD.
 * They rely on the zeroed array that setSize allocates. consume blocks until imageComplete
 * releases it, then rethrows any recorded error.
 */
package com.solvalio.bitmap;

import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

import com.solvalio.jbig2.error.Jbig2Exception;

public class BitmapLoader implements ImageConsumer {
	private PackedBitmap target;
	private ImageProducer producer;

	/**
	 * Gray is 0.3 R + 0.5 G + 0.2 B on a 0-255 scale, and a pixel below 188 becomes a set bit. For
	 * example, pure red gives 76.5 and is set, while white gives 255 and stays clear.
	 */
	private static final float RED_WEIGHT = 0.3f;
	private static final float GREEN_WEIGHT = 0.5f;
	private static final float BLUE_WEIGHT = 0.2f;
	private static final int THRESHOLD = 188;
	private boolean waiting;
	private Jbig2Exception error;

	public void load(Image img, PackedBitmap pbm) throws Jbig2Exception {
		target = pbm;
		if (img instanceof BufferedImage) {
			BufferedImage bi = (BufferedImage) img;
			// 8-bit gray images are read straight from their raster
			if (bi.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY && bi.getType() == BufferedImage.TYPE_BYTE_GRAY) {
				setDimensions(bi.getWidth(), bi.getHeight());
				loadFromBuffer(bi);
			} else
				consume(img.getSource());
		} else
			consume(img.getSource());
	}

	private synchronized void consume(ImageProducer prod) throws Jbig2Exception {
		producer = prod;
		waiting = true;
		producer.startProduction(this);
		// startProduction may deliver the whole image and call imageComplete before it returns,
		// which clears waiting first. wait() releases this monitor, so the producer's synchronized
		// imageComplete can run.
		if (waiting) {
			try {
				wait();
			} catch (InterruptedException ie) {
				throw new Jbig2Exception("Error grabbing image."); //$NON-NLS-1$
			}
		}
		if (error != null)
			throw error;
	}

	public synchronized void imageComplete(int status) {
		if (status == ImageConsumer.IMAGEERROR || status == ImageConsumer.IMAGEABORTED) {
			error = new Jbig2Exception("Error grabbing image."); //$NON-NLS-1$
		}
		// Any status ends the wait, including a normal frame completion; error and abort statuses
		// also leave an exception for consume to throw.
		producer.removeConsumer(this);

		waiting = false;
		notifyAll();
	}

	public void setColorModel(ColorModel arg0) {
	}

	public void setDimensions(int w, int h) {
		target.setSize(w, h);
	}

	public void setHints(int arg0) {
	}

	public void setPixels(int x, int y, int w, int h, ColorModel cm, byte[] pixels, int off, int scansize) {
		for (int py = 0; py < h; ++py) {
			for (int px = 0; px < w; ++px) {
				// Masking to 0-255 makes the byte a valid color-model index rather than a negative
				// number.
				int i = 0xff & pixels[off + py * scansize + px];
				float gray = cm.getRed(i) * RED_WEIGHT + cm.getGreen(i) * GREEN_WEIGHT + cm.getBlue(i) * BLUE_WEIGHT;

				if (gray < THRESHOLD)
					target.setPixel(x + px, y + py, true);
			}
		}

	}

	public void setPixels(int x, int y, int w, int h, ColorModel cm, int[] pixels, int off, int scansize) {
		for (int py = 0; py < h; ++py) {
			for (int px = 0; px < w; ++px) {
				int i = pixels[off + py * scansize + px];
				float gray = cm.getRed(i) * RED_WEIGHT + cm.getGreen(i) * GREEN_WEIGHT + cm.getBlue(i) * BLUE_WEIGHT;

				if (gray < THRESHOLD)
					target.setPixel(x + px, y + py, true);
			}
		}
	}

	public void setProperties(Hashtable arg0) {
	}

	private void loadFromBuffer(BufferedImage bi) {
		DataBufferByte raw = (DataBufferByte) bi.getRaster().getDataBuffer();
		byte[] data = raw.getData();

		for (int y = 0; y < bi.getHeight(); ++y) {
			// The raster is read as consecutive rows of exactly width bytes from index 0, one gray
			// byte per pixel.
			int off = y * bi.getWidth();
			for (int x = 0; x < bi.getWidth(); ++x) {
				int val = (data[off++] & 0xff);
				if (val < THRESHOLD) {
					target.setPixel(x, y, true);
				}
			}
		}
	}
}
