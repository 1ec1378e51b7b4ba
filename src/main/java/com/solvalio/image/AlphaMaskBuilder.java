/*
 * Turns an image dictionary's mask entry into alpha values and writes them into the alpha band of
 * a decoded image. The constructor picks a mode. Soft mask and stencil streams are rendered once
 * into a gray raster sized to the base image, while a color key array is kept as per-component
 * ranges. Decoders then call one of the apply methods on an image that has an alpha channel.
 */
package com.solvalio.image;

import com.solvalio.colorspace.DeviceGrayColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Applies an image's color key, stencil mask or soft mask to the alpha band of an image.
 */
public class AlphaMaskBuilder {
	public static final String MASK_KEY = "mask";
	public static final String SMASK_KEY = "smask";
	protected static final String DECODE_KEY = "decode";

	/**
	 * Inclusive per-component color key bounds, filled only by loadColorKey.
	 */
	private int[] maxValues;
	private int[] minValues;
	// cached raster built from the mask that is stamped onto the image's alpha band
	private WritableRaster maskRaster;
	
	private static final int MODE_COLOR_KEY = 0;
	private static final int MODE_STENCIL = 1;
	private static final int MODE_SOFT_MASK = 2;

	private int maskMode;

	/**
	 * An SMask entry must be a stream. A Mask array is a color key, a Mask stream is a stencil,
	 * and anything else is rejected.
	 */
	public AlphaMaskBuilder( PdfStream sImage, boolean bSoftMask ) throws PDFException {
		if( bSoftMask ) {
			PdfStream sMask = (PdfStream)PdfObject.dereference(sImage.getIgnoreCase(SMASK_KEY));
			if( sMask != null ) {
				maskMode = AlphaMaskBuilder.MODE_SOFT_MASK;
				loadSoftMask( sImage, sMask );
			}
		} else {
			PdfObject pdoMask = PdfObject.dereference(sImage.getIgnoreCase(MASK_KEY));
			if( pdoMask != null ) {
				if( pdoMask instanceof PdfArray ) {
					maskMode = AlphaMaskBuilder.MODE_COLOR_KEY;
					loadColorKey( (PdfArray)pdoMask );
				} else if( pdoMask instanceof PdfStream ) {
					maskMode = AlphaMaskBuilder.MODE_STENCIL;
					loadStencilMask( sImage, (PdfStream)pdoMask );
				} else {
					throw new PDFException( "Invalid image mask." );
				}
			}
		}
	}

	/**
	 * Stretches a 1-bit stencil to the base image's Width and Height; other bit depths are
	 * rejected.
	 */
	private void loadStencilMask( PdfStream sImage, PdfStream sMask ) throws PDFException {
		int bpc = PdfUtil2.toInt( sMask.getIgnoreCase("BitsPerComponent") );
		
		if (bpc != 1)
			throw new PDFException("Invalid image mask: BitsPerComponent");
		
		int width = PdfUtil2.toInt(sImage.getIgnoreCase("Width"));
		int height = PdfUtil2.toInt(sImage.getIgnoreCase("Height"));
		int maskWidth = PdfUtil2.toInt(sMask.getIgnoreCase("Width"));
		int maskHeight = PdfUtil2.toInt(sMask.getIgnoreCase("Height"));
		byte[] data = sMask.decodeData();
		
		DataBuffer db = new DataBufferByte(data, data.length);
		WritableRaster raster = Raster.createPackedRaster(db, maskWidth, maskHeight, 1, null);

		// Bit 0 maps to gray 255 and bit 1 to gray 0, so 0 bits become opaque and 1 bits become
		// transparent.
		byte[] p = {-1, 0};

		IndexColorModel cm = new IndexColorModel(1, 2, p, p, p);
		BufferedImage image = new BufferedImage(cm, raster, false, null);
		
		BufferedImage biWithAlpha = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = biWithAlpha.createGraphics();

		g.drawImage(image, 0, 0, width, height, null);
		
		maskRaster = biWithAlpha.getRaster();

	}

