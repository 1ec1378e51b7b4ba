/*
 * Decodes a 1-bit image mask into a one-band raster of palette indices, where 1 means painted.
 * getImage and draw wrap that same raster in a two-entry palette on each call, so painted pixels
 * take the fill color and the rest are transparent.
 */
package com.solvalio.image;

import com.solvalio.colorspace.DeviceGrayColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.ops.RenderContext;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class ImageMask extends PdfImage {
	private static final String BITS_PER_COMPONENT_KEY = "bitspercomponent";
	private static final String WIDTH_KEY = "width";
	private static final String HEIGHT_KEY = "height";

	private WritableRaster raster;

	public ImageMask(PdfStream sImage) throws PDFException {
		PdfObject pdoBitsPerComp = sImage.getIgnoreCase(BITS_PER_COMPONENT_KEY);
		// A missing BitsPerComponent is accepted; only an explicit value other than 1 fails.
		if (pdoBitsPerComp != null && PdfUtil2.toInt(pdoBitsPerComp) != 1) {
			throw new PDFException("Invalid image mask: BitsPerComponent");
		}
		int iWidth = PdfUtil2.toInt(sImage.getIgnoreCase(WIDTH_KEY));
		int iHeight = PdfUtil2.toInt(sImage.getIgnoreCase(HEIGHT_KEY));
		
		int colorMap[] = {0, 255};
		byte bitMap[] = {0, 1};
		PdfArray pdaDecode = (PdfArray) sImage.getIgnoreCase("decode");
		if (pdaDecode != null) {
			// A Decode array that starts with 1 swaps bitMap, so set bits are painted instead of
			// clear ones.
			if (PdfUtil2.toInt(pdaDecode.get(0)) == 1) {
				colorMap[0] = 255;
				colorMap[1] = 0;				
				bitMap[0] = 1;
				bitMap[1] = 0;
			}
		}
		
		if (sImage.hasFilter("JBIG2Decode")) {
			Jbig2Image img = new Jbig2Image(sImage, DeviceGrayColorSpace.getInstance());
			
			raster = img.getImage().getRaster();
		} else {
			// Computing the product as a long keeps the size of the pixels array from overflowing
			// int.
			if (iWidth <= 0 || iHeight <= 0 || (long) iWidth * iHeight > Integer.MAX_VALUE) {
				throw new PDFException("Invalid image mask: Width/Height");
			}
			
			byte[] bData = sImage.decodeData();
			
			// Rows are padded to whole bytes: width 10 needs 2 bytes per row, so height 5 needs 10
			// bytes.
			long lRowBytes = ((long) iWidth + 7) / 8;
			if (bData == null || bData.length < lRowBytes * iHeight) {
				throw new PDFException("Invalid image mask: insufficient data");
			}
			
			byte[] pixels = new byte[iWidth * iHeight];
			
			
			int iDataInd = 0;
			for (int y = 0; y < iHeight; ++y) {
				int iMask = 128;
				int iPix = toUnsigned(bData[iDataInd]);
				for (int x = 0; x < iWidth; ++x) {
					boolean bOn = (iPix & iMask) == 0;
					if (bOn) {
						pixels[y * iWidth + x] = bitMap[1];
					} else {
						pixels[y * iWidth + x] = bitMap[0];
					}
					// The shift is skipped on a row's last pixel, so no byte past the row is read
					// and the increment below always runs. For width 9, the next byte is loaded at
					// x = 8 and the next row starts at byte 2.
					if (x + 1 < iWidth && (iMask >>= 1) == 0) {
						iMask = 128;
						iPix = toUnsigned(bData[++iDataInd]);
					}
				}
	
				// Rows start on a byte boundary.
				if (iMask != 0) {
					iDataInd++;
				}
			}
			
			// Build a single-band byte raster from the expanded pixels.
			raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, iWidth, iHeight, 1, null);
			raster.setDataElements(0, 0, iWidth, iHeight, pixels);
		}
	}

	public BufferedImage getImage() {
		return createImage(Color.black);
	}

	private BufferedImage createImage(Color cFill) {
		byte[] reds = {0, (byte) cFill.getRed()};
		byte[] greens = {0, (byte) cFill.getGreen()};
		byte[] blues = {0, (byte) cFill.getBlue()};
		byte[] alphas = {0, -1};

		// Index 0 is transparent black and index 1 is the opaque fill color; the raster itself is
		// shared.
		IndexColorModel colors = new IndexColorModel(8, 2, reds, greens, blues, alphas);
		return new BufferedImage(colors, raster, false, null);
	}

	public int getWidth() {
		return raster.getWidth();
	}

	public int getHeight() {
		return raster.getHeight();
	}

	/**
	 * Falls back to black when the fill paint is not a plain Color, and draws through atImage.
	 */
	public void draw(RenderContext rc, AffineTransform atImage) {

		// Use the current fill paint when it is a plain color.
		Color c = Color.black;
		if( rc.getFillPaint() instanceof Color)
		{
			c =  (Color)rc.getFillPaint();
		}
		BufferedImage bi = createImage( c );
		
		rc.graphics.drawRenderedImage( bi, atImage );
	}

}
