/*
 * Singleton CMYK converter. Once setProfile has installed a profile, conversions go through that
 * ICC color space. Until then, a simple formula subtracts cyan+black, magenta+black and
 * yellow+black from white. The profile is held in a static field, so setting it affects every
 * later conversion by every user of the singleton.
 */
package com.solvalio.colorspace;

import java.awt.Color;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * CMYK device color space.
 */
public class DeviceCMYKColorSpace implements ColorSpace2 {
	static ICC_ColorSpace iccColorSpace;
	private static final DeviceCMYKColorSpace INSTANCE = new DeviceCMYKColorSpace();

	private DeviceCMYKColorSpace() {
	}

	public static DeviceCMYKColorSpace getInstance() {
		return INSTANCE;
	}

	public int getNumComponents() {
		return 4;
	}

	public Color toColor(float[] c) {
		if (iccColorSpace != null) {
			float[] rgb = iccColorSpace.toRGB(c);
			return new Color(rgb[0], rgb[1], rgb[2]);
		} else {
			// Example: c=0.2 and k=0.5 give r = 1 - 0.7 = 0.3; any sum above 1 clamps, giving 0.
			float r = 1.0f - Math.max(0, Math.min(1, c[0] + c[3]));
			float g = 1.0f - Math.max(0, Math.min(1, c[1] + c[3]));
			float b = 1.0f - Math.max(0, Math.min(1, c[2] + c[3]));
			return new Color(r, g, b);
		}
	}

	public float getDefaultDecodeMin(int i) {
		return 0.0f;
	}

	public float getDefaultDecodeMax(int i) {
		return 1.0f;
	}

	public String getName(int i) {
		return "CMYKColorSpace";
	}

	@Override
	public int toRGB(int[] cmyk) {
		if (iccColorSpace != null) {
			// Components are scaled to 0..1 for the ICC conversion.
			float rgb[] = iccColorSpace.toRGB(new float[] { cmyk[0] / 255.0F, cmyk[1] / 255.0F, cmyk[2] / 255.0F, cmyk[3] / 255.0F });
			return new Color(rgb[0], rgb[1], rgb[2]).getRGB();
		} else {
			// Same formula on 0-255 values, with opaque alpha. Example: C=100 and K=200 sum to
			// 300, clamp to 255, and red becomes 0.
			int r = 255 - Math.max(0, Math.min(255, (cmyk[0] + cmyk[3])));
			int g = 255 - Math.max(0, Math.min(255, (cmyk[1] + cmyk[3])));
			int b = 255 - Math.max(0, Math.min(255, (cmyk[2] + cmyk[3])));
			return 0xFF000000 | (r << 16) | (g << 8) | b;
		}
	}

	public static void setProfile(ICC_Profile profile) {
		iccColorSpace = new ICC_ColorSpace(profile);
	}

	public ICC_ColorSpace getICCColorSpace() {
		return iccColorSpace;
	}
}
