/*
 * Declares text-field settings: default text, maximum length, format string and comb state; only
 * setFormat declares PDFException.
 */
package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;

public interface TextFormField extends FormField {
	public String getDefaultText();

	public int getMaxLength();

	public String getFormat();

	public boolean isComb();

	public void setFormat(String format) throws PDFException;

	public void setDefaultText(String text);

	public void setMaxLength(int len);
}
