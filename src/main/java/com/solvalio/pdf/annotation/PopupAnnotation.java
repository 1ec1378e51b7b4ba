/*
 * Popup annotation that records whether it starts open and which markup annotation it belongs to,
 * held as an AnnotationKey. It has no view. It paints only through drawScaled when a drawing model
 * exists, and otherwise paints nothing.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.parser.AnnotationKey;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class PopupAnnotation extends Annotation {

	private boolean open = false;
	private AnnotationKey parentMarkup;

	/**
	 * PopupAnnotation
	 * 
	 * @param open
	 *            If true the popup is open by default
	 */
	public PopupAnnotation(boolean open) {
		// Chaining to the no-argument constructor applies the default colour and flags before the
		// open state is set.
		this();

		setOpen(open);
	}

	public PopupAnnotation() {
		setColor(null);
		setPrintable(true);
		setNoZoom(true);
		setNoRotate(true);
	}

	public String getSubtype() {
		return "Popup"; //$NON-NLS-1$
	}
	
	@Override
	public JComponent createView(ActionVisitor cnt) {
		return null;
	}

	public void paintContent(Graphics g, boolean forDisplay) {
		Graphics2D g2 = (Graphics2D) g;

		if (getDrawingModel() != null) {
			drawScaled(g2);
		}
	}

	@Override
	public void updateShape() {
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	/**
	 * The parent is held as a key, not the annotation itself, and is stored as given, null
	 * included.
	 */
	public void setParentMarkup(AnnotationKey parent) {
		parentMarkup = parent;
	}

	public AnnotationKey getParentMarkup() {
		return parentMarkup;
	}
}
