package com.solvalio.pdf.annotation;

import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.forms2.RadioButtonField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.DestinationWidget;

import javax.swing.JComponent;

public class CheckBoxAnnotation extends ChoiceField {

    public CheckBoxAnnotation(FormField page, Dictionary dict, boolean nativeWidget) {
	super(page, dict, nativeWidget);
    }

    public JComponent createView(ActionVisitor actionVisitor) {
	DestinationWidget destWidget = new DestinationWidget(this, actionVisitor);
	return destWidget;
    }

    /**
     * Shows the down caption's appearance when the current value is on for it. Any other case,
     * including no caption, shows "Off". Repaints only once a view exists.
     */
    public void refresh() {
	String downCaption = getButtonField().getDownCaption();
	if (downCaption != null && PdfUtil2.equalsText(downCaption, getValue2()))
	    setAppearanceState(downCaption);
	else
	    setAppearanceState("Off");

	if (getView() != null)
	    getView().repaint();
    }
    
    public RadioButtonField getButtonField() {
	return (RadioButtonField) field;
    }
}
