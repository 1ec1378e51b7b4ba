/*
 * Decodes a three-component image stream into a BufferedImage, wrapping 8-bit samples directly and
 * passing other bit depths to fillRaster. When a mask builder is given, the result is an ARGB
 * image whose alpha band the builder sets.
 */
package com.solvalio.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class RgbImage extends PdfImage {
	private BufferedImage image;

	public RgbImage(PdfStream sImage, AlphaMaskBuilder amb) throws PDFException {
		int iWidth = PdfUtil2.toInt(sImage.getIgnoreCase("width"));
		int iHeight = PdfUtil2.toInt(sImage.getIgnoreCase("height"));
		int iBitsPerComp = PdfUtil2.toInt(sImage.getIgnoreCase("bitspercomponent"));
		byte[] data = sImage.decodeData();

		if( iBitsPerComp == 8 ) {
			WritableRaster raster;
			DataBuffer db = new DataBufferByte(data, data.length);
			int iBandOffsets[] = { 0, 1, 2 };
			
			// The decoded bytes back the raster as interleaved R, G, B with a stride of 3 * width,
			// so they must hold at least 3 * width * height bytes.
			raster = Raster.createInterleavedRaster(db, iWidth, iHeight,
				3 * iWidth, 3, iBandOffsets, null);
			
			ColorModel cm = new ComponentColorModel(
				ColorSpace.getInstance(ColorSpace.CS_sRGB),
				new int[] { 8, 8, 8 }, false, false,
				Transparency.BITMASK, DataBuffer.TYPE_BYTE);
			
			image = new BufferedImage(cm, raster, false, null);
			
			if( amb != null ) {
				// Draw into an ARGB image so the mask can be written to its alpha band.
				BufferedImage biWithAlpha = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);
				biWithAlpha.createGraphics().drawImage(image, 0, 0, null);
				// applyColorKeyMask also handles soft and stencil masks, not only color keys.
				amb.applyColorKeyMask(biWithAlpha);
				image = biWithAlpha;
			}
		} else {
			if (amb == null) {
				image = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB);
				// Other bit depths go through fillRaster with 3 components. TYPE_INT_RGB has no
				// alpha, so the masked case uses TYPE_INT_ARGB instead.
				fillRaster(image.getRaster(), data, 3, iBitsPerComp);
			} else {
				image = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);
				fillRaster(image.getRaster(), data, 3, iBitsPerComp);
				amb.applyColorKeyMask(image);
			}
		}
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
