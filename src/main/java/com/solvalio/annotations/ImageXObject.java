/*
 * Turns pixels into a PDF image XObject. The AWT constructor flattens any Image to a BufferedImage
 * and splits each ARGB pixel into RGB samples and a separate alpha byte. It stores the RGB through
 * setCompressedData or as a JPEG, and attaches the alpha as an SMask only when some pixel is not
 * opaque. fromFile keeps a JPEG file's bytes as they are when readJpegFrame finds its frame
 * header; otherwise it decodes the file and reuses the constructor. putImageEntries runs first on
 * every path and sets the display size that scaleToFit later shrinks.
 */
package com.solvalio.annotations;

import com.solvalio.document.RenderOptions;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.ImageIcon;

/**
 * An image XObject stream built from an AWT image or read from an image file. The samples are
 * Flate compressed, or DCT (JPEG) compressed when the RenderOptions ask for it, and any
 * transparency goes into a gray /SMask image. The display size starts at the pixel size.
 */
public class ImageXObject extends PdfStream {

	/**
	 * Builds the image from an AWT image. With RenderOptions.MODE_NONE the RGB samples are Flate
	 * compressed; any other mode writes a JPEG whose quality is the options' opacity.
	 */
	public ImageXObject(Image image, RenderOptions options) throws PDFException {
		BufferedImage bi = toBufferedImage(image);
		int w = bi.getWidth();
		int h = bi.getHeight();
		// Always three components, because getRGB below yields default sRGB values whatever the
		// source color model is.
		putImageEntries(w, h, 3);

		byte[] rgb = new byte[w * h * 3];
		byte[] alpha = new byte[w * h];
		boolean transparent = false;
		int[] row = new int[w];
		// n counts pixels across the whole image, so pixel n owns rgb[3n..3n+2] and alpha[n]; one
		// row array serves every getRGB call.
		for (int y = 0, n = 0; y < h; y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++, n++) {
				int argb = row[x];
				// For 0x80FF0000 the samples are FF, 00, 00, the alpha is 0x80, and transparent is
				// set.
				rgb[n * 3] = (byte) (argb >> 16);
				rgb[n * 3 + 1] = (byte) (argb >> 8);
				rgb[n * 3 + 2] = (byte) argb;
				alpha[n] = (byte) (argb >>> 24);
				if ((argb >>> 24) != 255)
					transparent = true;
			}
		}

		if (options == null || options.getMode() == RenderOptions.MODE_NONE) {
			setCompressedData(rgb);
		} else {
			// The JPEG gets a TYPE_INT_RGB copy that holds only color. That copy starts black, so
			// fully transparent pixels come out black and the SMask hides them.
			BufferedImage opaque = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = opaque.createGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			// The opacity becomes the JPEG compression quality, which must lie in 0 to 1.
			setData(encodeJpeg(opaque, options.getOpacity()));
			put("Filter", new NameObject(DCT_DECODE)); //$NON-NLS-1$
		}

		if (transparent) {
			PdfStream mask = new PdfStream();
			mask.put("Type", new NameObject("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
			mask.put("Subtype", new NameObject("Image")); //$NON-NLS-1$ //$NON-NLS-2$
			mask.put("Width", new NumberObject(w)); //$NON-NLS-1$
			mask.put("Height", new NumberObject(h)); //$NON-NLS-1$
			mask.put("ColorSpace", new NameObject("DeviceGray")); //$NON-NLS-1$ //$NON-NLS-2$
			mask.put("BitsPerComponent", new NumberObject(8)); //$NON-NLS-1$
			mask.setCompressedData(alpha);
			put("SMask", mask.toReference()); //$NON-NLS-1$
		}
	}

	/**
	 * Used by fromFile for JPEG data that is kept as it is.
	 */
	private ImageXObject() {
	}

	/**
	 * Reads an image file. A JPEG file is passed through as DCTDecode data; any other format
	 * ImageIO can read is decoded and Flate compressed.
	 */
	public static ImageXObject fromFile(File file) throws PDFException, IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		// FF D8 is the JPEG start-of-image marker. A file without a readable frame header falls
		// through to ImageIO and is stored decoded.
		if (bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
			int[] sof = readJpegFrame(bytes);
			if (sof != null) {
				ImageXObject xobj = new ImageXObject();
				xobj.putImageEntries(sof[0], sof[1], sof[2]);
				// Adobe's CMYK JPEGs hold inverted values
				if (sof[2] == 4 && sof[3] == 1) {
					PdfArray decode = new PdfArray();
					// 1 - k % 2 yields 1 0 1 0 1 0 1 0, a reversed 1-to-0 range for each of the
					// four channels.
					for (int k = 0; k < 8; k++)
						decode.add(new NumberObject(1 - k % 2));
					xobj.put("Decode", decode); //$NON-NLS-1$
				}
				xobj.setData(bytes);
				xobj.put("Filter", new NameObject(DCT_DECODE)); //$NON-NLS-1$
				return xobj;
			}
		}
		BufferedImage bi = ImageIO.read(file);
		if (bi == null)
			throw new PDFException("Unsupported image file: " + file.getName()); //$NON-NLS-1$
		return new ImageXObject(bi, new RenderOptions(RenderOptions.MODE_NONE));
	}

