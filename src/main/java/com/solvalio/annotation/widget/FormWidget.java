/*
 * Base view for form fields. Clicking an editable field calls activate, which asks the subclass
 * for an editor; attachComponent lays that editor over the whole widget and calls loadValue.
 * deactivate calls saveValue, refreshes the field and removes the editor. The component field is
 * the only state that marks editing: while it is set, paint draws just the editor, and focusLost
 * ends the edit once the focus leaves the widget.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.viewer.widgets.WidgetColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Swing view of a form field widget (the model is a pdf.annotation.FormWidget). It paints the
 * widget's appearance; when activated it lays a Swing editor over it, loads the field value into
 * the editor, and saves the value back when deactivated.
 */
public abstract class FormWidget extends PopupWidget implements KeyListener
{
	/**
	 * Selection colours taken from the shared WidgetColors defaults, for subclasses to apply to
	 * their editors.
	 */
	protected Color selectionBackground = WidgetColors.selectionBackground;
	protected Color selectionForeground = WidgetColors.selectionForeground;

	/**
	 * The attached editor, or null; a non-null value means the widget is being edited.
	 */
	private JComponent component;

	//----------------------------------------------------------------------------------------------

	protected FormWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);

		// The widget listens to its own mouse and key events; attachComponent also makes it the
		// editor's focus listener.
		addMouseListener(this);
		addKeyListener(this);
	}

	//----------------------------------------------------------------------------------------------

	public com.solvalio.pdf.annotation.FormWidget getFormField()
	{
		// The model must be a pdf annotation FormWidget, or the cast throws ClassCastException.
		return (com.solvalio.pdf.annotation.FormWidget)getModel();
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * @return the editor laid over the widget while it is active, or null for none
	 */
	public abstract JComponent createComponent();

	/**
	 * Copies the field's value into the editor; called from attachComponent after the editor is
	 * added.
	 */
	public abstract void loadValue() throws PDFException;

	/**
	 * Copies the editor's value into the field; called from deactivate while the editor is still
	 * attached.
	 */
	public abstract void saveValue() throws PDFException;

	//----------------------------------------------------------------------------------------------

	protected void refreshAppearance()
	{
		model.updateShape();
	}

	//----------------------------------------------------------------------------------------------

	public Border createBorder()
	{
		// Each attached editor gets a new DottedBorder.
		return new DottedBorder();
	}

	//----------------------------------------------------------------------------------------------

	public JComponent getComponent2()
	{
		return component;
	}

	//----------------------------------------------------------------------------------------------

	public void attachComponent(JComponent editComponent)
	{
		component = editComponent;
		editComponent.setBorder(createBorder());
		// The editor takes the widget's size at the time it is attached; this method does not
		// resize it later.
		editComponent.setBounds(0, 0, getWidth(), getHeight());
		editComponent.addFocusListener(this);
		add(editComponent);

		try
		{
			// If loading fails, the editor stays attached with whatever contents it was created
			// with.
			loadValue();
		}
		catch (PDFException e)
		{
			if (LicenseCheck.isDebug())
				e.printStackTrace();
		}
		revalidate();
		repaint();
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * Activating an editable widget that has no editor yet creates and attaches one, then gives it
	 * the focus. False deactivates.
	 */
	public void activate(boolean bActivate)
	{
		if (!bActivate)
		{
			deactivate();
			return;
		}

		// A read-only field, or a subclass whose createComponent returns null, gets no editor, and
		// the focus request below is then skipped.
		if (component == null && getFormField().isEditable())
		{
			JComponent editComponent = createComponent();
			if (editComponent != null)
				attachComponent(editComponent);
		}

		// Activating a widget that is already being edited only moves the focus back to its
		// editor.
		if (component != null)
			component.requestFocus();
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * Saves the editor's value into the field, removes the editor and refreshes the widget's
	 * appearance. Does nothing while no editor is attached.
	 */
	public void deactivate()
	{
		if (component == null)
			return;

		// Kept in a local variable because the field is cleared before the editor is removed.
		JComponent editComponent = component;
		try
		{
			try
			{
				saveValue();
			}
			finally
			{
				// Cleared before the refresh and removal, whose focus events come back here.
				component = null;
			}
			// The refresh runs only after saveValue succeeds; a failure in either step goes to the
			// catch.
			getFormField().refresh();
		}
		catch (PDFException e)
		{
			if (LicenseCheck.isDebug())
				e.printStackTrace();
		}
		// The editor is removed even when saving or refreshing failed.
		remove(editComponent);
		repaint();
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * The appearance is painted while no editor is attached; the editor replaces it.
	 */
	public void paint(Graphics g)
	{
		if (component == null)
			super.paint(g);
		else
			paintChildren(g);
	}

	//----------------------------------------------------------------------------------------------

	public void mouseClicked(MouseEvent e)
	{
		// Clicks on a read-only field do nothing.
		if (getFormField().isEditable())
			activate(true);
	}

	//----------------------------------------------------------------------------------------------

	public void focusLost(FocusEvent e)
	{
		// Focus moving from the editor to anything outside this widget ends the editing.
		if (!e.isTemporary() && component != null && e.getSource() != this)
		{
			// A null opposite, such as focus moving to another window, also ends the edit; focus
			// moving into a child of this widget, such as a list inside a scroll pane, does not.
			Component opposite = e.getOppositeComponent();
			if (opposite == null || !SwingUtilities.isDescendingFrom(opposite, this))
				deactivate();
		}
		// Repaints on every focus loss, temporary ones and the widget's own included.
		repaint();
	}

	//----------------------------------------------------------------------------------------------

	public void keyTyped(KeyEvent e) {}

	public void keyPressed(KeyEvent e) {}

	public void keyReleased(KeyEvent e) {}
}
