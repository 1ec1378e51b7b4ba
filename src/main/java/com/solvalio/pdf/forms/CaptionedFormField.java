/*
 * Declares access to a field's normal caption and its down caption; only setting the down caption
 * declares PDFException.
 */
package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;

public interface CaptionedFormField extends FormField {
	public String getCaption();

	public String getDownCaption();

	public void setCaption(String caption);

	public void setDownCaption(String caption) throws PDFException;
}
