/*
 * Eagerly built singleton FontDescriptor; its private constructor fixes ascent at 683 and descent
 * at -217, and getInstance returns it.
 */
package com.solvalio.font.type1.metrics;

import com.solvalio.font.FontDescriptor;

public class ProfileAlpha extends FontDescriptor {
	private static ProfileAlpha INSTANCE = new ProfileAlpha();

	public static FontDescriptor getInstance() {
		return INSTANCE;
	}

	private ProfileAlpha() {
		ascent = 683;
		descent = -217;
	}
}
