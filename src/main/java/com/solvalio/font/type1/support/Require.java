package com.solvalio.font.type1.support;

/**
 * Argument checks that report every failure as IllegalArgumentException. The variants without a
 * message use a fixed text, so callers wanting context must pass their own message.
 */
public class Require {
	// Asserts that the boolean expression is true throws IllegalArgumentException if the boolean expression is false
	public static void requireTrue(boolean expression) throws IllegalArgumentException {
		if (expression == false) {
			throw new IllegalArgumentException("boolean expression false");
		}
	}

	// Asserts that the boolean expression is true, throws IllegalArgumentException with specified message if the boolean expression is false
	public static void requireTrueWithMessage(boolean expression, String message) throws IllegalArgumentException {
		if (expression == false) {
			throw new IllegalArgumentException(message);
		}
	}

	// Asserts that the object reference is not null, throws IllegalArgumentException if it is null
	public static void requireNonNull(Object obj) throws IllegalArgumentException {
		if (obj == null) {
			throw new IllegalArgumentException("null argument");
		}
	}

	// Asserts that the object reference is not null, throws IllegalArgumentException with specified message if it is null
	public static void requireNonNullWithMessage(Object obj, String message) throws IllegalArgumentException {
		if (obj == null) {
			throw new IllegalArgumentException(message);
		}
	}
}
