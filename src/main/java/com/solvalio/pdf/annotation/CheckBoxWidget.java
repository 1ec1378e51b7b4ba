/*
 * Check-box form widget: it shows a CheckBoxView and, on each refresh, copies the check box's on
 * value into the appearance state, or "Off" when there is none.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.CheckBoxView;
import com.solvalio.pdf.forms2.CheckBoxField;
import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.objects.Dictionary;

import javax.swing.JComponent;

public class CheckBoxWidget extends ChoiceField {

	public CheckBoxWidget(FormField field, Dictionary dict, boolean saveDict) {
		super(field, dict, saveDict);
	}

	@Override
	public JComponent createView(ActionVisitor cnt) {
		return new CheckBoxView(this, cnt);
	}

	@Override
	public void refresh() {
		// Whenever the forms are refreshed update the appearance state with the
		// check box's state
		String onValue = ((CheckBoxField) field).getOnValue();
		// The field must be a CheckBoxField or the cast above throws ClassCastException; a null on
		// value gives the "Off" state.
		if (onValue != null) {
			setAppearanceState(onValue);
		} else {
			setAppearanceState("Off"); //$NON-NLS-1$
		}
	}
}
