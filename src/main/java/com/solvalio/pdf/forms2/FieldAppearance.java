/*
 * Mutable holder for the settings used to draw a field: font, text, two paints and two color
 * spaces. Each is read and written through a plain getter and setter with no checks, so any of
 * them may be set to null.
 */
package com.solvalio.pdf.forms2;

import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.colorspace.DeviceRGBColorSpace;
import com.solvalio.font.BaseFont;

import java.awt.Color;
import java.awt.Paint;

public class FieldAppearance {
	private BaseFont font;
	private String text;
	/**
	 * Both paints start as black, and both color-space settings start as the instance from
	 * DeviceRGBColorSpace.getInstance(), until a setter replaces them.
	 */
	private Paint foreground = Color.black;
	private Paint background = Color.black;
	private ColorSpace2 borderStyle = DeviceRGBColorSpace.getInstance();
	private ColorSpace2 shadowStyle = DeviceRGBColorSpace.getInstance();

	public BaseFont getFont() {
		return font;
	}

	public void setFont(BaseFont font) {
		this.font = font;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Paint getForeground() {
		return foreground;
	}

	public void setForeground(Paint foreground) {
		this.foreground = foreground;
	}

	public Paint getBackground() {
		return background;
	}

	public void setBackground(Paint background) {
		this.background = background;
	}

	public ColorSpace2 getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(ColorSpace2 borderStyle) {
		this.borderStyle = borderStyle;
	}

	public ColorSpace2 getShadowStyle() {
		return shadowStyle;
	}

	public void setShadowStyle(ColorSpace2 shadowStyle) {
		this.shadowStyle = shadowStyle;
	}

}
