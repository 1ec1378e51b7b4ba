/*
 * Holds the text state parameters used while interpreting text operators: font, word and character
 * spacing, horizontal scale, leading, rendering mode, rise and a transform. It also holds public
 * position fields that callers update directly. clone gives a copy for saving state that shares
 * the font but has its own transform.
 */
package com.solvalio.render;

import com.solvalio.font.BaseFont;
import com.solvalio.font.FontFactory2;

import java.awt.geom.AffineTransform;

public class TextState implements Cloneable {
	/**
	 * Starts as the factory's default font, so text drawn before any font is set still has one.
	 */
	private BaseFont font;

	// Word spacing
	private double wordSpacing = 0;

	// Character spacing
	private double charSpacing = 0;

	// Horizontal scaling
	private double horizontalScale = 1;

	// Text leading
	private double leading = 0;

	private AffineTransform transform;

	// Text rendering mode
	public static final int MODE_FILL = 0;
	public static final int MODE_STROKE = 1;
	public static final int MODE_FILL_STROKE = 2;
	public static final int MODE_INVISIBLE = 3;

	public static final int MODE_FILL_CLIP = 4;
	public static final int MODE_STROKE_CLIP = 5;
	public static final int MODE_FILL_STROKE_CLIP = 6;
	public static final int MODE_CLIP = 7;

	private int renderMode = MODE_FILL;

	// Text rise
	private double textRise = 0;

	/**
	 * Public line-advance and text-matrix positions, read and written directly by callers and
	 * copied by clone.
	 */
	public double lineAdvanceX = 0;
	public double lineAdvanceY = 0;
	public double textMatrixX = 0;
	public double textMatrixY = 0;

	public TextState() {
		font = FontFactory2.getDefaultFont();
		transform = new AffineTransform();
	}

	/**
	 * Builds the copy through the constructor, then overwrites its default font with this state's
	 * font. The transform is copied, so edits to one copy's transform do not reach the other.
	 */
	public Object clone() {
		TextState s = new TextState();
		s.font = font;
		s.wordSpacing = wordSpacing;
		s.charSpacing = charSpacing;
		s.horizontalScale = horizontalScale;
		s.leading = leading;
		s.transform = new AffineTransform(transform);
		s.renderMode = renderMode;
		s.textRise = textRise;

		s.lineAdvanceX = lineAdvanceX;
		s.lineAdvanceY = lineAdvanceY;

		s.textMatrixX = textMatrixX;
		s.textMatrixY = textMatrixY;
		return s;
	}

	public BaseFont getPaint() {
		return font;
	}

	public double getWordSpacing() {
		return wordSpacing;
	}

	public void setWordSpacing(double wordSpacing_p) {
		wordSpacing = wordSpacing_p;
	}

	public double getLeading() {
		return leading;
	}

	public void setLeading(double leading_p) {
		leading = leading_p;
	}

	public double getHorizontalScale() {
		return horizontalScale;
	}

	public void setHorizontalScale(double horizontalScale_p) {
		horizontalScale = horizontalScale_p;
	}

	public double getCharSpacing() {
		return charSpacing;
	}

	public void setCharSpacing(double charSpacing_p) {
		charSpacing = charSpacing_p;
	}

	public void setPaint(BaseFont font_p) {
		font = font_p;
	}

	/**
	 * Returns the live transform, so changes to it alter this state directly.
	 */
	public AffineTransform getTransform() {
		return transform;
	}

	public void setTransform(AffineTransform transform_p) {
		transform = transform_p;
	}

	public int getTextRenderMode() {
		return renderMode;
	}

	/**
	 * Any int is stored; a value outside 0 to 7 makes both isFilled and isStroked return false.
	 */
	public void setTextRenderMode(int renderMode_p) {
		renderMode = renderMode_p;
	}

	public double getTextRise() {
		return textRise;
	}

	public void setTextRise(double textRise_p) {
		textRise = textRise_p;
	}

	/**
	 * True for modes 0, 2, 4 and 6; invisible (3) and clip-only (7) are neither filled nor
	 * stroked.
	 */
	public boolean isFilled() {
		return renderMode == MODE_FILL || renderMode == MODE_FILL_STROKE
				|| renderMode == MODE_FILL_CLIP
				|| renderMode == MODE_FILL_STROKE_CLIP;
	}

	/**
	 * True for modes 1, 2, 5 and 6.
	 */
	public boolean isStroked() {
		return renderMode == MODE_STROKE || renderMode == MODE_FILL_STROKE
				|| renderMode == MODE_STROKE_CLIP
				|| renderMode == MODE_FILL_STROKE_CLIP;
	}
}
