/*
 * Plain holder grouping text, line count, alignment and a font reference.
 */
package com.solvalio.annotations;

import com.solvalio.pdf.objects.IndirectRef;

public class AppearanceData {
	public String text;
	public int lineCount;
	public int alignment;
	public IndirectRef font;
}
