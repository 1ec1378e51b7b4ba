/*
 * Wraps a Java ICC color space built from an ICC profile. The component count comes from the
 * profile, and colors are converted with the profile's toRGB.
 */
package com.solvalio.colorspace;

import java.awt.Color;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

public class ICCColorSpace implements ColorSpace2 {
	private ICC_ColorSpace iccColorSpace;

	public ICCColorSpace(ICC_Profile profile) {
		iccColorSpace = new ICC_ColorSpace(profile);
	}

	public Color toColor(float[] c) {
		float[] rgb = iccColorSpace.toRGB(c);
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	public int getNumComponents() {
		return iccColorSpace.getNumComponents();
	}

	@Override
	public int toRGB(int[] cmp) {
		// Each 0-255 component is scaled to 0..1 before the ICC conversion; for example, 255
		// becomes 1.0.
		float[] cmpf = new float[cmp.length];
		for (int i = 0; i < cmp.length; i++) {
			cmpf[i] = (float) (cmp[i] / 255.0);
		}
		return toColor(cmpf).getRGB();
	}
	
	public ICC_ColorSpace getICCColorSpace() {
		return iccColorSpace;
	}
}
