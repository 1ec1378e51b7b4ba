/*
 * Reads a PDF font descriptor dictionary into integer metrics, a bounding box and the embedded
 * font-file streams, looking up keys without regard to case. Ascent, Descent and FontBBox are
 * required and raise PDFException when missing. Other absent integer keys become -1 through toInt,
 * and StemV defaults to 125.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class FontDescriptor {
	protected int ascent;
	protected int descent;
	protected int capHeight;
	protected int flags;
	protected Rectangle fontBBox;
	protected double stemV;
	protected int stemH;
	protected int leading;
	protected int italicAngle;
	protected int	maxWidth;
	protected int	missingWidth;
	protected int	avgWidth;
	protected int	xHeight;
	private PdfStream fontFile;
	private PdfStream fontFile2;
	private PdfStream fontFile3;
	protected static BufferedImage nullImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_BGR);
		
	/**
	 * Leaves every field zero or null.
	 */
	protected FontDescriptor () {}
		
	public FontDescriptor (Dictionary dict) throws PDFException {		
		ascent = toInt(dict.getIgnoreCase("ascent"));
		// toInt returns -1 for an absent key, so the value -1 itself is treated as missing here.
		if (ascent == -1)
			throw new PDFException("Missing Font Ascent");

		descent = toInt(dict.getIgnoreCase("descent"));
		if (descent == -1)
			throw new PDFException("Missing Font Descent");
					
		capHeight = toInt(dict.getIgnoreCase("capheight"));

		flags = toInt(dict.getIgnoreCase("flags"));
			
		// The cast throws ClassCastException if the entry is not an array.
		PdfArray fontBBox_array = (PdfArray) PdfObject.dereference(dict.getIgnoreCase("fontbbox"));
		if ( fontBBox_array == null ) {
			throw new PDFException( "Missing font bbox." );
		}

		// The entries are the lower-left and upper-right corners; they become Rectangle x, y, width and height.
		int llx = PdfUtil2.toInt(fontBBox_array.get(0));
		int lly = PdfUtil2.toInt(fontBBox_array.get(1));
		// Example: [-100 -250 1000 900] gives x -100, y -250, width 1100 and height 1150.
		fontBBox = new Rectangle(llx, lly,
				PdfUtil2.toInt(fontBBox_array.get(2)) - llx, PdfUtil2.toInt(fontBBox_array.get(3)) - lly);
					
		stemH = toInt(dict.getIgnoreCase("stemh"));
		
		leading = toInt(dict.getIgnoreCase("leading"));
		
		italicAngle = toInt(dict.getIgnoreCase("italicangle"));
		
		maxWidth = toInt(dict.getIgnoreCase("maxwidth"));
		
		missingWidth = toInt(dict.getIgnoreCase("missingwidth"));
		
		avgWidth = toInt(dict.getIgnoreCase("avgwidth"));
		
		xHeight = toInt(dict.getIgnoreCase("xheight"));

		// StemV is read as a double; when the key is absent it stays 125, and the limits 0 and
		// 1000 themselves are accepted.
		stemV = 125.0d;
		if (dict.getIgnoreCase("StemV") != null) {
			stemV = PdfUtil2.toDouble(dict.getIgnoreCase("StemV"));
			if (stemV > 1000.0d || stemV < 0.0d) {
				// out-of-range values fall back to the default
				stemV = 125.0d;
			}
		}

		// Each of the three embedded-program entries may be null; a cast throws if its entry is
		// not a stream.
		fontFile = (PdfStream) PdfObject.dereference(dict.getIgnoreCase("fontfile"));
		fontFile2 = (PdfStream) PdfObject.dereference(dict.getIgnoreCase("fontfile2"));
		fontFile3 = (PdfStream) PdfObject.dereference(dict.getIgnoreCase("fontfile3"));

	}

	/**
	 * -1 marks an absent entry, and the getters return it as it is; for example, getMissingWidth()
	 * is -1 when MissingWidth is not present.
	 */
	public int toInt(PdfObject obj) {
		if (obj != null) {
			return PdfUtil2.toInt(obj);
		}
		return -1;
	}
	
	public int getAscent() {
		return ascent;
	}

	public int getAvgWidth() {
		return avgWidth;
	}

	public Rectangle getFontBBox() {
		return fontBBox;
	}

	public int getCapHeight() {
		return capHeight;
	}

	public int getDescent() {
		return descent;
	}

	public int getFlags() {
		return flags;
	}

	public int getItalicAngle() {
		return italicAngle;
	}

	public int getLeading() {
		return leading;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getMissingWidth() {
		return missingWidth;
	}

	public double getStemV() {
		return stemV;
	}

	public int getStemH() {
		return stemH;
	}

	public PdfStream getFontFile() {
		return fontFile;
	}

	public PdfStream getFontFile2() {
		return fontFile2;
	}

	public PdfStream getFontFile3() {
		return fontFile3;
	}
	
	public int getXHeight() {
		return xHeight;
	}
}
