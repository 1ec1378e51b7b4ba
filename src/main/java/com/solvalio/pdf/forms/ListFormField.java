/*
 * Marker subtype of ChoiceFormField that adds no methods of its own.
 */
package com.solvalio.pdf.forms;

public interface ListFormField extends ChoiceFormField {
}
