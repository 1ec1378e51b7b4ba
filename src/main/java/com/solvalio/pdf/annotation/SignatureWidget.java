/*
 * Widget for signature fields, whose field type name is "Sig"; its view is an EmptyWidget, and
 * refresh leaves the appearance state as it is.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.EmptyWidget;
import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.objects.Dictionary;

import javax.swing.JComponent;

public class SignatureWidget extends FormWidget {

	/**
	 * Type name for signature fields; nothing in this class reads it.
	 */
	public static final String SIGNATURE_FIELD_TYPE = "Sig"; //$NON-NLS-1$

	public SignatureWidget(FormField field, Dictionary dict, boolean saveDict) {
		super(field, dict, saveDict);
	}

	@Override
	public JComponent createView(ActionVisitor cnt) {
		return new EmptyWidget(this, cnt);
	}

	@Override
	public void refresh() {
		// noop
	}
}
