/*
 * Declares the contract for choice fields: the selection read and set by value, by text or by
 * index, the option lists with their export values, and the multi-select, commit-on-change,
 * editable and sorted flags.
 */
package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;

import java.util.Vector;

public interface ChoiceFormField extends FormField {
	public String getSelectedValue();

	/**
	 * Two option lists are exposed; getOptionLabel and getOptionValue each look up one entry by a
	 * String key.
	 */
	public Vector getOptions();
	public String getOptionLabel(String value) ;

	public Vector getExportOptions() ;
	public String getOptionValue(String optionValue); 

	public Vector getSelectedIndices();

	public String getSelectedText();

	public boolean isMultiSelect();

	public boolean isCommitOnChange();

	public boolean isEditable();

	public boolean isSorted();

	public void setSelectedValue(String value);

	/**
	 * Display options and choices arrive as two separate Vectors in one call.
	 */
	public void setOptions(Vector ops, Vector choices);

	public void setDefaultValue(String value) throws PDFException;

	public void setSelectedIndices(Vector value) throws PDFException;

}
