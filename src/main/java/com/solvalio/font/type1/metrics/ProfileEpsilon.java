/*
 * One eagerly created FontDescriptor with ascent 683 and descent -217; the private constructor
 * makes getInstance the only way in.
 */
package com.solvalio.font.type1.metrics;

import com.solvalio.font.FontDescriptor;

public class ProfileEpsilon extends FontDescriptor {
	private static ProfileEpsilon INSTANCE = new ProfileEpsilon();

	public static FontDescriptor getInstance() {
		return INSTANCE;
	}

	private ProfileEpsilon() {
		ascent = 683;
		descent = -217;
	}
}
