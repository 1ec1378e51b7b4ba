/*
 * Edits a text form field in a transparent text pane inside a scroll pane. createComponent builds
 * the pane and keeps a reference to it, and attachComponent then applies the field's alignment and
 * the widget's foreground colour. loadValue and saveValue move text between the field and the
 * pane. A permanent focus loss calls deactivate unless focus goes to the component returned by
 * getComponent2.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.forms2.TextField;
import com.solvalio.pdf.parser.PdfUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Multi-line text widget
 */
public class MultilineTextWidget extends FormWidget
{
    private static final long SERIAL_ID = -631277580691075813L;

    /**
     * Set by createComponent; attachComponent and the load and save methods dereference it, so
     * they need createComponent to have run first.
     */
    private JTextPane textPane;

	//----------------------------------------------------------------------------------------------

	public MultilineTextWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);

		if (getFormField().isEditable())
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	//----------------------------------------------------------------------------------------------

	public JComponent createComponent()
	{
		JTextPane textPane = new JTextPane();
		
		// A null set makes the pane inherit its ancestors' traversal keys instead of keeping the
		// editor's own set, so the container's keys can move focus out of the pane.
		textPane.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		textPane.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		textPane.addFocusListener(this);
		textPane.setOpaque(false);

		textPane.setMargin(new Insets(0, 3, 0, 3));

		JScrollPane sp = new JScrollPane();
		sp.setViewportView(textPane);
		// The viewport is made transparent as well as the pane, so the annotation behind stays
		// visible through the scroll pane.
		sp.getViewport().setOpaque(false);

		this.textPane = textPane;
		return sp;
	}

	//----------------------------------------------------------------------------------------------

	public void attachComponent(JComponent editComponent)
	{
		super.attachComponent(editComponent);

		int align = getFormField().getAlignment();

		StyledDocument sd = textPane.getStyledDocument();
		SimpleAttributeSet sas = new SimpleAttributeSet();

		// Any alignment other than center, right or left leaves the paragraph alignment unset; the
		// foreground colour is applied either way.
		if (align == SwingConstants.CENTER)
			StyleConstants.setAlignment(sas, StyleConstants.ALIGN_CENTER);
		else if (align == SwingConstants.RIGHT)
			StyleConstants.setAlignment(sas, StyleConstants.ALIGN_RIGHT);
		else if (align == SwingConstants.LEFT)
			StyleConstants.setAlignment(sas, StyleConstants.ALIGN_LEFT);

		StyleConstants.setForeground(sas, getForeground());
		// Offset 0 with length 0 targets the first paragraph, and true replaces its existing
		// attributes.
		sd.setParagraphAttributes(0, 0, sas, true);
	}

	//----------------------------------------------------------------------------------------------


	@Override
	public void saveValue() throws PDFException
	{
		((TextField)getFormField().getField()).setFormat(textPane.getText());
		// The parent is repainted so the page shows the saved value.
		getParent().repaint();
	}

	//----------------------------------------------------------------------------------------------


	@Override
	public void mouseClicked(MouseEvent e)
	{
		// The modifiers must equal the left-button mask exactly, so a click made with a modifier
		// key held, or a second click, does not activate editing.
		if (e.getModifiers() == InputEvent.BUTTON1_MASK &&
			e.getClickCount() == 1)
			activate(true);
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public void loadValue() throws PDFException
	{
		String text = PdfUtil.decodeText(((TextField)getFormField().getField()).getFormat());
		textPane.setText(text);
	}

	//----------------------------------------------------------------------------------------------

	public void activate(boolean bActivate)
	{
		super.activate(bActivate);

		if (textPane != null)
			textPane.requestFocus();
	}

	//----------------------------------------------------------------------------------------------

	// Redefined to handle deactivate call for multiline widget - textPane.
	@Override
	public void focusLost(FocusEvent e){
		// Temporary losses are ignored, and once the pane exists only focus losses from the pane
		// itself count.
		if (!e.isTemporary() && (textPane == null || e.getSource() == textPane)){
			Component comp = e.getOppositeComponent();
			if (comp != getComponent2()){
				deactivate();
			}
		}
	}

}
