package com.sun.image.codec.jpeg;

/**
 * Stand-in for the encode parameters of the old com.sun.image.codec.jpeg API: JFIF density and
 * quality.
 */
public class JPEGEncodeParam {
	public static final int DENSITY_UNIT_DOTS_INCH = 1;

	int densityUnit;
	int xDensity = 1;
	int yDensity = 1;
	float quality = 0.75f;

	public void setDensityUnit(int unit) {
		densityUnit = unit;
	}

	public void setXDensity(int density) {
		xDensity = density;
	}

	public void setYDensity(int density) {
		yDensity = density;
	}

	/**
	 * @param quality 0 to 1
	 * @param forceBaseline the javax.imageio writer writes baseline JPEG whatever this is
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
