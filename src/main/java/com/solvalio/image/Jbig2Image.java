package com.solvalio.image;

import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.bitmap.PackedBitmap;
import com.solvalio.jbig2.decoder.Jbig2Decoder;
import com.solvalio.jbig2.error.Jbig2Exception;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.Vector;

/**
 * Image stream compressed with JBIG2. Decoding waits for the first getImage call, and only the
 * first decoded page is drawn. The bitmap is held through a soft reference, so it is decoded again
 * if the garbage collector clears it.
 */
public class Jbig2Image extends PdfImage {
	
	/*
	 * Dimensions of the Image
	 */
	private int width;
	private int height;
	
	private SoftReference cachedImage;
	
	private byte[] jbig2Data;
	private byte[] globalsData;
	private PdfImage fallbackImage;
	
	private static final String GLOBALS_KEY = "JBIG2Globals";

	public Jbig2Image(PdfStream isx, ColorSpace2 cs) throws PDFException {
		PdfObject bpcObj = isx.getIgnoreCase("bitspercomponent");
		
		// Only 1 bit per component is accepted; stencil masks may leave it out.
		if (bpcObj != null && PdfUtil2.toInt(bpcObj) != 1) {
			throw new PDFException("Invalid JBIG2 Image");
		}
		
		width = PdfUtil2.toInt(isx.getIgnoreCase("width"));
		height = PdfUtil2.toInt(isx.getIgnoreCase("height"));
		
		// Holds the stream data as produced up to the JBIG2Decode filter; the JBIG2 step itself is
		// done by Jbig2Decoder in decodePages.
		jbig2Data = isx.decodeUntilFilter("JBIG2Decode");
		
		PdfStream globalsStream = findGlobals(isx);
		
		/*
		 * If no globals stream then do not send any data in.
		 */
		globalsData = null;
		if (globalsStream != null)
			globalsData = globalsStream.decodeData();
		
		// Starts as an empty reference so getImage can always call get(), which returns null until
		// the first decode.
		cachedImage = new SoftReference(null);
	}

	/* (non-Javadoc)
	 * @see PdfImage#getHeight()
	 */
	public int getHeight() {
		return height;
	}

	/* (non-Javadoc)
	 * @see PdfImage#getWidth()
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Use the JBIG2 decoder to decode the byte stream and return
	 * a buffered image.
	 */
	private BufferedImage decodePages() throws PDFException {
		Vector pages;
		
		try {
			// globalsData is null when the stream has no JBIG2Globals entry.
			pages = Jbig2Decoder.decode(globalsData, jbig2Data, true);
			
			if (pages == null || pages.size() <= 0)
				throw new PDFException("No JBIG2 Pages Present");
			else {
				PackedBitmap bitmap = (PackedBitmap) pages.get(0);
				
				/*
				 * If more than one page is present, the first one is drawn.
				 */
				return bitmap.toBufferedImage();
			}
		} catch (Jbig2Exception e) {
			throw new PDFException(e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see PdfImage#getImage()
	 */
	public synchronized BufferedImage getImage() {
		// After one failed decode the placeholder is returned on every later call, with no retry.
		if (fallbackImage != null)
			return fallbackImage.getImage();

		BufferedImage bi = (BufferedImage) cachedImage.get();
		
		if (bi == null) {
			try {
				bi = decodePages();
				cachedImage = new SoftReference(bi);
			} catch (Throwable t) {
				if (LicenseCheck.isDebug())
					t.printStackTrace();
				/*
				 * Use a placeholder image instead of
				 * trying to decode again and again
				 */
				fallbackImage = new PlaceholderImage(width, height);
				return fallbackImage.getImage();
			}
		}
		
		return bi;
	}
	
	/*-------------------UTILITY METHODS---------------------------  */
	/**
	 * Extract the DecodeParms and look for the 
	 * JBIG2Globals key.
	 * 
	 * @param imageStream
	 *            The image stream
	 * 
	 * @return The globals stream or null if not found
	 */
	private PdfStream findGlobals(PdfStream imageStream) throws PDFException {
		Dictionary decodeParams = findJbig2Params(imageStream);
		
		if (decodeParams != null)
			return (PdfStream) PdfObject.dereference(decodeParams.getIgnoreCase(GLOBALS_KEY));
	
		return null;
	}
	
	/**
	 * Get the Jbig2 Decode params from the  image stream.
	 * It may be a single dictionary in decodeparms or
	 * it may be a List of dictionaries to find one 
	 * with the appropriate filter
	 * 
	 * @param isx 
	 *            The Image stream
	 *
	 * @return the Decodeparms dictionary
	 */
	private Dictionary findJbig2Params(PdfStream isx) {
		PdfObject filterObj = isx.getIgnoreCase("filter");
		if (filterObj == null)
			return null;
		
		if (filterObj instanceof PdfArray) {
			/*
			 * Is it a vector of filters.
			 */
			PdfArray filters = (PdfArray) filterObj;
			// DecodeParms is read as an array parallel to Filter: entry i holds the parameters of
			// filter i.
			PdfArray list= (PdfArray) isx.getIgnoreCase("DecodeParms");
			
			for (int i = 0; i < filters.size(); i++) {
				NameObject filter = (NameObject) filters.get(i);
				/*
				 * Filters and Parms match up
				 */
				if (filter.equalsName("JBIG2Decode") && list != null && list.get(i) != null
						&& list.get(i) instanceof Dictionary)
					return (Dictionary) list.get(i);
			}
			
		}  else if (filterObj instanceof NameObject) {
			/*
			 * Is it a single filter
			 */
			NameObject filter = (NameObject) filterObj;
			
			if (filter.equalsName("JBIG2Decode")) {
				return (Dictionary) isx.getIgnoreCase("DecodeParms");
			}
		}
		
		return null;
	}
}
