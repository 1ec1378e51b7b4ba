package com.solvalio.render;

import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.colorspace.DeviceGrayColorSpace;
import com.solvalio.font.BaseFont;

import java.awt.BasicStroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

/**
 * The current graphics state: transform, fill and stroke colors, stroke,
 * path, text, clip and text state.
 * <p/>
 * The text state is shared between clones and copied before it is changed
 * by the text setters.
 */
public class GraphicsState implements Cloneable {

	private AffineTransform transform;
	private ColorSpace2 fillColor;
	private ColorSpace2 strokeColor;
	private BasicStroke stroke;
	private GeneralPath path;
	private String text;
	private Area clip;
	private TextState textState;

	/**
	 *	Creates a new instance of <code>GraphicsState</code> and initializes all
	 *	fields with default values.
	 */
	public GraphicsState() {
		// Defaults are an identity transform, DeviceGray for fill and stroke, and a 1-unit
		// butt-capped, mitre-joined stroke. Path, text and clip start null.
		transform = new AffineTransform();
		fillColor = DeviceGrayColorSpace.getInstance();
		strokeColor = DeviceGrayColorSpace.getInstance();
		stroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
		textState = new TextState();
	}

	/**
	 *	Creates a new <code>GraphicsState</code> equivalent to this
	 *	<code>GraphicsState</code>.  The path and the text are not copied.
	 */
	public Object clone() {
		// Colors and the stroke are shared with the copy. The transform, clip and text state are
		// cloned, so changing them in one state leaves the other unchanged. Path and text stay
		// null in the copy.
		GraphicsState copy = new GraphicsState();
		copy.transform = (AffineTransform)transform.clone();
		copy.fillColor = fillColor;
		copy.strokeColor = strokeColor;
		copy.stroke = stroke;
		if (clip != null) {
			copy.clip = (Area)clip.clone();
		}
		copy.textState = (TextState)textState.clone();
		return copy;
	}
	
	/**
	 * Gets the transform.
	 *
	 * @return the transform
	 */
	public AffineTransform getTransform() {
		return transform;
	}
	
	/**
	 * Sets the transform.
	 *
	 * @param transform the new transform
	 */
	public void setTransform(AffineTransform transform) {
		// The reference is stored, so later changes to the passed transform also change this
		// state.
		this.transform = transform;
	}
	
	/**
	 * Gets the fill color.
	 *
	 * @return the fill color
	 */
	public ColorSpace2 getFillColor() {
		return fillColor;
	}
	
	/**
	 * Sets the fill color.
	 *
	 * @param fillColor the new fill color
	 */
	public void setFillColor(ColorSpace2 fillColor) {
		this.fillColor = fillColor;
	}
	
	/**
	 * Gets the stroke color.
	 *
	 * @return the stroke color
	 */
	public ColorSpace2 getStrokeColor() {
		return strokeColor;
	}
	
	/**
	 * Sets the stroke color.
	 *
	 * @param strokeColor the new stroke color
	 */
	public void setStrokeColor(ColorSpace2 strokeColor) {
		this.strokeColor = strokeColor;
	}
	
	/**
	 * Gets the stroke.
	 *
	 * @return the stroke
	 */
	public BasicStroke getStroke() {
		return stroke;
	}
	
	/**
	 * Sets the stroke.
	 *
	 * @param stroke the new stroke
	 */
	public void setStroke(BasicStroke stroke) {
		this.stroke = stroke;
	}
	
	/**
	 * Gets the text state.
	 *
	 * @return the text state
	 */
	public TextState getTextState() {
		return textState;
	}
	
	/**
	 * Sets the font.
	 *
	 * @param font the new font
	 */
	public void setFont(BaseFont font) {
		// Copy on write: the text state is cloned before it changes, so a TextState obtained
		// earlier from getTextState keeps its old values. Setting an equal value skips the copy.
		if (font != textState.getPaint()) {
			textState = (TextState)textState.clone();
			textState.setPaint(font);
		}
	}
	
