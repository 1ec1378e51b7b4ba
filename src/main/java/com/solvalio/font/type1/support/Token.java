/*
 * Holds one token's text exactly as given, with no parsing or checks.
 */
package com.solvalio.font.type1.support;

public class Token {
	public String text;

	public Token(String string) {
		text=string;
	}
}
