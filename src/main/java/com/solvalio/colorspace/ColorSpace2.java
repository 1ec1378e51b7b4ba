/*
 * Contract for color spaces: the number of components, and conversion of component values to a
 * Color or a packed int.
 */
package com.solvalio.colorspace;

import java.awt.Color;

public interface ColorSpace2 {

	static final float[] XYZ_TO_RGB_MATRIX = { 3.241f, -0.9692f, 0.0556f,
			-1.5374f, 1.876f, -0.204f, -0.4986f, 0.0416f, 1.057f };

	public Color toColor(float[] color);
	
	public int toRGB(int[] input);
	
	public int getNumComponents();
}
