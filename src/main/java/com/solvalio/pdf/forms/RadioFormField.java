/*
 * Declares a radio field's on and off values; only setOffValue declares PDFException.
 */
package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;

public interface RadioFormField extends FormField {
	public String getOnValue();

	public String getOffValue();

	public void setOnValue(String on);

	public void setOffValue(String on) throws PDFException;
}
