/*
 * Turns a DCT-compressed (JPEG) image stream into a BufferedImage. The constructor reads width,
 * height and bits per component, along with the Decode array and the data decoded up to the
 * DCTDecode filter, so the JPEG stays compressed. getImage decodes lazily and keeps the result
 * through a SoftReference, so the collector may drop it and the next call decodes again.
 * decodeJpeg chooses its path by colour space class. RGB, gray and other spaces use the codec's
 * own image, except that an Adobe APP14 transform byte of 0 sends RGB and other spaces through
 * RawImage.decodeRaster on the raw raster. CMYK always goes through that raster path, and
 * transform byte 2 switches it to YCCK. Any failure installs a placeholder that is returned from
 * then on.
 */
package com.solvalio.image;

import com.solvalio.colorspace.CalRGBColorSpace;
import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.colorspace.DeviceCMYKColorSpace;
import com.solvalio.colorspace.DeviceGrayColorSpace;
import com.solvalio.colorspace.DeviceRGBColorSpace;
import com.solvalio.colorspace.YCCKColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;

public class DctImage extends PdfImage {
	private int width, height;
	private int bitsPerComponent;
	private double[] decodeArray;

	private ColorSpace2 colorSpace;

	private byte[] jpegData;
	private AlphaMaskBuilder maskImage;
	private PdfImage fallbackImage;
	
	/**
	 * Starts empty and is refilled by getImage whenever the collector has cleared it.
	 */
	private SoftReference cachedImage;
	

	public DctImage(PdfStream isx, ColorSpace2 cs, AlphaMaskBuilder maskImage) throws PDFException {



		this.width = PdfUtil2.toInt(isx.getIgnoreCase("width"));
		this.height = PdfUtil2.toInt(isx.getIgnoreCase("height"));
		this.bitsPerComponent = PdfUtil2.toInt(isx.getIgnoreCase("bitspercomponent"));

		// The bytes are still JPEG-compressed; decodeJpeg runs the JPEG decode itself.
		this.jpegData = isx.decodeUntilFilter("DCTDecode");

		this.maskImage = maskImage;
		
		colorSpace = cs;

		this.decodeArray = decodeArray((PdfArray) isx.getIgnoreCase("decode"));

		cachedImage = new SoftReference(null);
	}

	/**
	 * Use the Jpeg transform to return a BufferedImage
	 * 
	 * @return a BufferedImage
	 */
	private BufferedImage decodeJpeg() {

		ByteArrayInputStream bais = new ByteArrayInputStream(jpegData);
		// Uses the com.sun.image.codec.jpeg codec, which reads from an in-memory copy of jpegData.
		JPEGImageDecoder dec = JPEGCodec.createJPEGDecoder(bais);

		BufferedImage bi;

		try {
			Raster raster;

			if (colorSpace instanceof DeviceRGBColorSpace || colorSpace instanceof CalRGBColorSpace) {
				bi = dec.decodeAsBufferedImage();
				byte[][] markerData = dec.getJPEGDecodeParam().getMarkerData(JPEGDecodeParam.APP14_MARKER);				
				// An APP14 segment counts only when it starts with "adobe" (any case) and is
				// exactly 12 bytes long; byte 11 is the transform flag tested below.
				if (markerData != null && markerData[0] != null && new String(markerData[0]).toLowerCase().startsWith("adobe") && markerData[0].length == 12) {
					byte b = markerData[0][11];
					if (b == 0){
						// The first decoder has already consumed its stream, so a fresh stream and
						// decoder are needed to decode a second time as a raster.
						bais = new ByteArrayInputStream(jpegData);
						dec = JPEGCodec.createJPEGDecoder(bais);
						raster = dec.decodeAsRaster();						
						bi = RawImage.decodeRaster(jpegData, raster, bitsPerComponent, decodeArray, colorSpace);
					}
				}
			} else if (colorSpace instanceof DeviceGrayColorSpace) {
				bi = dec.decodeAsBufferedImage();
			} else if (colorSpace instanceof DeviceCMYKColorSpace) {
				/* CMYK data is converted from the raw raster. */
				ColorSpace2 colorSpaceToUse = colorSpace;
				// CMYK always takes the raster route, so RawImage.decodeRaster does the colour
				// conversion with the chosen space.
				raster = dec.decodeAsRaster();
				/*
				 * Check if the Adobe APP14 segment marks the data as YCCK
				 * encoded (transform byte 2).
				 */
				byte[][] m = dec.getJPEGDecodeParam().getMarkerData(JPEGDecodeParam.APP14_MARKER);
				if (m != null && m[0] != null && new String(m[0]).toLowerCase().startsWith("adobe") && m[0].length == 12) {
					byte b = m[0][11];
					if (b == 2)
						colorSpaceToUse = new YCCKColorSpace();
				}
				bi = RawImage.decodeRaster(jpegData, raster, bitsPerComponent, decodeArray, colorSpaceToUse);
			} else {
				bi = dec.decodeAsBufferedImage();

				byte[][] m = dec.getJPEGDecodeParam().getMarkerData(JPEGDecodeParam.APP14_MARKER);
				if (m != null && m[0] != null && new String(m[0]).toLowerCase().startsWith("adobe") && m[0].length == 12) {
					byte b = m[0][11];
					if (b == 0) {
						/*
						 * Adobe APP14 transform 0: decode again from the raw
						 * raster.
						 */
						bais = new ByteArrayInputStream(jpegData);
						dec = JPEGCodec.createJPEGDecoder(bais);
						raster = dec.decodeAsRaster();
						bi = RawImage.decodeRaster(jpegData, raster, bitsPerComponent, decodeArray, colorSpace);
					}
				}
			}
			
			if (maskImage != null) {
				// The image is copied into an ARGB image so the colour key mask has an alpha
				// channel to write into.
				BufferedImage adjustedImage = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
				adjustedImage.createGraphics().drawImage(bi, 0, 0, null);
				maskImage.applyColorKeyMask(adjustedImage);
				bi = adjustedImage;
			}
			
			return bi;
		} catch (Throwable t) {
			/*
			 * Use a placeholder image instead of trying to decode
			 * again and again
			 */
			fallbackImage = new PlaceholderImage(width, height);
			return fallbackImage.getImage();
		}

	}

	public synchronized BufferedImage getImage() {
		if (fallbackImage != null)
			return fallbackImage.getImage();
		
		// Even with a live cache, the placeholder check comes first because a failed decode leaves
		// the cache empty.
		BufferedImage bi = (BufferedImage) cachedImage.get();
		
		if (bi == null) {
			bi = decodeJpeg();
			cachedImage = new SoftReference(bi);
		}
		
		return bi;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

}
