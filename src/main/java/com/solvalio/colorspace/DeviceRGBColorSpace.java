/*
 * Shared three-component RGB color space, reached only through getInstance because the constructor
 * is private.
 */
package com.solvalio.colorspace;

import java.awt.Color;

public class DeviceRGBColorSpace implements ColorSpace2 {
	
	private static final DeviceRGBColorSpace INSTANCE = new DeviceRGBColorSpace();
	
	private DeviceRGBColorSpace() {
		
	}
	
	public Color toColor(float[] color) {
		// Float components must lie in 0 to 1, as java.awt.Color requires.
		return new Color(color[0], color[1], color[2]);
	}
	
	public int toRGB(int[] components) {
		// Packs the components into an opaque ARGB int, each expected in 0 to 255; for example
		// {255,128,0} gives 0xFFFF8000.
		return 0xFF000000 | (components[0] << 16) | (components[1] << 8) | components[2];
	}
	
	public int getNumComponents() {
		return 3;
	}
	
	public static DeviceRGBColorSpace getInstance() {
		return INSTANCE;
	}
}