	/**
	 * Sets the character spacing.
	 *
	 * @param spacing the new character spacing
	 */
	public void setCharacterSpacing(double spacing) {
		if (spacing != textState.getWordSpacing()) {
			textState = (TextState)textState.clone();
			textState.setWordSpacing(spacing);
		}
	}
	
	/**
	 * Sets the word spacing.
	 *
	 * @param spacing the new word spacing
	 */
	public void setWordSpacing(double spacing) {
		if (spacing != textState.getCharSpacing()) {
			textState = (TextState)textState.clone();
			textState.setCharSpacing(spacing);
		}
	}
	
	/**
	 * Sets the horizontal scale.
	 *
	 * @param scale the new horizontal scale
	 */
	public void setHorizontalScale(double scale) {
		if (scale != textState.getHorizontalScale()) {
			textState = (TextState)textState.clone();
			textState.setHorizontalScale(scale);
		}
	}
	
	/**
	 * Sets the font size.
	 *
	 * @param size the new font size
	 */
	public void setFontSize(double size) {
		if (size != textState.getLeading()) {
			textState = (TextState)textState.clone();
			textState.setLeading(size);
		}
	}
	
	/**
	 * Reset text matrix.
	 */
	public void resetTextMatrix() {
		// This method and the two below change the text state in place without copying it first.
		textState.lineAdvanceX = 0;
		textState.lineAdvanceY = 0;
		textState.textMatrixX = 0;
		textState.textMatrixY = 0;
	}
	
	/**
	 * Translate text.
	 *
	 * @param x the x
	 * @param y the y
	 */
	public void translateText(double x, double y) {
		// Offsets add up on the line start, and the text position jumps to the new line start.
		// From a reset, translateText(10, 5) twice leaves both at (20, 10).
		textState.lineAdvanceX += x;
		textState.lineAdvanceY += y;
		textState.textMatrixX = textState.lineAdvanceX;
		textState.textMatrixY = textState.lineAdvanceY;
	}
	
	/**
	 * Next line.
	 */
	public void nextLine() {
		// The line start moves by the leading value while x stays where it is. With a leading of
		// 12, (20, 10) becomes (20, 22).
		textState.lineAdvanceY += textState.getLeading();
		textState.textMatrixX = textState.lineAdvanceX;
		textState.textMatrixY = textState.lineAdvanceY;		
	}
	
	/**
	 * Sets the render mode.
	 *
	 * @param mode the new render mode
	 */
	public void setRenderMode(int mode) {
		if (mode != textState.getTextRenderMode()) {
			textState = (TextState)textState.clone();
			textState.setTextRenderMode(mode);
		}
	}
	
	/**
	 * Sets the rise.
	 *
	 * @param rise the new rise
	 */
	public void setRise(double rise) {
		if (rise != textState.getTextRise()) {
			textState = (TextState)textState.clone();
			textState.setTextRise(rise);
		}
	}
	
	/**
	 * Sets the text matrix.
	 *
	 * @param transform the new text matrix
	 */
	public void setTextMatrix(AffineTransform transform) {
		// The matrices are compared with equals, so an equal matrix held in a different object
		// does not force a copy.
		if (!transform.equals(textState.getTransform())) {
			textState = (TextState)textState.clone();
			textState.setTransform(transform);
		}
	}
	
	/**
	 * Gets the path.
	 *
	 * @return the path
	 */
	public GeneralPath getPath() {
		return path;
	}
	
	/**
	 * Sets the path.
	 *
	 * @param path the new path
	 */
	public void setPath(GeneralPath path) {
		this.path = path;
	}
	
	/**
	 * Gets the text.
	 *
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Sets the text.
	 *
	 * @param text the new text
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Gets the clip.
	 *
	 * @return the clip
	 */
	public Area getClip() {
		return clip;
	}
	
	/**
	 * Sets the clip.
	 *
	 * @param clip the new clip
	 */
	public void setClip(Area clip) {
		// Null means no clip. clone copies the clip only when one is set.
		this.clip = clip;
	}
}
