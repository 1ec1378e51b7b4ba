package com.solvalio.pdf.annotation;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.PopupButtonWidget;
import com.solvalio.annotation.widget.WidgetIcon;
import com.solvalio.pdf.parser.PdfUtil;

/**
 * Text annotation.
 */
public class TextAnnotation extends Annotation {

	/**
	 * Text of the text annotation
	 */
	private String contents;

	/**
	 * Is text expanded
	 */
	private boolean open;

	private WidgetIcon iconStyle;

	/**
	 * Note icon
	 */
	public static final String ICON_NOTE = "Note";

	/**
	 * Comment icon
	 */
	public static final String ICON_COMMENT = "Comment";
	public static final String ICON_KEY = "Key";
	public static final String ICON_HELP = "Help";
	public static final String ICON_NEW_PARAGRAPH = "NewParagraph";
	public static final String ICON_PARAGRAPH = "Paragraph";
	public static final String ICON_INSERT = "Insert";

	public static final String DEFAULT_ICON = ICON_NOTE;

	/**
	 * The constructor always overwrites this with its argument, even a null one.
	 */
	private String iconName = ICON_NOTE;

	/**
	 * Create new text annotation.
	 * @param contents contents to show in the text annotation
	 * @param open if true the text will initially be open
	 * @param iconName name of the icon
	 */
	public TextAnnotation(String contents, boolean open, String iconName) {
		// Contents pass through decodeText here and in setContents, so getValueText returns
		// decoded text.
		this.contents = PdfUtil.decodeText(contents);
		this.open = open;
		this.iconName = iconName;

		color = Color.yellow;
		setNoZoom(true);
		setNoRotate(true);
		
		// The painted icon is always documentIcon. iconName only sets what getIconName returns.
		iconStyle = WidgetIcon.documentIcon;
	}

	@Override
	public String getSubtype() {
		return "Text";
	}

	
	
	public String getIconName() {
		return iconName;
	}

	/**
	 * @return true if initially text is open
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * Set if text should initially be open
	 * @param open if true annotation should initially be open
	 */
	public void setOpen(boolean open) {
		this.open = open;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent createView(ActionVisitor vistor) {
		return new PopupButtonWidget(this, vistor);
	}

	/**
	 * Obtain text shown in the annotation
	 * @return text of the annotation
	 */
	public String getValueText() {
		return contents;
	}

	/**
	 * Set contents of the annotation
	 * @param contents new conteent of the annotation
	 */
	public void setContents(String contents) {
		this.contents = PdfUtil.decodeText(contents);
	}

	/**
	 * Paint content of the text icon
	 * @param g graphics for painting the content
	 * @param hover true if the mouse is over a text annotation
	 */
	public void paintContent(Graphics g, boolean hover) {
		((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getBorderWidth()));
		
		// The composite set above uses getBorderWidth as its alpha. AlphaComposite accepts only
		// 0.0 to 1.0 and throws for any other value.
		iconStyle.paintIcon(g, 0, 0, color, Color.black, hover);
	}

	/**
	 * Update icon shape.
	 */
	@Override
	public void updateShape() {
	}

	/**
	 * Obtain bounding rectangle of icon annotation.
	 * @return bounding rectangle of the annotation
	 */
	@Override
	public Rectangle2D getBounds() {
		// Only the position comes from the stored bounds. The size is the icon size plus 2 in each
		// direction.
		return new Rectangle2D.Double(bounds.getX(), bounds.getY(), iconStyle.getWidth2() + 2, iconStyle.getHeight2() + 2);
	}

	@Override
	public boolean isPrintable() {
		return false;
	}

}
