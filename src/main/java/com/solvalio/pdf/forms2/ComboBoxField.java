/*
 * Combo box variant of a choice field. Construction passes straight through to the parent class,
 * and the class adds only an editability test and its type name.
 */
package com.solvalio.pdf.forms2;

import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.ListFormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;

public class ComboBoxField extends ChoiceField implements ListFormField {
	
	public final static String COMBO_BOX = "ComboBox"; //$NON-NLS-1$

	public ComboBoxField(FdfDocument doc, FormField parent, Dictionary dict, PdfObject defaultResources, RenderContext renderContext, int objNum, int genNum, boolean saveDict, NamedDestinations namedDestinations) throws PDFException {
		super(doc, parent, dict, defaultResources, renderContext, objNum, genNum, saveDict, namedDestinations);
	}

	/**
	 * True only while getSelectedText returns null, so a combo box with any selected text counts
	 * as not editable.
	 */
	public boolean isEditable2() {
		return getSelectedText() == null;
	}


	@Override
	public String getType() {
		return "ComboBox"; //$NON-NLS-1$
	}
}
