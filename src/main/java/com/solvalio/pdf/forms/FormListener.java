/*
 * Receives field change and reset callbacks and defines two int mode constants.
 */
package com.solvalio.pdf.forms;

public interface FormListener {
	public static final int MODE_READ = 0;
	public static final int MODE_WRITE = 1;

	public void handleChange(FormField field);

	public void handleReset(FormField field);
}
