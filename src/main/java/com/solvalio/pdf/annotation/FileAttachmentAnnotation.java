/*
 * File attachment annotation with no view and no drawing of its own: createView returns null, and
 * the paint and shape hooks do nothing.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.action.ActionVisitor;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

public class FileAttachmentAnnotation extends Annotation {

	public FileAttachmentAnnotation() {
		setColor(Color.white);
		setPrintable(true);
		setNoRotate(true);
		setNoZoom(true);
	}

	@Override
	public String getSubtype() {
		return "FileAttachment"; //$NON-NLS-1$
	}
	
	@Override
	public JComponent createView(ActionVisitor cnt) {
		// Callers receive no component for this type and must cope with null.
		return null;
	}

	@Override
	public void paintContent(Graphics g, boolean forDisplay) {
	}

	@Override
	public void updateShape() {
	}

	/**
	 * Annotations of this type are not printable.
	 * @return false            
	 */
	@Override
	public boolean isPrintable() {
		// The printable flag set in the constructor does not change this result.
		return false;
	}

}
