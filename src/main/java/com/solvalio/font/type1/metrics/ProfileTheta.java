/*
 * Shared FontDescriptor instance whose private constructor sets ascent 629 and descent -157;
 * getInstance always returns that one object.
 */
package com.solvalio.font.type1.metrics;

import com.solvalio.font.FontDescriptor;

public class ProfileTheta extends FontDescriptor {
	private static ProfileTheta INSTANCE = new ProfileTheta();

	public static FontDescriptor getInstance() {
		return INSTANCE;
	}

	private ProfileTheta() {
		ascent = 629;
		descent = -157;
	}
}
