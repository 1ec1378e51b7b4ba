/*
 * Draws and measures text in a Type 3 font, whose glyphs are small content streams. loadGlyphs
 * maps codes to glyph names through the Differences array and parses each named glyph once into a
 * list of graphics commands. Drawing replays those commands under the font matrix scaled by the
 * size, while measuring reads each glyph's width from its command list. scale shares the parsed
 * tables with a new instance at another size.
 */
package com.solvalio.font;

import com.solvalio.font.type1.support.Encoding;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.TextPath;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.ContentStreamRenderer;
import com.solvalio.render.PageResources;
import com.solvalio.render.RenderContext;
import com.solvalio.render.TextState;
import com.solvalio.render.ops.GraphicsCommand;

import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Hashtable;
import java.util.Vector;

public class Type3Font extends BaseFont
{
	/**
	 * Glyph name to the Vector of GraphicsCommand objects parsed from its stream.
	 */
	private Hashtable glyphs;
	private double size;
	private AffineTransform fontMatrix;
	private Rectangle boundingBox;
	/**
	 * Character code, 0 to 255, to glyph name; a null entry is a code without a glyph.
	 */
	private String charNames[] = new String [256];
	/**
	 * Glyph name to the glyph stream's decoded bytes.
	 */
	private Hashtable glyphData;

	/**
	 * This constructor reads FontMatrix, FontBBox, CharProcs, Resources and an Encoding dictionary
	 * holding a Differences array from fontDict, and it checks for none of them being absent or of
	 * another type.
	 */
	public Type3Font (Dictionary fontDict, String name, Encoding encoding, double size, RenderContext rc)
		throws PDFException
	{
		super (name, encoding);
		this.size = size;
		PdfArray matrix = (PdfArray)PdfObject.dereference (fontDict.getIgnoreCase ("fontmatrix"));
		fontMatrix = new AffineTransform (
			PdfUtil2.toDouble(matrix.get(0)),
			PdfUtil2.toDouble(matrix.get(1)),
			PdfUtil2.toDouble(matrix.get(2)), 
			PdfUtil2.toDouble(matrix.get(3)),
			PdfUtil2.toDouble(matrix.get(4)),
			PdfUtil2.toDouble(matrix.get(5)));
		// FontBBox holds llx lly urx ury; for example, [0 -200 800 700] gives x 0, y -200, width
		// 800 and height 900, so getAscent returns 700 and getDescent returns 200.
		PdfArray bbox = (PdfArray)PdfObject.dereference (fontDict.getIgnoreCase ("fontbbox"));
		boundingBox = new Rectangle (
			PdfUtil2.toInt(bbox.get(0)),
			PdfUtil2.toInt(bbox.get(1)),
			PdfUtil2.toInt(bbox.get(2)) - PdfUtil2.toInt(bbox.get(0)),
			PdfUtil2.toInt(bbox.get(3)) - PdfUtil2.toInt(bbox.get(1)));
		loadGlyphs (fontDict, rc);
	}

	public Type3Font (String name, Encoding encoding, float size,
		AffineTransform fontMatrix, Hashtable glyphs, Hashtable glyphData, String charNames[], Rectangle boundingBox)
	{
		super (name, encoding);
		this.size = size;
		this.fontMatrix = fontMatrix;
		this.glyphs = glyphs;
		this.glyphData = glyphData;
		this.charNames = charNames;
		this.boundingBox = boundingBox;
	}

	/**
	 * The new font shares the glyph tables, matrix and box with this one, so scaling reparses
	 * nothing.
	 */
	@Override
    public BaseFont scale (float newsize)
	{
		return new Type3Font (getName (), getEncoding (), newsize,
			fontMatrix, glyphs, glyphData, charNames, boundingBox);
	}

