/*
 * One-component color space that maps every input to opaque black, whatever the component values;
 * toRGB goes through toColor, so it also always yields black.
 */
package com.solvalio.colorspace;

import java.awt.Color;

public class BlackColorSpace implements ColorSpace2 {

	public Color toColor(float[] color) {
		return Color.black;
	}
	
	public int toRGB(int[] input) {
		return toColor(new float[] { input[0], input[0], input[0] }).getRGB();
	}

	public int getNumComponents() {
		return 1;
	}

}
