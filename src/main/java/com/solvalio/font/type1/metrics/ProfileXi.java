/*
 * One eagerly built FontDescriptor holding ascent 718 and descent -207, returned by every
 * getInstance call.
 */
package com.solvalio.font.type1.metrics;

import com.solvalio.font.FontDescriptor;

public class ProfileXi extends FontDescriptor {
	private static ProfileXi INSTANCE = new ProfileXi();

	public static FontDescriptor getInstance() {
		return INSTANCE;
	}

	private ProfileXi() {
		ascent = 718;
		descent = -207;
	}
}
