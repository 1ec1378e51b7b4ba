/*
 * Decodes an uncompressed PDF image eagerly into an RGB or ARGB BufferedImage, choosing a path by
 * component count, color space and bit depth. Single-component images become an indexed image
 * whose palette is built through the color space. 8-bit ICC images, and ICC images whose pixel
 * fills exactly one byte, are wrapped in AWT rasters and converted to sRGB with ColorConvertOp.
 * Everything else is unpacked to integer samples and converted pixel by pixel. A mask builder,
 * when given, always works on an ARGB copy. decodeRaster offers the same conversions for a raster
 * supplied by the caller.
 */
package com.solvalio.image;

import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.colorspace.DeviceCMYKColorSpace;
import com.solvalio.colorspace.ICCColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.Graphics;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class RawImage extends PdfImage {

	/**
	 * Set by every path of the constructor, so the accessors find it assigned whenever
	 * construction succeeded.
	 */
	private BufferedImage image;

	private static ColorSpace srgbColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
	/**
	 * Shared model for three 8-bit sRGB bands, used to wrap the output of the ICC conversion.
	 */
	private static ComponentColorModel rgbColorModel;

	static {
		rgbColorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 }, false, false, Transparency.BITMASK, DataBuffer.TYPE_BYTE);
	}

	public RawImage(PdfStream dictionary, ColorSpace2 colorSpace, AlphaMaskBuilder maskBuilder) throws PDFException {

		// Get image properties
		int width = PdfUtil2.toInt(dictionary.getIgnoreCase(WIDTH));

		int height = PdfUtil2.toInt(dictionary.getIgnoreCase(HEIGHT));

		int bpc = PdfUtil2.toInt(dictionary.getIgnoreCase(BITS_PER_COMPONENT));

		// Null when the dictionary has no Decode array; each later path treats null as the
		// identity mapping.
		double[] decode = decodeArray((PdfArray) dictionary.getIgnoreCase(DECODE));

		byte[] data = dictionary.decodeData();

		int numComponents = colorSpace.getNumComponents();
		if (numComponents == 1) {
			// For images with 1 component, we deal with them using a simple
			// packed raster and an indexed color model
			IndexColorModel colorModel = buildPalette(bpc, decode, colorSpace);
			// Each pixel is one bpc-bit palette index, and the decoded bytes are used unchanged as
			// the raster's storage.
			WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, bpc, null);
			image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
			// setData copies the samples into the indexed image rather than sharing the decoded
			// bytes.
			image.setData(raster);

			if (maskBuilder != null) {
				// Convert to TYPE_INT_ARGB so that the mask builder can set
				// alpha values where appropriate.
				BufferedImage img2 = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics g = img2.createGraphics();
				g.drawImage(image, 0, 0, null);
				maskBuilder.applyColorKeyMask(img2);
				image = img2;
			}
		} else if (colorSpace instanceof ICCColorSpace && bpc == 8) {
			// Images with an ICC color space are decoded using the AWT
			// color conversion.
			ICCColorSpace iccColorSpace = (ICCColorSpace) colorSpace;
			int[] bandOffsets = new int[numComponents];
			for (int i = 0; i < numComponents; ++i)
				bandOffsets[i] = i;

			// Interleaved layout: pixel x of a row starts at byte x * numComponents, band i sits
			// at offset i, and rows are width * numComponents bytes long.
			WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), width, height, width * numComponents, numComponents, bandOffsets, null);
			image = convertToRgb(raster, iccColorSpace.getICCColorSpace(), maskBuilder, decode, bpc);
		} else if (colorSpace instanceof ICCColorSpace && (bpc == 1 && numComponents == 8 || bpc == 2 && numComponents == 4 || bpc == 4 && numComponents == 2)) {
			// Images with an ICC color space are decoded using the AWT
			// color conversion.

			ICCColorSpace iccColorSpace = (ICCColorSpace) colorSpace;
			// These three combinations are exactly those where one pixel fills one byte, so each
			// row is width bytes and every band is cut out of that byte by a mask.
			int storageWidth = width;
			int[] bitMasks;
			if (bpc == 1) {
				bitMasks = new int[] { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
			} else if (bpc == 2) {
				// Two-bit bands run from the high bits down: band 0 is bits 7-6 and band 3 is bits
				// 1-0.
				bitMasks = new int[] { 0xC0, 0x30, 0x0C, 0x03 };
			} else {
				bitMasks = new int[] { 0xF0, 0x0F };
			}

			WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, storageWidth, bitMasks, null);
			image = convertToRgb(raster, iccColorSpace.getICCColorSpace(), maskBuilder, decode, bpc);
		} else {
			// Anything else is converted pixel by pixel through the color
			// space.
			int[][] dataArray = unpackBits(data, width, height, colorSpace.getNumComponents(), bpc);

			image = decodeSamples(colorSpace, width, height, new IntArrayRaster(dataArray, width, colorSpace.getNumComponents()), maskBuilder, decode, bpc);
		}
	}

	private static BufferedImage convertToRgb(Raster raster, ICC_ColorSpace colorSpace, AlphaMaskBuilder maskBuilder, double[] decode, int bpc) {
		WritableRaster wraster;
		// A writable raster is modified in place when decoding applies, so the caller's raster,
		// and the bytes it wraps, are rewritten.
		if (raster instanceof WritableRaster) {
			wraster = (WritableRaster) raster;
		} else {
			wraster = raster.createCompatibleWritableRaster();
			wraster.setRect(raster);
		}

		// Decode needs two entries per component. Each sample v becomes round((min + v * (max -
		// min) / maxValue) * maxValue), which keeps it in the raster's integer range: with bpc=8
		// and Decode [1 0], 0 becomes 255 and 255 becomes 0.
		if (decode != null) {
			// In the case we have to decode the components, we need to manually
			// do that before actually converting the colors.
			int maxComponentValue = (int) Math.pow(2, bpc) - 1;
			double[] mins = new double[colorSpace.getNumComponents()];
			double[] ranges = new double[colorSpace.getNumComponents()];

			for (int i = 0; i < colorSpace.getNumComponents(); i++) {
				mins[i] = decode[i * 2];
				ranges[i] = (decode[i * 2 + 1] - mins[i]) / maxComponentValue;
			}

			double[] tmpComponentArray = new double[colorSpace.getNumComponents()];
			for (int y = 0; y < wraster.getHeight(); y++) {
				for (int x = 0; x < wraster.getWidth(); x++) {
					wraster.getPixel(x, y, tmpComponentArray);
					for (int i = 0; i < colorSpace.getNumComponents(); i++) {
						tmpComponentArray[i] = Math.round((mins[i] + (tmpComponentArray[i] * ranges[i])) * maxComponentValue);
					}
					wraster.setPixel(x, y, tmpComponentArray);
				}
			}
		}

		// Convert to sRGB with the AWT color conversion.
		ColorConvertOp ccOp = new ColorConvertOp(colorSpace, srgbColorSpace, null);
		// Passing null lets the op allocate the destination raster for the sRGB result, whose
		// three byte bands match rgbColorModel.
		WritableRaster newRaster = (WritableRaster) ccOp.filter(wraster, null);
		BufferedImage image = new BufferedImage(rgbColorModel, newRaster, false, null);

		// Masking works on an ARGB copy because the sRGB image has no alpha band.
		if (maskBuilder != null) {
			// Convert to TYPE_INT_ARGB so that the mask builder can set alpha
			// values where appropriate.
			BufferedImage img2 = new BufferedImage(newRaster.getWidth(), newRaster.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = img2.createGraphics();
			g.drawImage(image, 0, 0, null);
			maskBuilder.applyColorKeyMask(img2);
			image = img2;
		}

		return image;
	}

	private static BufferedImage decodeSamples(ColorSpace2 colorSpace, int width, int height, PixelSource pixelSource, AlphaMaskBuilder maskBuilder, double[] decode, int bpc) throws PDFException {
		// Holds one converted scanline, written with a single setRGB call per row.
		int[] sampleArr = new int[width];
		int[] componentArr = new int[pixelSource.getNumBands()];
		float[] decodedArr = null;

		BufferedImage img;
		// Without a mask no alpha channel is needed.
		if (maskBuilder == null)
			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		else
			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		int maxComponentValue = (int) Math.pow(2, bpc) - 1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixelSource.getPixel(x, y, componentArr);
				if (decode != null) {
					// In the case we have to decode the components, we need to
					// manually do that before actually converting the colors.
					decodedArr = new float[componentArr.length];
					for (int i = 0; i < componentArr.length; ++i) {
						double min = decode[i * 2];
						double max = decode[i * 2 + 1];
						decodedArr[i] = (float) (min + (componentArr[i] * (max - min) / maxComponentValue));
					}

					// Use the decoded values to get the color.
					sampleArr[x] = colorSpace.toColor(decodedArr).getRGB();
				} else {
					// Use the pixel values to get the color.
					sampleArr[x] = colorSpace.toRGB(componentArr);
				}
			}

			// Set all of the pixel values in one call for the entire scanline.
			img.setRGB(0, y, width, 1, sampleArr, 0, width);
		}

		// Applied only after every pixel is written, so the mask sees the finished image.
		if (maskBuilder != null)
			maskBuilder.applyColorKeyMask(img);

		return img;
	}

	public BufferedImage getImage() {
		return image;
	}

	/**
	 * Each palette index is mapped linearly across the Decode range and then converted through the
	 * color space. For 1 bit and the default range, index 0 becomes 0.0 and index 1 becomes 1.0.
	 */
	private IndexColorModel buildPalette(int bpc, double[] decode, ColorSpace2 colorSpace) {
		int numEntries = (int) Math.pow(2, bpc);

		int[] rgb = new int[numEntries];

		if (decode == null)
			decode = new double[] { 0, 1 };

		float[] value = new float[1];
		for (int index = 0; index < numEntries; index++) {
			value[0] = (float) (decode[0] + ((double) index / (numEntries - 1)) * (decode[1] - decode[0]));

			rgb[index] = colorSpace.toColor(value).getRGB();
		}

		return new TransparentIndexColorModel(bpc, numEntries, rgb);
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/**
	 * Converts a caller-supplied raster without a mask. ICC spaces, and DeviceCMYK carrying an ICC
	 * profile, go through the AWT conversion at 8 bits; any other combination is converted pixel
	 * by pixel through the color space.
	 */
	public static BufferedImage decodeRaster(byte[] data, Raster raster, int bpc, double[] decode, ColorSpace2 colorSpace) throws PDFException {
		int numComponents = colorSpace.getNumComponents();
		if ((colorSpace instanceof ICCColorSpace) || (colorSpace instanceof DeviceCMYKColorSpace && ((DeviceCMYKColorSpace) colorSpace).getICCColorSpace() != null)) {
			ICC_ColorSpace iccColorSpace = null;
			if (colorSpace instanceof ICCColorSpace)
				iccColorSpace = ((ICCColorSpace) colorSpace).getICCColorSpace();
			else
				iccColorSpace = ((DeviceCMYKColorSpace) colorSpace).getICCColorSpace();

			if (bpc == 8) {
				int[] bandOffsets = new int[numComponents];
				for (int i = 0; i < numComponents; ++i)
					bandOffsets[i] = i;

				return convertToRgb(raster, iccColorSpace, null, decode, bpc);
			}
		}

		// Anything else is converted pixel by pixel through the color space.
		RasterPixelSource pixelSource = new RasterPixelSource(raster);
		return decodeSamples(colorSpace, raster.getWidth(), raster.getHeight(), pixelSource, null, decode, bpc);
	}
}
