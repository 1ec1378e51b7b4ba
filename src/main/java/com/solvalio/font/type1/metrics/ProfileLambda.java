/*
 * FontDescriptor singleton fixed at ascent 820 and descent -143, created eagerly and handed out by
 * getInstance.
 */
package com.solvalio.font.type1.metrics;

import com.solvalio.font.FontDescriptor;

public class ProfileLambda extends FontDescriptor {
	private static ProfileLambda INSTANCE = new ProfileLambda();

	public static FontDescriptor getInstance() {
		return INSTANCE;
	}

	private ProfileLambda() {
		ascent = 820;
		descent = -143;
	}
}
