package com.solvalio.pdf;

import com.solvalio.colorspace.DeviceCMYKColorSpace;

import java.awt.RenderingHints;
import java.awt.color.ICC_Profile;

/**
 * This class is used to specify the rendering hints used when rendering
 *
 */
public class PDFRenderHints {
	/**
	 * These fields are static, so these settings apply to all rendering in the process.
	 */
	private static boolean imageSmoothReduction = false;
	
	/**
	 * Defaults turn on shape antialiasing, fractional metrics and text antialiasing.
	 */
	private static RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
	static {
		renderingHints.put (RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		renderingHints.put (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}
	

	
	/**
	 * Sets the custom RenderingHints
	 * @param hints the rendering hints object that defines all the new hints
	 */
	public static void setRenderingHints(RenderingHints hints) {
		// Stores a copy, so later changes to the caller's object have no effect here.
		renderingHints = (RenderingHints)hints.clone();
	}
	
	/**
	 * Returns a clone of the current custom RenderingHints
	 */
	public static RenderingHints getRenderingHints() {
		// Returns a copy, so callers cannot change the shared hints through it.
		return (RenderingHints)renderingHints.clone();
	}
	
	/**
	 * Sets a custom rendering hint
	 * @param key the hint key
	 * @param hint the hint value
	 */
	public static void setRenderingHint(RenderingHints.Key key, Object hint) {
		// Changes the shared hints in place, unlike setRenderingHints.
		renderingHints.put(key, hint);
	}
	
	/**
	 * Returns the value of the specified hint
	 * @param key the hint to return
	 */
	public static Object getRenderingHint(RenderingHints.Key key) {
		return renderingHints.get(key);
	}
	
	/**
	 * Return if the image smooth reduction flag has been set
	 * 
	 * @return
	 */
	public static boolean isImageSmoothReduction() {
		return imageSmoothReduction;
	}

	/**
	 * Sets the image smooth reduction flag
	 * @param imageSmoothReduction
	 */
	public static void setImageSmoothReduction(boolean imageSmoothReduction) {
		PDFRenderHints.imageSmoothReduction = imageSmoothReduction;
	}
	
	/**
	 * Return if the image smooth reduction flag has been set
	 * 
	 * @return true returned if flag has been set
	 */
	public static boolean getImageSmoothReduction() {
		// Same value as isImageSmoothReduction.
		return imageSmoothReduction;
	}
	
	/**
	 * Sets the custom ICC Profile used for the CMYK color space
	 * @param profile the ICC Profile
	 */
	public static void setCMYKProfile(ICC_Profile profile) {
		// Global setting, delegated to the CMYK color space for all documents.
		DeviceCMYKColorSpace.setProfile(profile);
	}
}
