/*
 * Clickable widget that acts as one option of a radio field. Its destination string is read from
 * the annotation once, at construction. onClick, or Space or Enter on an editable field, writes
 * the destination into the shared form field and sets the radio field's down caption to it. The
 * component, load and save hooks do nothing, so the selected state is held only by the form field.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.CheckBoxAnnotation;
import com.solvalio.pdf.forms2.RadioButtonField;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class DestinationWidget extends ClickableWidget {
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -5618806238146171321L;
	private String destination = null;

	public DestinationWidget(Annotation annotation, ActionVisitor actionListener) {
		super(annotation, actionListener);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The annotation must be a CheckBoxAnnotation, or this cast throws ClassCastException; its
		// getValue2 becomes the destination.
		setDestination(((CheckBoxAnnotation) annotation).getValue2());
	}
	

	
	public void loadValue() {
		return;
	}
	
	public JComponent createComponent() {
		return null;
	}
	
	public void saveValue() throws PDFException {
		return;
	}

	public String getDestination() {
		return destination;
	}

	/**
	 * Returns true if the form field's value equals this widget's destination.
	 */
	public boolean isCurrentDestination() {
		return PdfUtil2.equalsText(getFormField().getValue(), getDestination());
	}
	
	/**
	 * Only user events change anything; passing false does nothing. The value is set before the
	 * caption, so a PDFException from the caption leaves the value already changed, and the
	 * exception is printed only in debug mode.
	 */
	public void navigate(boolean userEvent) {
		if (userEvent) {
			getFormField().setValue(getDestination());
			try {
				((RadioButtonField) getFormField().getField()).setDownCaption(getDestination());
			} catch (PDFException e) {
				if (LicenseCheck.isDebug())
					e.printStackTrace();
			}
		}
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		return;
	}

	@Override
	public void onClick() {
		// Skipping when this widget is already current keeps a repeated click from rewriting the
		// same value and caption.
		if (!isCurrentDestination())
			navigate(true);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Space and Enter act as a click on an editable field. The repaint makes the new state
		// show at once.
		if ((e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER) && getFormField().isEditable()) {
			onClick();
			repaint();
		}
	}
}
