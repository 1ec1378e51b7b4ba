/*
 * Abstract widget base that passes the field, the dictionary and the saveDict flag straight to
 * FormWidget and adds no members of its own.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.objects.Dictionary;

public abstract class ChoiceFieldAnnotation extends FormWidget {

    public ChoiceFieldAnnotation(FormField field, Dictionary dict, boolean saveDict) {
	super(field, dict, saveDict);
    }
}
