/*
 * Marker subtype of FormField for button fields; it adds no methods of its own.
 */
package com.solvalio.pdf.forms;

public interface ButtonFormField extends FormField {
}
