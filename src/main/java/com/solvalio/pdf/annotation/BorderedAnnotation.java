/*
 * Shows a choice field as a button: construction goes straight to ChoiceField, createView wraps
 * this annotation and the action visitor in a ButtonWidget, and refresh does nothing.
 */
package com.solvalio.pdf.annotation;

import javax.swing.JComponent;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.ButtonWidget;
import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.objects.Dictionary;

public class BorderedAnnotation extends ChoiceField {
	
	public BorderedAnnotation(FormField field, Dictionary dict, boolean saveDict) {
		super(field, dict, saveDict);
	}


	/**
	 * Factory method for creating the annotation GUI
	 */
	public JComponent createView(ActionVisitor actVisitor) {
		return new ButtonWidget(this, actVisitor);
	}


	public void refresh() {
	}
}
