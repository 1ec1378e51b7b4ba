/*
 * Delegates to an optional base color space. Without a base, it treats data as one component,
 * returns black from toColor and returns 0 from toRGB.
 */
package com.solvalio.colorspace;

import java.awt.Color;

/**
 * Color space for pattern data.
 */
public class PatternColorSpace implements ColorSpace2 {
	private ColorSpace2 baseColorSpace;

	public PatternColorSpace(ColorSpace2 baseColorSpace) {
		this.baseColorSpace = baseColorSpace;
	}

	public Color toColor(float[] c) {
		return (baseColorSpace != null) ? baseColorSpace.toColor(c) : Color.black;
	}

	public int getNumComponents() {
		return (baseColorSpace != null) ? baseColorSpace.getNumComponents() : 1;
	}

	@Override
	public int toRGB(int[] cmp) {
		// 0 is fully transparent black in ARGB, unlike the opaque Color.black returned by toColor.
		return (baseColorSpace != null) ? baseColorSpace.toRGB(cmp) : 0;
	}
}
