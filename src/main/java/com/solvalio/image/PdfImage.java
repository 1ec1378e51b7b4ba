/*
 * Base for decoded PDF images: subclasses supply the rendered image and its size, and they inherit
 * helpers that turn raw sample bytes into rasters or per-pixel sample arrays. fillRaster and
 * unpackBits first validate the data length, then dispatch on bits per component to a 1-bit, an
 * 8-bit or a generic bit-packed path. Every path reads samples most significant bit first and
 * starts each row on a byte boundary. The constants are lowercase dictionary keys meant for
 * case-insensitive lookup.
 */
package com.solvalio.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.ops.RenderContext;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public abstract class PdfImage {
	protected static final String FILTER = "filter";
	protected static final String DCT_DECODE = "dctdecode";
	protected static final String BITS_PER_COMPONENT = "bitspercomponent";
	protected static final String COLOR_SPACE = "colorspace";
	protected static final String DEVICE_RGB = "devicergb";
	protected static final String WIDTH = "width";
	protected static final String HEIGHT = "height";
	protected static final String DECODE = "decode";
	protected static final String DECODE_PARMS = "DecodeParms";

	public abstract BufferedImage getImage();

	public abstract int getWidth();

	public abstract int getHeight();

	/**
	 * Writes 0..255 samples into the raster's bands, which must number at least numComponents.
	 * 1-bit and packed data are scaled, while 8-bit data is copied.
	 */
	public void fillRaster(WritableRaster raster, byte[] data, int numComponents, int bpc) throws PDFException {
		checkDataLength(data, raster.getWidth(), raster.getHeight(), numComponents, bpc);
		if (bpc == 1)
			fillBitRaster(raster, data, numComponents);
		else if (bpc == 8)
			fillByteRaster(raster, data, numComponents);
		else
			fillPackedRaster(raster, data, numComponents, bpc);
	}

	/**
	 * Returns one entry per pixel in row-major order (index y * w + x). Each entry holds the raw,
	 * unscaled component values.
	 */
	public int[][] unpackBits(byte[] data, int w, int h, int comp, int bpc) throws PDFException {
		checkDataLength(data, w, h, comp, bpc);
		if (bpc == 1) {
			return unpackBitsOne(data, w, h, comp);
		} else if (bpc == 8) {
			return unpackBytes(data, w, h, comp);
		} else {
			return unpackPacked(data, w, h, comp, bpc);
		}
	}

	/**
	 * Rejects non-positive sizes and pixel counts beyond int range, then requires a whole number
	 * of padded rows. A row takes ceil(w * comp * bpc / 8) bytes, computed in long to avoid
	 * overflow. For w=10, comp=1, bpc=1 a row is 2 bytes, so h=3 needs 6. Passing this also
	 * guarantees that data holds at least the one byte the readers below load first.
	 */
	private static void checkDataLength(byte[] data, int w, int h, int comp, int bpc) throws PDFException {
		if (w <= 0 || h <= 0 || comp <= 0 || bpc <= 0 || (long) w * h > Integer.MAX_VALUE)
			throw new PDFException("Invalid image dimensions.");
		long rowBytes = ((long) w * comp * bpc + 7) / 8;
		if (data == null || rowBytes * h > data.length)
			throw new PDFException("Unexpected end of image.");
	}

	private void fillByteRaster(WritableRaster raster, byte[] data, int numComponents) {
		for (int y = 0; y < raster.getHeight(); ++y) {
			// Rows are tightly packed at w * numComponents bytes, with no padding.
			int srcP = y * (raster.getWidth() * numComponents);
			for (int x = 0; x < raster.getWidth(); ++x) {
				// Copy each color component of the pixel.
				int linearSrc = srcP + x * numComponents;
				for (int color = 0; color < numComponents; ++color) {
					raster.setSample(x, y, color, toUnsigned(data[linearSrc + color]));
				}
			}
		}
	}

	private int[][] unpackBytes(byte[] data, int w, int h, int comp) {
		int samples[][] = new int[w * h][comp];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int linearSrc = y * (w * comp) + x * comp;
				int p = y * w + x;
				for (int c = 0; c < comp; c++) {
					samples[p][c] = toUnsigned(data[linearSrc + c]);
				}
			}
		}
		return samples;
	}

	private void fillPackedRaster(WritableRaster raster, byte[] data, int numComponents, int bpc) throws PDFException {
		double normalizedVal;
		// Largest sample value for this depth, used to stretch samples to 0..255: with bpc=4 a
		// sample of 10 becomes 10/15*255 = 170.
		double maxComponentValue = Math.pow(2, bpc) - 1;
		int bitmask = 0x80;
		int shiftRightAmt = 7;
		int dataOffset = 0;
		boolean endOfData = false;
		int value = 0;

		value = toUnsigned(data[dataOffset]);
		for (int y = 0; y < raster.getHeight(); y++) {
			for (int x = 0; x < raster.getWidth(); x++) {
				for (int color = 0; color < numComponents; ++color) {
					int sample = 0;
					// Assembles bpc bits, most significant first, crossing byte boundaries as
					// needed; bitmask and shiftRightAmt always track the same bit.
					for (int j = 0; j < bpc; j++) {
						// endOfData is set when the cursor moves past the array, so the error is
						// raised only if another bit is actually needed.
						if (endOfData)
							throw new PDFException("Unexpected end of image.");

						sample = (sample << 1) | ((value & bitmask) >> shiftRightAmt);
						bitmask >>= 1;
						shiftRightAmt--;

						if (bitmask == 0) {
							bitmask = 0x80;
							shiftRightAmt = 7;
							dataOffset++;

							if (dataOffset < data.length)
								value = toUnsigned(data[dataOffset]);
							else
								endOfData = true;
						}
					}

					// scale values
					normalizedVal = sample / maxComponentValue;
					raster.setSample(x, y, color, (int) (normalizedVal * 255.0d));
				}
			}

			// reset for beginning of new line
			if (bitmask != 0x80) {
				bitmask = 0x80;
				shiftRightAmt = 7;
				dataOffset++;

				if (dataOffset < data.length)
					value = toUnsigned(data[dataOffset]);
				else
					endOfData = true;
			}
		}
	}

	/**
	 * Same bit walk as fillPackedRaster, but the raw sample values are stored unscaled.
	 */
	private int[][] unpackPacked(byte[] data, int w, int h, int numComponents, int bpc) throws PDFException {
		int samples[][] = new int[w * h][numComponents];

		int bitmask = 0x80;
		int shiftRightAmt = 7;
		int dataOffset = 0;
		boolean endOfData = false;
		int value = toUnsigned(data[dataOffset]);

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				for (int color = 0; color < numComponents; ++color) {
					int sample = 0;
					for (int j = 0; j < bpc; j++) {
						if (endOfData)
							throw new PDFException("Unexpected end of image.");

						sample = (sample << 1) | ((value & bitmask) >> shiftRightAmt);
						bitmask >>= 1;
						shiftRightAmt--;

						if (bitmask == 0) {
							bitmask = 0x80;
							shiftRightAmt = 7;
							dataOffset++;

							if (dataOffset < data.length)
								value = toUnsigned(data[dataOffset]);
							else
								endOfData = true;
						}
					}

					samples[y * w + x][color] = sample;
				}
			}

			// reset for beginning of new line
			if (bitmask != 0x80) {
				bitmask = 0x80;
				shiftRightAmt = 7;
				dataOffset++;

				if (dataOffset < data.length)
					value = toUnsigned(data[dataOffset]);
				else
					endOfData = true;
			}
		}
		return samples;
	}

	/**
	 * Fills the given raster from 1-bit image data.
	 * 
	 * @param raster
	 *            The raster to fill.
	 * @param data
	 *            Byte array of image data.
	 * @param numComponents
	 *            Number of image components.
	 */
	private void fillBitRaster(WritableRaster raster, byte[] data, int numComponents) throws PDFException {
		int dataOffset = 0;
		int bitmask = 0x80;
		boolean endOfData = false;
		int value = toUnsigned(data[dataOffset]);
		int shiftRightAmt = 7;

		for (int y = 0; y < raster.getHeight(); y++) {
			for (int x = 0; x < raster.getWidth(); x++) {

				// Checked once per pixel, before any of its components are read.
				if (endOfData)
					throw new PDFException("Unexpected end of image.");

				for (int component = 0; component < numComponents; component++) {
					// Each set bit becomes 255 and each clear bit becomes 0 in the raster.
					if (((bitmask & value) >> shiftRightAmt) == 0)
						raster.setSample(x, y, component, 0);
					else
						raster.setSample(x, y, component, 255);

					bitmask >>= 1;
					shiftRightAmt--;

					if (bitmask == 0) {
						bitmask = 0x80;
						shiftRightAmt = 7;
						dataOffset++;

						if (dataOffset < data.length)
							value = toUnsigned(data[dataOffset]);
						else
							endOfData = true;
					}
				}
			}

			// reset for beginning of new line
			if (bitmask != 0x80) {
				bitmask = 0x80;
				shiftRightAmt = 7;
				dataOffset++;

				if (dataOffset < data.length)
					value = toUnsigned(data[dataOffset]);
				else
					endOfData = true;
			}
		}
	}

	private int[][] unpackBitsOne(byte[] data, int w, int h, int comp) throws PDFException {
		int samples[][] = new int[w * h][comp];
		int dataOffset = 0;
		int bitmask = 0x80;
		boolean endOfData = false;
		int value = toUnsigned(data[dataOffset]);
		int shiftRightAmt = 7;

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {

				if (endOfData)
					throw new PDFException("Unexpected end of image.");

				for (int component = 0; component < comp; component++) {
					// Stores the bit itself, 0 or 1.
					samples[y * w + x][component] = (value & bitmask) >> shiftRightAmt;
					bitmask >>= 1;
					shiftRightAmt--;

					if (bitmask == 0) {
						bitmask = 0x80;
						shiftRightAmt = 7;
						dataOffset++;

						if (dataOffset < data.length)
							value = toUnsigned(data[dataOffset]);
						else
							endOfData = true;
					}
				}

			}
			if (bitmask != 0x80) {
				// reset for beginning of new line
				bitmask = 0x80;
				shiftRightAmt = 7;
				dataOffset++;

				if (dataOffset < data.length)
					value = toUnsigned(data[dataOffset]);
				else
					endOfData = true;
			}
		}
		return samples;
	}

	/**
	 * Converts a byte value to an unsigned integer value. Handy when
	 * decompressing an image.
	 * 
	 * @param b
	 *            The byte to convert to an unsigned int.
	 * @return The unsigned int value of the byte.
	 */
	protected int toUnsigned(byte b) {
		// Masks off sign extension: the byte 0xF0 is -16 as a Java byte and 240 after masking.
		return 0x00FF & b;
	}

	/**
	 * Returns every entry of the array, or null when there is none, which callers treat as no
	 * decoding.
	 */
	protected double[] decodeArray(PdfArray decode) {
		if (decode != null) {
			double[] ret = new double[decode.size()];

			for (int i = 0; i < decode.size(); ++i) {
				ret[i] = (PdfUtil2.toDouble(decode.get(i)));
			}
			return ret;
		}
		return null;
	}

	/**
	 * By default the full image is painted with the given transform; BitmapImage draws its own
	 * way.
	 */
	public void draw(RenderContext context, AffineTransform transform) {
		context.graphics.drawRenderedImage(getImage(), transform);
	}
}
