/*
 * Singleton gray space that copies its one component into red, green and blue.
 */
package com.solvalio.colorspace;

import java.awt.Color;

/**
 * Gray device color space.
 */
public class DeviceGrayColorSpace implements ColorSpace2 {
	private static final DeviceGrayColorSpace INSTANCE = new DeviceGrayColorSpace();

	private DeviceGrayColorSpace() {

	}

	public int getNumComponents() {
		return 1;
	}

	public Color toColor(float[] c) {
		return new Color(c[0], c[0], c[0]);
	}

	@Override
	public int toRGB(int[] cmp) {
		int c = cmp[0];
		// Input must be within 0-255. Example: 128 gives 0xFF808080.
		return 0xFF000000 | (c << 16) | (c << 8) | c;
	}

	public static DeviceGrayColorSpace getInstance() {
		return INSTANCE;
	}
}
