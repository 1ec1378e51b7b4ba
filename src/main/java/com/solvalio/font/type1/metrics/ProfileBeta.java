/*
 * Singleton FontDescriptor created at class load with ascent 683 and descent -217; the private
 * constructor blocks other instances.
 */
package com.solvalio.font.type1.metrics;

import com.solvalio.font.FontDescriptor;

public class ProfileBeta extends FontDescriptor {
	private static ProfileBeta INSTANCE = new ProfileBeta();

	public static FontDescriptor getInstance() {
		return INSTANCE;
	}

	private ProfileBeta() {
		ascent = 683;
		descent = -217;
	}
}
