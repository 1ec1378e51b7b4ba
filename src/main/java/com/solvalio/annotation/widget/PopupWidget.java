/*
 * Displays an annotation as a scalable, focusable component and keeps the component bounds and the
 * annotation bounds in step, with the component larger by the annotation's line width. Every move,
 * resize or placement recomputes the annotation bounds from the base bounds and then calls the
 * subclass's refreshAppearance. Mouse enter, exit, press and release run the matching lists of
 * appearance actions through the owner visitor. The annotation text is offered both as an HTML
 * tooltip and as a popup menu shown on a left double-click. Painting applies the component
 * transform and the stored offsets before the annotation paints itself.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.Action;
import com.solvalio.action.ActionVisitor;
import com.solvalio.action.AnnotationActions;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.StampAnnotation;
import com.solvalio.pdf.drawing.ScalableComponent;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.border.LineBorder;

public abstract class PopupWidget extends ScalableComponent implements MouseListener,
																						ActionListener,
																						FocusListener
{
	protected Annotation model;
	private ActionVisitor owner;
	/**
	 * Distance from the component's base origin to the annotation's origin, used by paint to place
	 * the annotation; set by initBounds and updateInsetBounds.
	 */
	protected double offsetX, offsetY;
	/**
	 * Null whenever the annotation text is blank; setPopupText builds or discards it.
	 */
	protected JPopupMenu popupMenu;

	private static final String closePopupCommand = "ClosePopup";
	private static final Color tooltipBackground = new Color(255, 255, 208);
	private static final Font tooltipFont = new Font("serif", Font.PLAIN, 9);
	private static final LineBorder closeButtonBorder = new LineBorder(Color.black, 1);
	private static final Dimension popupPanelSize = new Dimension(0, 10);
	private static final Dimension closeButtonSize = new Dimension(10, 10);

	//----------------------------------------------------------------------------------------------

	/**
	 * Creates a PopupWidget with the given model and owner.
	 * 
	 * @param model
	 * @param owner
	 */
	protected PopupWidget(Annotation model,
						  ActionVisitor owner)
	{
		super();

		this.model = model;
		this.owner = owner;

		setFocusable(true);

		// refreshAppearance is not called during construction, so subclass constructors set up
		// their popup text themselves.
		initBounds();

		if (this.model.isHidden() || this.model.isNoView())
			setVisible(false);

		this.addFocusListener(this);
	}

	//----------------------------------------------------------------------------------------------

	protected abstract void refreshAppearance();

	//----------------------------------------------------------------------------------------------

	public void setBoundsFromTransform(ScalableComponent sc, Rectangle bounds)
	{
		// The given bounds are in the coordinates of sc; the inverse transform maps them to
		// unscaled, unrotated base bounds, and this widget then takes over sc's scale and
		// rotation.
		AffineTransform inverseAt = sc.getInverseTransform();

		Shape baseBounds = inverseAt.createTransformedShape(bounds);
		setBaseBounds(baseBounds.getBounds2D());

		setScale(sc.getScale());
		setRotation(sc.getRotation());

		updateInsetBounds();
		refreshAppearance();
	}

	//----------------------------------------------------------------------------------------------

	protected void moveBy(int dx, int dy)
	{
		setLocation(getX() + dx, getY() + dy);
		shift(dx, dy);
		updateInsetBounds();
		refreshAppearance();
	}

	//----------------------------------------------------------------------------------------------

	public void resizeToMinimum()
	{
		Rectangle r = getBounds();

		if (r != null)
		{
			// Each side is raised to at least 25 pixels: 10 by 40 becomes 25 by 40.
			r.setSize(Math.max(25, r.width), Math.max(25, r.height));
			setBounds(r);
		}
	}

	//----------------------------------------------------------------------------------------------

	public void placeAt(Rectangle newBounds)
	{
		super.placeAt(newBounds);

		if (!(model instanceof StampAnnotation))
			model.setDrawingModel(null);

		updateInsetBounds();
		refreshAppearance();
	}

	//----------------------------------------------------------------------------------------------

	protected void updateInsetBounds()
	{
		double lineWidth = model.getLineWidth();
		Rectangle2D.Double insetBounds = new Rectangle2D.Double();
		Rectangle2D baseBounds = getBaseBounds();

		// Shrinks the base bounds by half the line width on each side: base (9, 19, 54, 34) with
		// line width 2 gives annotation bounds (10, 20, 52, 32) and offsets of 1 and 1.
		insetBounds.x = baseBounds.getX() + lineWidth / 2;
		insetBounds.y = baseBounds.getY() + lineWidth / 2;
		insetBounds.width = baseBounds.getWidth() - lineWidth;
		insetBounds.height = baseBounds.getHeight() - lineWidth;

		model.setBounds(insetBounds);

		offsetX = insetBounds.getX() - baseBounds.getX();
		offsetY = insetBounds.getY() - baseBounds.getY();
	}

	//----------------------------------------------------------------------------------------------

	protected void initBounds()
	{
		double lineWidth = model.getLineWidth();
		Rectangle2D annotationRect = model.getBounds();
		// Grows the annotation rectangle by half the line width per side and rounds outward to
		// whole pixels: x 10.3, y 20.6, size 50 by 30 and line width 2 give x 9, y 19, width 61 −
		// 9 + 2 = 54, height 51 − 19 + 2 = 34, and offsets of 1.3 and 1.6.
		int x = (int)Math.floor(annotationRect.getX() - lineWidth / 2);
		int y = (int)Math.floor(annotationRect.getY() - lineWidth / 2);
		int width = (int)(Math.ceil(annotationRect.getMaxX()) - x + lineWidth);
		int height = (int)(Math.ceil(annotationRect.getMaxY()) - y + lineWidth);
		Rectangle newBounds = new Rectangle(x, y, width, height);

		offsetX = annotationRect.getX() - x;
		offsetY = annotationRect.getY() - y;

		setBaseBounds(newBounds);

		setBounds(newBounds);
	}

	//----------------------------------------------------------------------------------------------

	public Annotation getModel()
	{
		return model;
	}

	//----------------------------------------------------------------------------------------------

	protected String wrapAsHtml(String text)
	{
		if (PdfUtil2.isBlank(text))
			return "<html></html>";

		// Split the text on every kind of line break
		Vector lines1 = splitString(text, "\r\n");
		// Splitting on CRLF first, then LF, then CR counts each of the three line-break forms as
		// one break. Interior empty lines are kept, so "a\n\nb" gives "a", "" and "b", but a
		// trailing break adds no empty line.
		Vector lines2 = new Vector();

		for (int i = 0; i < lines1.size(); i++)
			lines2.addAll(splitString((String)lines1.get(i), "\n"));

		Vector lines3 = new Vector();

		for (int i = 0; i < lines2.size(); i++)
			lines3.addAll(splitString((String)lines2.get(i), "\r"));

		StringBuffer wrappedText = new StringBuffer("<html>");
		for (int i = 0; i < lines3.size() - 1; i++)
		{
			StringBuffer wrappedLine = wrapLines((String)lines3.get(i));
			wrappedText.append(wrappedLine);
			wrappedText.append("<br>");
		}

		wrappedText.append(wrapLines((String)lines3.get(lines3.size() - 1)));
		wrappedText.append("</html>");
		return wrappedText.toString();
	}

	//----------------------------------------------------------------------------------------------

	private Vector splitString(String text, String sep)
	{
		Vector vect = new Vector();

		int last = 0;
		int pos = text.indexOf(sep);
		while (pos != -1)
		{
			vect.add(text.substring(last, pos));
			last = pos + sep.length();
			pos = text.indexOf(sep, last);
		}

		if (last < text.length())
			vect.add(text.substring(last));

		return vect;
	}

	//----------------------------------------------------------------------------------------------

	private StringBuffer wrapLines(String text)
	{
		int maxChars = 50;
		int lineW = 0, wordW;
		// Runs of spaces collapse because the tokenizer skips empty tokens, and lengths are
		// counted in characters, not pixels.
		StringTokenizer strtok = new StringTokenizer(text, " ");
		StringBuffer wrappedLine = new StringBuffer();
		while (strtok.hasMoreTokens())
		{
			String word = strtok.nextToken();
			wordW = word.length();
			// The separating space is not part of this test, so a line can reach 51 characters: at
			// 45 characters a 5-character word still fits, and the space brings the line to 51.
			if (lineW + wordW > maxChars)
			{
				// A word longer than 50 characters at the start of a line is kept whole and
				// followed by a break, which leaves lineW at 0 for the next word.
				if (lineW == 0)
				{
					appendEscaped(wrappedLine, word);
					wrappedLine.append("<br>");
				}
				else
				{
					wrappedLine.append("<br>");
					appendEscaped(wrappedLine, word);
					lineW = wordW;
				}
			}
			else
			{
				if (lineW > 0)
				{
					wrappedLine.append(' ');
					lineW++;
				}
				appendEscaped(wrappedLine, word);
				lineW += wordW;
			}
		}
		return wrappedLine;
	}

	//----------------------------------------------------------------------------------------------

	private static void appendEscaped(StringBuffer sb, String text)
	{
		// Escapes the HTML special characters so note text shows literally in the tooltip and in
		// the HTML text pane.
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	public JToolTip createToolTip()
	{
		JToolTip toolTip = super.createToolTip();
		toolTip.setBackground(tooltipBackground);

		return toolTip;
	}

	//----------------------------------------------------------------------------------------------

	protected void setPopupText(Color bgColor, String text)
	{
		// One HTML string feeds both the tooltip and the popup's read-only text pane, and each
		// call builds a new popup menu that replaces the previous one.
		if (!PdfUtil2.isBlank(text))
		{
			// set tool tip text
			String htmlText = wrapAsHtml(text);
			setToolTipText(htmlText);

			// set pop-up menu
			popupMenu = new JPopupMenu();

			JPanel titlePanel = new JPanel();
			// The popup starts with a 10-pixel-high title strip in the annotation colour that
			// holds a 10 by 10 close button at its right edge; the button's action reaches
			// actionPerformed.
			titlePanel.setPreferredSize(popupPanelSize);
			titlePanel.setLayout(new BorderLayout());

			JButton closeButton = new JButton("x");
			closeButton.setPreferredSize(closeButtonSize);
			closeButton.setBorder(closeButtonBorder);
			closeButton.setFont(tooltipFont);
			closeButton.setFocusPainted(false);
			closeButton.setActionCommand(closePopupCommand);
			closeButton.addActionListener(this);
			titlePanel.add(closeButton, BorderLayout.EAST);

			popupMenu.add(titlePanel);

			JTextPane textPane = new JTextPane();
			textPane.setContentType("text/html");
			textPane.setBackground(Color.white);
			textPane.setEditable(false);

			popupMenu.add(textPane);
			titlePanel.setBackground(bgColor);
			textPane.setText(htmlText);
		}
		else if (popupMenu != null)
		{
			// Blank text removes the popup and tooltip, but only when a popup exists; if none was
			// built, the tooltip is left as it is.
			popupMenu.removeAll();
			popupMenu = null;
			setToolTipText(null);
		}
	}

	/**
	 * Test whether rotating and scaling this component is allowed based on the NoRotate flag
	 * 
	 * @return True if the component can be rotated or scaled.
	 */
	protected boolean isRotationAllowed()
	{
		if (model.isNoRotate())
			return false;
		return true;
	}

	/**
	 * Test whether scaling this component is allowed based on the NoZoom flag
	 * 
	 * @return True if the component can be scaled.
	 */
	protected boolean isZoomAllowed()
	{
		if (model.isNoZoom())
			return false;
		return true;
	}

	//----------------------------------------------------------------------------------------------

	public void actionPerformed(ActionEvent e)
	{
		// Closing only hides the popup; the menu stays built, so a later double-click shows it
		// again.
		if (e.getActionCommand() == closePopupCommand &&
			popupMenu != null)
			popupMenu.setVisible(false);
	}

	//----------------------------------------------------------------------------------------------

	public void mouseEntered(MouseEvent e)
	{
		// Each mouse handler runs the appearance action list for its own event (enter here, then
		// exit, down and up below) and does nothing when the annotation has no appearance actions.
		AnnotationActions afa = getModel().getAppearance();

		if (afa != null)
			performAction(afa.getEnter());
	}

	//----------------------------------------------------------------------------------------------

	public void mouseExited(MouseEvent e)
	{
		AnnotationActions afa = getModel().getAppearance();

		if (afa != null)
			performAction(afa.getExit());
	}

	//----------------------------------------------------------------------------------------------

	public void mousePressed(MouseEvent e)
	{
		// A plain left press takes the focus, so focusGained repaints the annotation in its
		// focused state.
		if (e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger() && isFocusable())
			requestFocus();

		AnnotationActions afa = getModel().getAppearance();

		if (afa != null)
			performAction(afa.getDown());
	}

	//----------------------------------------------------------------------------------------------

	public void mouseReleased(MouseEvent e)
	{
		AnnotationActions afa = getModel().getAppearance();

		if (afa != null)
			performAction(afa.getUp());
	}

	//----------------------------------------------------------------------------------------------

	public void mouseClicked(MouseEvent e)
	{
		// Check whether the left mouse button was double-clicked
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0)
		{
			int clickCount = e.getClickCount();

			// Only exactly two clicks open the popup, and a third click in the same sequence does
			// not; the popup opens at the click point in this widget's coordinates.
			if (clickCount == 2)
			{
				showPopup(e.getX(), e.getY());
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	@SuppressWarnings("rawtypes")
	public void performAction(Vector items)
	{
		// Actions run in list order through the owner visitor; a null list does nothing.
		if (items != null)
			for (int i = 0; i < items.size(); i++)
			{
				Action action = (Action)items.get(i);
				owner.visit(action);
			}
	}

	//----------------------------------------------------------------------------------------------

	public boolean isPopupShowing()
	{
		// True whenever a popup menu has been built, whether or not it is currently visible.
		if (popupMenu != null)
			return true;
		else
			return false;
	}

	//----------------------------------------------------------------------------------------------

	public void showPopup(int x, int y)
	{
		if (popupMenu != null)
			popupMenu.show(this, x, y);
	}

	//----------------------------------------------------------------------------------------------

	public void paint(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		AffineTransform oldT = g2.getTransform();

		// The component transform goes on first and the offset after it, so the offset is in base
		// units and scales with the widget.
		g2.transform(getTransform());

		g2.translate(offsetX, offsetY);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		model.paint(g2, hasFocus());

		// Restores the caller's transform; the rendering hints set above stay on g.
		g2.setTransform(oldT);
	}

	//----------------------------------------------------------------------------------------------

	public void focusGained(FocusEvent e)
	{
		// Repaints on focus changes because paint hands hasFocus() to the annotation's painter.
		repaint();		
	}

	//----------------------------------------------------------------------------------------------

	public void focusLost(FocusEvent e)
	{
		repaint();		
	}
}
