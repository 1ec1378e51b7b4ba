/*
 * Groups several fonts under one name and size, but draws, measures and reports metrics through
 * the first member only, so fonts must hold at least one entry. Scaling scales every member and
 * records the scale argument as the new size.
 */
package com.solvalio.font;

import com.solvalio.pdf.parser.TextPath;
import com.solvalio.render.ops.RenderContext;
import com.solvalio.render.TextState;

import java.awt.Stroke;

public class CompositeFont extends BaseFont {
	private BaseFont[] fonts;
	private double size;
	
	public CompositeFont(String name, double size, BaseFont[] fonts) {
		super(name, null);
		this.size = size;
		this.fonts = fonts;
	}
	
	public BaseFont scale(float scale) {
		BaseFont[] scaledFonts = new BaseFont[this.fonts.length];
		
		for (int i = 0; i < this.fonts.length; i++) {
			scaledFonts[i] = this.fonts[i].scale(scale);
		}
			
		// The new composite's size is the scale value itself, and its ToUnicode map is not carried
		// over.
		return new CompositeFont(this.getName(), scale, scaledFonts);
	}
	
	public double getSize() {
		return size;
	}

	public double drawText(char[] chrs, RenderContext renderCntxt, TextState textState, Stroke stroke) {
		return this.fonts[0].drawText(chrs, renderCntxt, textState, stroke);
	}

	public double measureWidth(char[] chrs, TextState textState) {
		return this.fonts[0].measureWidth(chrs, textState);
	}

	public double charWidth(char chr) {
		return this.fonts[0].charWidth(chr);
	}

	public TextPath layoutText(char[] chrs, TextState textState) {
		TextPath layout = this.fonts[0].layoutText(chrs, textState);
		// This font's ToUnicodeCMap maps the character codes shown.
		if (this.getTextState() != null) {
			// The decoded text replaces what the first font's layout produced; the offsets and
			// width are kept.
			String decoded = this.getTextState().decode(chrs);
			layout.setText(decoded);
		}
		return layout;
	}
	
	public double getHeight3() {
		return this.fonts[0].getHeight3();
	}

	public double getAscent() {
		return this.fonts[0].getAscent();
	}

	public double getDescent() {
		return this.fonts[0].getDescent();
	}
}
