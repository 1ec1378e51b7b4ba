/*
 * Eagerly created singleton FontDescriptor with ascent 718 and descent -207, reachable only
 * through getInstance.
 */
package com.solvalio.font.type1.metrics;

import com.solvalio.font.FontDescriptor;

public class ProfileMu extends FontDescriptor {
	private static ProfileMu INSTANCE = new ProfileMu();

	public static FontDescriptor getInstance() {
		return INSTANCE;
	}

	private ProfileMu() {
		ascent = 718;
		descent = -207;
	}
}