	/**
	 * Gray levels of the decoded soft mask become alpha values directly.
	 */
	private void loadSoftMask( PdfStream sImage, PdfStream sMask ) throws PDFException {
		PdfImage image;
		
		if (sMask.hasFilter("DCTDecode") || sMask.hasFilter("DCT")) {
			// The DCT soft mask is decoded as a single gray component.
			image = new DctImage(sMask, DeviceGrayColorSpace.getInstance(), null);
		} else {
			image = new BitmapImage(sMask, null);
		}
		
		int width = PdfUtil2.toInt(sImage.getIgnoreCase("Width"));
		int height = PdfUtil2.toInt(sImage.getIgnoreCase("Height"));
		
		BufferedImage biWithAlpha = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = biWithAlpha.createGraphics();
		
		// Example: a 200x100 image with a 100x50 mask is drawn at scale 2.0 in both directions.
		if (width != image.getWidth() || height != image.getHeight()) {
			g.scale((double )width / image.getWidth(), (double)height / image.getHeight());
		}


		g.drawRenderedImage(image.getImage(), null);
		
		maskRaster = biWithAlpha.getRaster();
	}

	/**
	 * The array [0 10 20 30 40 50] gives mins {0,20,40} and maxes {10,30,50}; an odd trailing
	 * entry is dropped by the integer division.
	 */
	private void loadColorKey(PdfArray pdaMask) {
		minValues = new int[pdaMask.size() / 2];
		maxValues = new int[pdaMask.size() / 2];

		for (int i=0; i < minValues.length; ++i) {
			minValues[i] = PdfUtil2.toInt(pdaMask.get(i * 2));
			maxValues[i] = PdfUtil2.toInt(pdaMask.get(i * 2 + 1));
		}
	}

	/**
	 * bi2 supplies the raw palette indices, so the key is matched against indices rather than
	 * colors, while the alpha goes into bi.
	 */
	public void applyIndexedMask(BufferedImage bi, BufferedImage bi2, int samples) {
		WritableRaster alphaRaster = bi.getAlphaRaster();
		if( maskMode == AlphaMaskBuilder.MODE_COLOR_KEY ) {
			
			int[] iAlphaVals = new int[bi.getWidth()];
			for (int y = 0; y < bi.getHeight(); ++y) {
				for( int x = 0; x < bi.getWidth(); x++ ) {
					for (int i = 0; i < samples; ++i) {					
						int value = bi2.getRaster().getSample(x, y, i);
						// Only the first range is used: the range [3 5] clears pixels whose index
						// is 3, 4 or 5.
						if (minValues[0] <= value && maxValues[0] >= value) {
							iAlphaVals[x] = 0;
						} else {
							iAlphaVals[x] = 0xff;
						}
					}
				}
				alphaRaster.setSamples(0, y, bi.getWidth(), 1, 0, iAlphaVals);
			}
			
		} else {
			if( maskMode == AlphaMaskBuilder.MODE_SOFT_MASK ) {
				// The mask raster is copied at its origin; it shares the dictionary's Width and
				// Height with the image.
				alphaRaster.setRect( maskRaster );
			} else {
				alphaRaster.setRect( maskRaster );
			}
		}

	}

	/**
	 * Color key mode tests the 8-bit sRGB values from getRGB against the first three ranges, so at
	 * least three pairs are required.
	 */
	public void applyColorKeyMask(BufferedImage bi) {
		WritableRaster alphaRaster = bi.getAlphaRaster();
		if( maskMode == AlphaMaskBuilder.MODE_COLOR_KEY ) {
			
			int[] iAlphaVals = new int[bi.getWidth()];
			for (int y = 0; y < bi.getHeight(); ++y) {
				for( int x = 0; x < bi.getWidth(); x++ ) {
					int noAlpha = bi.getRGB(x, y);
					int r = (noAlpha & 0xff0000) >> 16;
					int g = (noAlpha & 0xff00) >> 8;
					int b = (noAlpha & 0xff);
		
					// All three channels must fall inside their ranges: with [0 10 0 10 0 10], (5,
					// 8, 3) gets alpha 0 and (5, 8, 20) gets alpha 255.
					if (minValues[0] <= r && minValues[1] <= g && minValues[2] <= b &&
							maxValues[0] >= r && maxValues[1] >= g && maxValues[2] >= b) {
						iAlphaVals[x] = 0;
					} else {
						iAlphaVals[x] = 0xff;
					}				
				}
				alphaRaster.setSamples(0, y, bi.getWidth(), 1, 0, iAlphaVals);
			}
			
		} else {
			if( maskMode == AlphaMaskBuilder.MODE_SOFT_MASK ) {
				alphaRaster.setRect( maskRaster );
			} else {
				alphaRaster.setRect( maskRaster );
			}
		}
	}
}
