package com.solvalio.document;

/**
 * Holds rendering options: a mode and an opacity.
 */
public class RenderOptions implements Cloneable {
	/**
	 * Mode constants. setMode stores any int exactly as given.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_SMOOTH = 1;
	public static final int MODE_FULL = 2;

	private int mode;
	private float opacity;

	/**
	 * Creates an instance of RenderOptions with default
	 * values.
	 */
	public RenderOptions() {
		this.mode = MODE_NONE;
		this.opacity = 0.8f;
	}

	/**
	 * Creates an instance of RenderOptions with the
	 * specified rendering mode.
	 * @param mode The rendering mode to use.
	 */
	public RenderOptions(int mode) {
		this();
		setMode(mode);
	}
	
	/**
	 * Creates an instance of RenderOptions with the specified
	 * rendering options.
	 * @param mode The rendering mode to use.
	 * @param opacity The opacity to use.
	 * Valid values: 0.1f - 1.0f.
	 */
	public RenderOptions(int mode, float opacity) {
		// this() runs first, so the defaults are in place before the arguments override them.
		this();
		setMode(mode);
		setOpacity(opacity);
	}
	
	/**
	 * Returns the current mode
	 * @return An integer indicating the current 
	 * mode. Valid values are
	 * MODE_NONE, MODE_SMOOTH and MODE_FULL.
	 */
	public int getMode() {
		return mode;
	}
	
	/**
	 * Sets the current mode
	 * @param mode An integer describing the mode to use.
	 * Valid values are MODE_NONE, MODE_SMOOTH and MODE_FULL.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Returns the current opacity value.
	 * @return opacity value
	 */
	public float getOpacity() {
		return opacity;
	}

	
	/**
	 * Sets the opacity. Limits the value between
	 * 0.1 and 1.0.
	 * @param opacity Opacity. Valid values are from 0.1f - 1.0f.
	 */
	public void setOpacity(float opacity) {
		// Clamps to the range 0.1 to 1.0. For example, 0.05f becomes 0.1f, 1.5f becomes 1.0f, and
		// 0.5f is kept.
		this.opacity = Math.min(1.0f, Math.max(opacity, 0.1f));
	}

	/**
	 * Creates a new object that is a copy of this one.
	 */
	public Object clone() {
		// Copies fields directly instead of calling super.clone(), so any new field must be added
		// here too. The copy also skips setOpacity's clamp.
		RenderOptions rod = new RenderOptions();
		
		rod.mode = mode;
		rod.opacity = opacity;
		
		return rod;
	}
}