	/**
	 * Shrinks the display size to fit within width x height, keeping the aspect ratio. An image
	 * that already fits keeps its size.
	 */
	public void scaleToFit(int width, int height) {
		// 800 x 600 into 400 x 400 gives min(0.5, 0.667) = 0.5, so 400 x 300; a ratio of 1 or more
		// leaves the size alone.
		double scale = Math.min(width / (double) getWidth(), height / (double) getHeight());
		if (scale < 1)
			setSize((int) Math.round(getWidth() * scale), (int) Math.round(getHeight() * scale));
	}

	private void putImageEntries(int w, int h, int components) {
		put("Type", new NameObject("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Subtype", new NameObject("Image")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Width", new NumberObject(w)); //$NON-NLS-1$
		put("Height", new NumberObject(h)); //$NON-NLS-1$
		// One component means gray and four mean CMYK; any other count, three included, means RGB.
		String cs = components == 1 ? "DeviceGray" : components == 4 ? "DeviceCMYK" : "DeviceRGB"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("ColorSpace", new NameObject(cs)); //$NON-NLS-1$
		put("BitsPerComponent", new NumberObject(8)); //$NON-NLS-1$
		setSize(w, h);
	}

	private static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		// ImageIcon waits until a toolkit image is fully loaded, so its size is known.
		Image loaded = new ImageIcon(image).getImage();
		// ARGB keeps the alpha for the SMask. An image that failed to load reports -1, and the
		// BufferedImage constructor then throws IllegalArgumentException.
		BufferedImage bi = new BufferedImage(loaded.getWidth(null), loaded.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(loaded, 0, 0, null);
		g.dispose();
		return bi;
	}

	private static byte[] encodeJpeg(BufferedImage image, float quality) throws PDFException {
		Iterator writers = ImageIO.getImageWritersByFormatName("jpeg"); //$NON-NLS-1$
		if (!writers.hasNext())
			throw new PDFException("No JPEG writer available."); //$NON-NLS-1$
		ImageWriter writer = (ImageWriter) writers.next();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bos);
			writer.setOutput(out);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			writer.write(null, new IIOImage(image, null, null), param);
			// Closing flushes the cached bytes into bos; without it, toByteArray could miss the
			// end of the JPEG.
			out.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new PDFException("Error encoding JPEG image."); //$NON-NLS-1$
		} finally {
			writer.dispose();
		}
	}

	/**
	 * Finds the JPEG start-of-frame marker and returns {width, height, components, 1 if an Adobe
	 * APP14 marker came before it}, or null.
	 */
	private static int[] readJpegFrame(byte[] b) {
		int i = 2;
		int adobe = 0;
		while (i + 9 < b.length) {
			if ((b[i] & 0xff) != 0xff) {
				i++;
				continue;
			}
			int marker = b[i + 1] & 0xff;
			// Fill bytes, start-of-image, TEM and the restart markers have no length field, so the
			// scan moves on by one byte.
			if (marker == 0xff || marker == 0xd8 || marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
				i++;
				continue;
			}
			// The big-endian length counts its own two bytes but not the marker, hence i += 2 +
			// len below.
			int len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
			if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
				// Precision sits at i + 4, followed by height, width and component count: FF C0 00
				// 11 08 01 E0 02 80 03 returns {640, 480, 3, adobe}.
				int h = ((b[i + 5] & 0xff) << 8) | (b[i + 6] & 0xff);
				int w = ((b[i + 7] & 0xff) << 8) | (b[i + 8] & 0xff);
				return new int[] { w, h, b[i + 9] & 0xff, adobe };
			}
			// The Adobe flag counts only when its APP14 segment comes before the frame header.
			if (marker == 0xee && new String(b, i + 4, 5, StandardCharsets.ISO_8859_1).equals("Adobe")) //$NON-NLS-1$
				adobe = 1;
			i += 2 + len;
		}
		return null;
	}
}
