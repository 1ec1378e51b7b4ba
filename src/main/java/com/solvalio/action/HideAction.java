/*
 * Action that hides or shows a field; the target name comes from an attached FormField when one is
 * set, otherwise from the name given to the constructor.
 */
package com.solvalio.action;

import com.solvalio.pdf.forms2.FormField;

public class HideAction extends Action {
	private FormField annotation;
	private String fieldName;
	private boolean hidden;
	
	public HideAction(String fieldName, boolean hidden) {
		this.fieldName = fieldName;
		this.hidden = hidden;
	}
	
	/**
	 * A non-null annotation takes priority, and its value becomes the target; setting it back to
	 * null restores fieldName.
	 */
	public String getTargetName() {
		if (annotation == null) {
			return fieldName;
		}
		return annotation.getValue();
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public String getType() {
		return "Hide";
	}

	public FormField getAnnotation() {
		return annotation;
	}

	public void setAnnotation(FormField annotation) {
		this.annotation = annotation;
	}
	
	
}
