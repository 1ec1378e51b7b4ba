/*
 * Shared FontDescriptor instance, built once at class load, holding ascent 629 and descent -157
 * and served through getInstance.
 */
package com.solvalio.font.type1.metrics;

import com.solvalio.font.FontDescriptor;

public class ProfileDelta extends FontDescriptor {
	private static ProfileDelta INSTANCE = new ProfileDelta();

	public static FontDescriptor getInstance() {
		return INSTANCE;
	}

	private ProfileDelta() {
		ascent = 629;
		descent = -157;
	}
}
