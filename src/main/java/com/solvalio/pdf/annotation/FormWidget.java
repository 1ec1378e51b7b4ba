package com.solvalio.pdf.annotation;

import com.solvalio.font.BaseFont;
import com.solvalio.render.ops.GraphicsCommand;
import com.solvalio.render.ops.NamedStateCommand;
import com.solvalio.render.ops.NoOpCommand;
import com.solvalio.render.FormGroup;
import com.solvalio.render.GraphicsState;
import com.solvalio.render.RenderContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.viewer.ViewableDocument;
import com.solvalio.viewer.widgets.WidgetColors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Base for the widget annotations of a form field. Holds per-widget display state; the field it
 * belongs to is reached through getField.
 */
public abstract class FormWidget extends Annotation {
	/**
	 * Fixed US symbols keep the decimal separator a period whatever the default locale, so numbers
	 * written with this format stay valid in PDF content. The pattern keeps one to seven
	 * fractional digits: 2 formats as "2.0", 0.12345678 as "0.1234568".
	 */
	public static final DecimalFormat numberFormat = new DecimalFormat("0.0######", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$

	private int highlightMode = 0;

	/**
	 * Constant for Highlight mode
	 */
	public static final int HIGHLIGHT_NONE = 0;

	/**
	 * Constant for Highlight mode
	 */
	public static final int HIGHLIGHT_INVERT = 1;

	/**
	 * Constant for Highlight mode
	 */
	public static final int HIGHLIGHT_OUTLINE = 2;

	/**
	 * Constant for Highlight mode
	 */
	public static final int HIGHLIGHT_PUSH = 3;

	/**
	 * Constant for Highlight mode
	 */
	public static final int HIGHLIGHT_TOGGLE = 4;

	private String appearanceState;
	private Color backgroundColor, borderColor;
	private String alternateName;
	private BaseFont font;
	private String value;

	private int objectNumber;

	private int generationNumber;

	protected FormField field;
	RenderContext renderContext;
	protected Dictionary dictionary;

	/**
	 * The dictionary is kept only when saveDict is true; otherwise it stays null, and
	 * setAppearanceState and getAppearanceStream then touch nothing in the file. Background starts
	 * white, border colour starts null.
	 */
	public FormWidget(FormField field, Dictionary dict, boolean saveDict) {
		this.field = field;
		backgroundColor = Color.white;

		if (saveDict) {
			this.dictionary = dict;
		}
	}

	/**
	 * Filling is refused only when a source document exists, the owner password was not entered
	 * and the permissions forbid filling. With no source document it is always allowed.
	 */
	public boolean canFillFormFields() {
		ViewableDocument docHandler = getField().getDocument().getSource();
		if (docHandler != null) {
			PDFPermissions perms = docHandler.getPermissions();
			if (!perms.ownerPasswordEntered()) {
				if (!perms.isFillFormFieldsAllowed()) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * @return true when neither the widget nor its field is read-only and the document allows
	 *         filling forms
	 */
	public boolean isEditable() {
		return !isReadOnly() && !field.isReadOnly() && canFillFormFields();
	}

	public Color getSelectionColor() {
		return WidgetColors.selectionBackground;
	}
	
	public String getAppearanceState() {
		return appearanceState;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public String getAlternateName() {
		return alternateName;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public int getRotation() {
		return highlightMode;
	}

	public FormField getField() {
		return field;
	}

	public String getSubtype() {
		return "Widget"; //$NON-NLS-1$
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	public void setRotation(int highlightMode) {
		this.highlightMode = highlightMode;
	}

	/**
	 * The field is always updated. The AS entry is replaced only when a dictionary is present, so
	 * the two stay in step only when the dictionary was kept.
	 */
	public void setAppearanceState(String appearanceState) {
		this.appearanceState = appearanceState;

		if (dictionary != null) {
			dictionary.put("AS", new NameObject(appearanceState)); //$NON-NLS-1$
		}
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public void setAlternateName(String alternateName) {
		this.alternateName = alternateName;
	}

	public abstract void refresh() throws PDFException;

	/**
	 * @return true if this widget is visible.
	 */
	public boolean isVisible() {
		// the Hidden flag of the widget's annotation flags hides the widget
		return !isHidden();
	}

	public int getGenerationNumber() {
		return generationNumber;
	}

	public void setGenerationNumber(int generationNumber) {
		this.generationNumber = generationNumber;
	}

	/**
	 * Scans the whole list. The last NamedStateCommand sets bmcIndex and the state, and the last
	 * NoOpCommand sets emcIndex. With a null list both indexes are -1; with no NoOpCommand,
	 * emcIndex is the list size. A null state is left out because Hashtable rejects null values.
	 */
	public Hashtable getMarkedContentState(Vector mList) {
		int bmcIndex = -1;
		int emcIndex = -1;
		GraphicsState pdfState = new GraphicsState();

		if (mList != null) {
			emcIndex = mList.size();
			for (int i = 0; i < mList.size(); i++) {
				// Every element must be a GraphicsCommand, or the cast throws ClassCastException.
				GraphicsCommand command = (GraphicsCommand) mList.get(i);
				if (command instanceof NamedStateCommand) {
					bmcIndex = i;
					pdfState = ((NamedStateCommand) command).getState();
				}
				if (command instanceof NoOpCommand) {
					emcIndex = i;
				}
			}
		}
		Hashtable h = new Hashtable();

		h.put("bmcIndex", new Integer(bmcIndex)); //$NON-NLS-1$
		h.put("emcIndex", new Integer(emcIndex)); //$NON-NLS-1$
		if (pdfState != null) {
			h.put("pdfState", pdfState); //$NON-NLS-1$
		}

		return h;
	}

	/**
	 * Returns null when there is no dictionary, no AP entry or no matching stream. Keys are
	 * matched ignoring case.
	 */
	public PdfStream getAppearanceStream() {
		// The normal appearance is either a stream or a dictionary of streams
		// keyed by appearance state.
		if (dictionary != null) {
			Dictionary apDict = (Dictionary) dictionary.getIgnoreCase("AP"); //$NON-NLS-1$
			if (apDict != null) {
				PdfObject normal = PdfObject.dereferenceQuiet(apDict.getIgnoreCase("N")); //$NON-NLS-1$
				if (normal instanceof PdfStream) {
					return (PdfStream) normal;
				} else if (normal instanceof Dictionary) {
					// select the one associated with the appearance state
					Dictionary normalDict = (Dictionary) normal;

					// The current appearance state picks the stream. If it names no entry, null is
					// returned rather than another state's stream.
					PdfObject stream = PdfObject.dereferenceQuiet(normalDict.getIgnoreCase(getAppearanceState()));
					if (stream instanceof PdfStream) {
						return (PdfStream) stream;
					}
				}
			}
		}

		return null;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public void setObjectNumber(int objectNumber) {
		this.objectNumber = objectNumber;
	}

	public void setField(FormField field) {
		this.field = field;		
	}

	public RenderContext getGraphicsState() {
		return renderContext;
	}

	public void setRenderContext(RenderContext renderContext) {
		this.renderContext = renderContext;
	}
	
	/**
	 * Draws nothing without a drawing model. The content is either one group or a table of groups
	 * keyed by appearance state; a table with no state set, or with no entry for it, draws
	 * nothing.
	 */
	@Override
	public void paintContent(Graphics g, boolean forDisplay) {
		if (getDrawingModel() != null) {
			Object drawing = getDrawingModel().getOriginalValue();

			FormGroup group = null;
			if (drawing instanceof FormGroup) {
				group = (FormGroup) drawing;
			} else if (drawing instanceof Hashtable) {
				if (getAppearanceState() != null) {
					group = (FormGroup) ((Hashtable) drawing).get(getAppearanceState());
				}
			}

			if (group != null) {
				// Requires a Graphics2D; any other Graphics throws ClassCastException.
				Graphics2D g2 = (Graphics2D) g;
				group.draw(new com.solvalio.render.ops.RenderContext(g2), getBounds().getHeight(), null);
			} 
		}
	}

	public void updateShape() {
	}

	public BaseFont getFont() {
		return font;
	}

	public int getAlignment() {
		return field.getAlignment();
	}

	public void setFont(BaseFont font) {
		this.font = font;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
