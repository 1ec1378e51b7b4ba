/*
 * Holds the state that the PDF font classes share: the name, encoding, ToUnicode map and the
 * widths that override a glyph program's own advances. Subclasses supply the size, drawing,
 * measuring and layout. Widths are converted to text-space units at the moment setWidths or
 * setFixedWidth runs, using the size at that time.
 */
package com.solvalio.font;

import com.solvalio.pdf.parser.TextPath;
import com.solvalio.font.type1.support.Encoding;
import com.solvalio.render.ops.RenderContext;
import com.solvalio.render.TextState;

import java.awt.Stroke;

public abstract class BaseFont {
	protected Encoding encoding;
	protected String name;
	protected ToUnicodeCMap textState;
	protected int firstChar;
	protected int lastChar;
	protected double[] widths;
	/**
	 * -1 means no fixed width; subclasses test for this exact value before using it.
	 */
	protected double fixedWidth = -1.0d;
	protected FontDescriptor descriptor;
		
	protected BaseFont(String name, Encoding encoding) {
		this.encoding = encoding;
		this.name = name;
	}
	
	public abstract double getSize();
	
	public abstract BaseFont scale(float scale);
	
	public abstract double measureWidth(char[] chrs, TextState textState);
	public abstract double drawText(char[] chrs, RenderContext renderCntxt, TextState textState, Stroke stroke);

	public abstract TextPath layoutText(char[] chrs, TextState textState);
	
	public abstract double charWidth(char ch);
	
	public abstract double getHeight3();

	public String getName() {
		return name;
	}
	
	public Encoding getEncoding() {
		return encoding;
	}
	
	/**
	 * firstChar and lastChar are stored even when widths is null, and a null call keeps any
	 * earlier array. Each width is in thousandths of an em times the current size, so 500 at size
	 * 12 becomes 6.0.
	 */
	public void setWidths(int firstChar, int lastChar, int[] widths) {
		this.firstChar = firstChar;
		this.lastChar = lastChar;

		if (widths == null) { 
			return;
		}
		this.widths = new double[widths.length];
		
		for (int i = 0; i < widths.length; i++) {
			this.widths[i] = widths[i]*getSize()/1000.0;
		}
	}
	
	public void setFixedWidth(int width) {
		fixedWidth = width*getSize()/1000;
	}
	
	public void setDescriptor(FontDescriptor descriptor) {
		this.descriptor = descriptor;
	}
	
	public char[] encode(char[] in) {
		// Without an encoding, the input array itself is returned.
		if (encoding == null) {
			return in;
		}
		return encoding.encode(in);
	}

	public void setTextState(ToUnicodeCMap textState) {
		this.textState = textState;
	}
	
	public ToUnicodeCMap getTextState() {
		return textState;
	}	

	public abstract double getAscent();

	public abstract double getDescent();
}
