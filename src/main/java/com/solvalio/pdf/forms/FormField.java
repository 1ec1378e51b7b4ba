/*
 * Declares what every form field offers: name, value, type name, mapping name, tooltip and default
 * value, the read-only, required, hidden and visible states, raw flags, reset, and FormListener
 * registration.
 */
package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;

public interface FormField {
	public String getName();

	public String getValue();
	
	public String getType();

	public String getMappingName();

	public String getTooltip();

	public String getDefaultValue();

	public boolean isReadOnly();

	public boolean isRequired();

	public boolean isHidden();
	
	public void reset() throws PDFException;

	public void setValue(String value);
	public void setFlags(int flags);

	public void setName(String name);

	public void setTooltip(String value);

	public void setReadOnly(boolean readonly);

	public void setRequired(boolean required);

	public void setHidden(boolean hidden);

	public void setMappingName(String value);

	public void setVisible(boolean visible);

	/**
	 * Registers a FormListener; removeAction is its counterpart and takes the listener to drop.
	 */
	public void addAction(FormListener fl);

	public void removeAction(FormListener fl);
}
