/*
 * Check box widget backed by a RadioButtonField. refresh picks the appearance state from the
 * field's down caption, choosing that caption when the current value matches it and "Off"
 * otherwise, and then repaints any attached view.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.forms2.RadioButtonField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.DestinationWidget;

import javax.swing.JComponent;

public class CheckBoxAnnotation extends ChoiceField {

    public CheckBoxAnnotation(FormField field, Dictionary dict, boolean saveDict) {
	super(field, dict, saveDict);
    }

    public JComponent createView(ActionVisitor actionVisitor) {
	return new DestinationWidget(this, actionVisitor);
    }

    public void refresh() {
	String downCaption = getButtonField().getDownCaption();
	// For example, a down caption of "Yes" and a value of "Yes" select state "Yes". A null caption
	// always gives "Off".
	if (downCaption != null && PdfUtil2.equalsText(downCaption, getValue2()))
	    setAppearanceState(downCaption);
	else
	    setAppearanceState("Off");

	if (getView() != null)
	    getView().repaint();
    }
    
    /**
     * The cast assumes that the field passed to the constructor is a RadioButtonField.
     */
    public RadioButtonField getButtonField() {
	return (RadioButtonField) field;
    }
}