	/**
	 * The width is the value of the last LineWidthCommand in the glyph's commands, or 0 when the
	 * code has no glyph, mapped through the font matrix scaled by the size. For example, 500 with
	 * matrix [0.001 0 0 0.001 0 0] at size 12 gives 6.0.
	 */
	@Override
    public double charWidth (char c)
	{
		String charName = getCharName (c);
		double nat = 0.0;
		if (charName != null) {
			Vector glyphCommands = (Vector)glyphs.get (charName);
			if (glyphCommands != null) {
				for (int i = 0; i < glyphCommands.size (); ++i) {
					GraphicsCommand cmd = (GraphicsCommand)glyphCommands.elementAt (i);
					if (cmd instanceof com.solvalio.render.ops.LineWidthCommand)
						nat = ((com.solvalio.render.ops.LineWidthCommand)cmd).getWidth ();
				}
			}
		}
		Point2D.Double p = new Point2D.Double (nat, 0.0);
		AffineTransform at = new AffineTransform (fontMatrix);
		at.scale (size, size);
		at.transform (p, p);
		return p.getX ();
	}

	private String getCharName (char c)
	{
		// Codes of 256 and above have no name, because loadGlyphs only fills codes 0 to 255.
		if (charNames == null || c >= charNames.length)
			return null;
		return charNames[c];
	}

	@Override
	public double getAscent() {
		return boundingBox.getMaxY();
	}
	
	@Override
	public double getDescent() {
		return -boundingBox.getMinY();
	}
	
	public double getHeight3 ()
	{
		return boundingBox.getHeight ();
	}

	public double getSize ()
	{
		return size;
	}

	@Override
    public double drawText (char[] chars, com.solvalio.render.ops.RenderContext rc, TextState state, Stroke stroke)
	{
		// The saved transform is restored after the loop, so the font matrix, the size and the
		// per-glyph translations do not carry over to later drawing.
		AffineTransform saved = rc.graphics.getTransform ();
		rc.graphics.transform (fontMatrix);
		rc.graphics.scale (size, size);
		double totalAdvance = 0.0;
		for (int i = 0; i < chars.length; ++i) {
			double advance = 0;
			String charName = getCharName (chars[i]);
			if (charName != null) {
				Vector glyphCommands = (Vector)glyphs.get (charName);
				if (glyphCommands != null) {
					for (int j = 0; j < glyphCommands.size (); ++j) {
						GraphicsCommand cmd = (GraphicsCommand)glyphCommands.elementAt (j);
						// LineWidthCommand entries supply the advance and are not applied; all
						// other commands draw the glyph at the current origin.
						if (cmd instanceof com.solvalio.render.ops.LineWidthCommand)
							advance = ((com.solvalio.render.ops.LineWidthCommand)cmd).getWidth ();
						else
							cmd.apply (rc);
					}
				}
			}
			advance += state.getWordSpacing ();
			if (chars[i] == ' ')
				advance += state.getCharSpacing ();

			totalAdvance += advance;
			// Translating in glyph space moves the origin to where the next glyph starts.
			rc.graphics.translate (advance, 0.0);
		}
		rc.graphics.setTransform (saved);

		// Converts the glyph-space total using only the matrix's x scale and the size; for
		// example, 1000 units at 0.001 and size 12 give 12.
		return totalAdvance * fontMatrix.getScaleX () * size;
	}

	/**
	 * Uses the same advances as drawText without drawing anything, then maps the total through the
	 * whole matrix scaled by the size.
	 */
	@Override
    public double measureWidth (char[] chars, TextState state)
	{
		double totalAdvance = 0.0;
		for (int i = 0; i < chars.length; ++i) {
			double advance = 0;
			String charName = getCharName (chars[i]);
			if (charName != null) {
				Vector glyphCommands = (Vector)glyphs.get (charName);
				if (glyphCommands != null) {
					for (int j = 0; j < glyphCommands.size (); ++j) {
						GraphicsCommand cmd = (GraphicsCommand)glyphCommands.elementAt (j);
						if (cmd instanceof com.solvalio.render.ops.LineWidthCommand)
							advance = ((com.solvalio.render.ops.LineWidthCommand)cmd).getWidth ();
					}
				}
			}
			advance += state.getWordSpacing ();
			if (chars[i] == ' ')
				advance += state.getCharSpacing ();

			totalAdvance += advance;
		}

		Point2D.Double p = new Point2D.Double (totalAdvance, 0.0);
		AffineTransform at = new AffineTransform (fontMatrix);
		at.scale (size, size);
		at.transform (p, p);

		return p.getX ();
	}

