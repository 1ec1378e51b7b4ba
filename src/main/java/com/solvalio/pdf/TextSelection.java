/*
 * Read-only view of selected page text: its outline and its string.
 */
package com.solvalio.pdf;

import java.awt.Shape;

/**
 * Text selected on a page: its outline and its text.
 */
public interface TextSelection {

	Shape getSelectionShape();

	String getText();
}
