/*
 * Single shared FontDescriptor, built at class load, with ascent 1000 and descent -250, returned
 * unchanged by getInstance.
 */
package com.solvalio.font.type1.metrics;

import com.solvalio.font.FontDescriptor;

public class ProfileKappa extends FontDescriptor {
	private static ProfileKappa INSTANCE = new ProfileKappa();

	public static FontDescriptor getInstance() {
		return INSTANCE;
	}

	private ProfileKappa() {
		ascent = 1000;
		descent = -250;
	}
}