	@Override
	public TextPath layoutText(char[] chars, TextState state) {
		double totalAdvance = 0.0;
		double baseWidth;
		Vector offsets = new Vector();
		
		for (int i = 0; i < chars.length; ++i) {
			double advance = 0;
			String charName = getCharName (chars[i]);
			if (charName != null) {
				Vector glyphCommands = (Vector)glyphs.get (charName);
				if (glyphCommands != null) {
					for (int j = 0; j < glyphCommands.size (); ++j) {
						GraphicsCommand cmd = (GraphicsCommand)glyphCommands.elementAt (j);
						if (cmd instanceof com.solvalio.render.ops.LineWidthCommand)
							advance = ((com.solvalio.render.ops.LineWidthCommand)cmd).getWidth ();
					}
				}
			}
			baseWidth = advance;
			
			// Each offset is the glyph-space position where its glyph starts, recorded before that
			// glyph's advance is added. For three glyphs of width 500 and no spacing, the offsets
			// are 0, 500 and 1000. Unlike in measureWidth, the total passed to TextPath stays in
			// glyph space.
			offsets.add(new Double(totalAdvance));

			advance = baseWidth + state.getWordSpacing ();
			if (chars[i] == ' ')
				advance += state.getCharSpacing ();
			
			totalAdvance += advance;
 		}
		
		// When getTextState returns null, the text comes from encode(chars); otherwise it comes
		// from that object's decode.
		if (getTextState() == null) {
			char[] encoded = encode(chars);
			return new TextPath(new String(encoded), totalAdvance, offsets, getAscent(), getDescent(), charWidth(' '));
		}
		
		String decoded = getTextState().decode(chars);
		return new TextPath(decoded, totalAdvance, offsets, getAscent(), getDescent(), charWidth(' '));
	}

	/**
	 * Builds the glyph command lists from the CharProcs named in the
	 * Differences array of the font's encoding.
	 */
	private void loadGlyphs (Dictionary fontDict, RenderContext rc) throws PDFException
	{
		Dictionary charProcs = (Dictionary)PdfObject.dereference (fontDict.getIgnoreCase ("charprocs"));
		PdfArray differences = (PdfArray)PdfObject.dereference (((Dictionary)PdfObject.dereference (fontDict.getIgnoreCase ("Encoding")))
			.getIgnoreCase ("Differences"));
		PageResources resources = new PageResources (null, (Dictionary)PdfObject.dereference (fontDict.getIgnoreCase ("Resources")));
		charNames = new String [256];
		glyphs = new Hashtable ();
		glyphData = new Hashtable ();
		// The array starts with a number giving the first code. Each later number resets the code,
		// and each name takes the current code and then advances it, so [65 /A /B 70 /F] gives 65
		// A, 66 B and 70 F.
		int code = PdfUtil2.toInt (differences.get (0));
		for (int i = 1; i < differences.size (); ++i) {
			PdfObject entry = differences.get (i);
			if (entry instanceof NumberObject) {
				code = PdfUtil2.toInt (entry);
			} else {
				String charName = ((NameObject)entry).getValue ();
				// Names at codes outside 0 to 255 are skipped, but they still advance the code.
				if (code >= 0 && code < charNames.length) {
					charNames[code] = charName;
					PdfStream glyphStream = (PdfStream)PdfObject.dereference (charProcs.get (charName));
					if (glyphStream != null) {
						Vector streams = new Vector ();
						streams.addElement (glyphStream);
						// Each glyph is parsed once, at load time, with the font size and the
						// font's own Resources. A name missing from CharProcs keeps its code
						// mapping but gets no commands, so its width is 0.
						ContentStreamRenderer renderer = new ContentStreamRenderer ((float)size, resources, rc);
						renderer.parseStream (streams, null);
						glyphs.put (charName, renderer.getCommands ());
						glyphData.put (charName, glyphStream.decodeData ());
					}
				}
				++code;
			}
		}
	}

}
