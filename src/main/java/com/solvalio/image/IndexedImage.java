/*
 * Builds an indexed-color image from packed palette indices using the indexed color space's color
 * model. When a mask builder is given, it replaces that image with an ARGB copy whose alpha the
 * builder sets.
 */
package com.solvalio.image;

import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.colorspace.IndexedColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class IndexedImage extends PdfImage {
	private BufferedImage image;

	public IndexedImage(PdfStream sImage, ColorSpace2 cs,
			AlphaMaskBuilder amb) throws PDFException {
		int iWidth = PdfUtil2.toInt(sImage.getIgnoreCase("width"));
		int iHeight = PdfUtil2.toInt(sImage.getIgnoreCase("height"));
		int iBitsPerComp = PdfUtil2.toInt(sImage
				.getIgnoreCase("bitspercomponent"));

		// cs must be an IndexedColorSpace; the cast fails for any other color space.
		IndexColorModel cm = ((IndexedColorSpace) cs).getColorModel();
		
		byte[] data = sImage.decodeData();
		DataBuffer db = new DataBufferByte(data, data.length);
		// Each pixel is one index of iBitsPerComp bits packed into rows; setData copies these
		// indices into the indexed image.
		WritableRaster raster = Raster.createPackedRaster(db, iWidth, iHeight, iBitsPerComp, null);
		image = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_BYTE_INDEXED, cm);
		image.setData(raster);

		if( amb != null ) {
			// Draw into an ARGB image so the mask can be written to its alpha band.
			BufferedImage biNew = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);
			biNew.createGraphics().drawImage(image, 0, 0, null);
			// The indexed original is passed as the sample source so that a color key compares
			// palette indices.
			amb.applyIndexedMask(biNew, image, 1);
			image = biNew;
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
