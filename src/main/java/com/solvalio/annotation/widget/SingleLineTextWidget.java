/*
 * Edits a text form field in a single-line text field that takes the field's alignment and the
 * widget's selection colours. Once the field's maximum length is reached, it refuses further typed
 * characters. Text is read from and written back to the field's format value.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.TextFieldWidget;
import com.solvalio.pdf.forms2.TextField;
import com.solvalio.pdf.parser.PdfUtil;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class SingleLineTextWidget extends FormWidget
{
    private static final long SERIAL_ID = -631277580691075813L;

	//----------------------------------------------------------------------------------------------

	public SingleLineTextWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);
		
		if (getFormField().isEditable())
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	//----------------------------------------------------------------------------------------------

	public Border createBorder()
	{
		Border b = super.createBorder();
		// Adds 1 pixel above and below and 3 pixels left and right inside the base border, so the
		// text keeps clear of it.
		return new CompoundBorder(b, new EmptyBorder(1, 3, 1, 3));
	}

	//----------------------------------------------------------------------------------------------

	public JComponent createComponent()
	{
		JTextField textField = new JTextField();
		// Registering this widget as key listener routes typed characters to keyTyped for the
		// length check.
		textField.addKeyListener(this);

		return textField;
	}

	//----------------------------------------------------------------------------------------------

	public void keyTyped(KeyEvent e)
	{
		if (e.getComponent() == getComponent2())
		{
			int maxLength = ((TextFieldWidget)getFormField()).getMaxLength();

			// A maximum of zero or less means no limit.
			if (maxLength > 0)
			{
				int len = ((JTextField)getComponent2()).getText().length();

				// At the cap every typed character except delete and backspace is consumed with a
				// beep: with a maximum of 5 and text "abcde", typing f is refused while backspace
				// still goes through.
				if (e.getKeyChar() != 0x7F && e.getKeyChar() != '\b' && len >= maxLength)
				{
					Toolkit.getDefaultToolkit().beep();
					e.consume();
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	public void attachComponent(JComponent editComponent)
	{
		super.attachComponent(editComponent);

		JTextField textField = (JTextField)editComponent;
		textField.setSelectionColor(selectionBackground);
		textField.setSelectedTextColor(selectionForeground);
		// JTextField accepts only its horizontal alignment constants here and throws
		// IllegalArgumentException for any other value.
		textField.setHorizontalAlignment(getFormField().getAlignment());

	}

	//----------------------------------------------------------------------------------------------

	public void loadValue() throws PDFException
	{
		// The loaded value passes through PdfUtil.decodeText. saveValue writes the raw field text
		// back.
		String text = PdfUtil.decodeText(((TextField)getFormField().getField()).getFormat());
		((JTextField)getComponent2()).setText(text);
	}

	//----------------------------------------------------------------------------------------------

	public void saveValue() throws PDFException
	{
		((TextField)getFormField().getField()).setFormat(((JTextField)getComponent2()).getText());
	}
}
