/*
 * Shows a combo box field's selected option label in two places that are kept in step: the stored
 * normal appearance stream of the annotation dictionary, and the draw commands of the widget's
 * on-screen form group. refresh drives both, passing the option label of the selected text to
 * writeAppearance and to insertTextOps. buildAppearanceStream writes the /Tx BMC ... EMC content
 * for the stream, while insertTextOps replaces the commands between the group's marked-content
 * markers. Both place the text through computeTextOrigin, so the two renderings share the same
 * alignment and the same 1-unit clip inset.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.ComboBoxWidget;
import com.solvalio.annotation.widget.ValueHolder;
import com.solvalio.font.BaseFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms2.ComboBoxField;
import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.FormGroup;
import com.solvalio.render.GraphicsState;
import com.solvalio.render.TextState;
import com.solvalio.render.ops.ClipCommand;
import com.solvalio.render.ops.FillPaintCommand;
import com.solvalio.render.ops.RestoreCommand;
import com.solvalio.render.ops.SaveCommand;
import com.solvalio.render.ops.StrokePaintCommand;
import com.solvalio.render.ops.TextShowCommand;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Annotation showing the selected option of a combo box field.
 */
public class ComboBoxAnnotation extends ChoiceFieldAnnotation {

	/**
	 * Create the annotation for a field and its annotation dictionary.
	 */
	public ComboBoxAnnotation(FormField field, Dictionary annotDict, boolean saveDict) {
		super(field, annotDict, saveDict);

		// The line width is set to 1 after the superclass constructor has run.
		setLineWidth(1.0d);
	}

	/**
	 * {@inheritDoc}
	 */
	public JComponent createView(ActionVisitor vistor) {
		// The Swing view is a ComboBoxWidget bound to this annotation and to vistor for its
		// actions.
		return new ComboBoxWidget(this, vistor);
	}

	/**
	 * For width 100 and height 20 the output begins "/Tx BMC q 1 1 98.0 18.0 re W n". BT and the
	 * default appearance follow, then the Td and Tj lines when the text is not blank, and it
	 * closes with ET, Q and EMC. Blank text leaves an empty BT ... ET block.
	 */
	private String buildAppearanceStream(String textValue, double width, double height) {
		// The content is wrapped in /Tx BMC ... EMC. writeAppearance relies on these markers to
		// find and replace this region later.
		StringBuffer stringBuffer = new StringBuffer("/Tx BMC q ");

		// Set the clipping area
		stringBuffer.append(new StringBuffer("1 1 ").append(width - 2).append(" ").append(height - 2).append(" re W n").toString());

		stringBuffer.append("\nBT");
		// The default appearance sets the font and must sit inside BT, before any Tj.
		stringBuffer.append("\n").append(getValue());

		// Write the text
		if (!PdfUtil2.isBlank(textValue)) {
			// The origin is in the stream's own y-up space, measured from the lower left corner of
			// the box.
			Point2D textOrigin = computeTextOrigin(textValue, getFont(), width, height, getAlignment());
			stringBuffer.append(new StringBuffer("\n").append(numberFormat.format(textOrigin.getX())).append(" ")
					.append(numberFormat.format(textOrigin.getY())).append(" Td").toString());

			// The text is encoded and escaped as a PDF literal string so parentheses in it cannot
			// end the string.
			stringBuffer.append(new StringBuffer("\n(").append(StringObject.format(PdfUtil2.encodeText(textValue).toCharArray(), false, false)).append(") Tj")
					.toString());
		}
		// Q restores the state saved by the opening q, which drops the clip, and EMC closes the
		// /Tx marker; writeAppearance finds this EMC with lastIndexOf.
		stringBuffer.append("\nET ").append("\nQ EMC");
		return stringBuffer.toString();
	}

	/**
	 * Casts the inherited field, so a field that is not a ComboBoxField fails here with a
	 * ClassCastException.
	 */
	public ComboBoxField getAnnotation() {
		return (ComboBoxField) field;
	}

	/**
	 * The stored appearance is rewritten only when a dictionary exists. The on-screen draw
	 * commands are always rebuilt.
	 */
	public void refresh() throws PDFException {
		ComboBoxField comboBox = getAnnotation();
		if (dictionary != null)
			writeAppearance(dictionary, comboBox.getDocument().getDefaultResources(), comboBox.getOptionLabel(comboBox.getSelectedText()));
		insertTextOps(getAnnotation().getOptionLabel(comboBox.getSelectedText()));
	}

	/**
	 * Left alignment pads 2 units, right alignment leaves 2 units at the end, and centring ignores
	 * the padding. For width 100 and text width 40: left 2, right 58, centre 30. With height 20
	 * and font height 10, y is 5.
	 */
	private Point2D computeTextOrigin(String textValue, BaseFont font, double width, double height, int alignment) {
		// The width is measured on the same encoded text that gets drawn, using a new TextState
		// rather than any page's state.
		double textWidth = font.measureWidth(PdfUtil2.encodeText(textValue).toCharArray(), new TextState());

		double textOriginX = 2;
		// When the text is wider than the box, right and centre alignment give a negative x, so
		// the start of the text falls outside the clip.
		if (alignment == SwingConstants.RIGHT)
			textOriginX = width - textWidth - 2;
		else if (alignment == SwingConstants.CENTER)
			textOriginX = (width - textWidth) / 2;

		// Position text at middle:
		double textOriginY = (height - font.getHeight3()) / 2;

		return new Point2D.Double(textOriginX, textOriginY);
	}

	private void insertTextOps(String textValue) {
		ValueHolder drawingModel = getDrawingModel();
		// The text is normalized before the null check, so measuring and drawing both use the
		// normalized form.
		textValue = PdfUtil2.encodeText(textValue);

		if (drawingModel == null)
			return;

		// Without a form group there is nothing on screen to update.
		FormGroup group = (FormGroup) drawingModel.getOriginalValue();
		if (group != null) {
			Vector allGroupComponents = group.getComponents();
			if (allGroupComponents == null)
				allGroupComponents = new Vector();

			// markState must hold bmcIndex, emcIndex and pdfState. The state is cloned so setFont
			// and translateText leave the stored one unchanged.
			Hashtable markState = getMarkedContentState(allGroupComponents);
			int index = PdfUtil2.toInt(markState.get("bmcIndex"));
			// Each removal shifts the later commands left, so removing at index + 1 repeatedly
			// clears the whole span. For example, bmcIndex 2 and emcIndex 6 remove the three
			// commands at 3, 4 and 5, and the EMC marker moves to 3.
			int endIndex = PdfUtil2.toInt(markState.get("emcIndex"));
			GraphicsState graphicsState = (GraphicsState) ((GraphicsState) markState.get("pdfState")).clone();

			// Drop the old commands between the marked content start and end
			for (int i = index + 1; i < endIndex; ++i)
				allGroupComponents.remove(index + 1);

			Vector drawCommands = new Vector();

			graphicsState.setFont(getFont());
			// The field's foreground is set as the fill paint and its background as the stroke
			// paint, before the text is shown.
			drawCommands.add(new FillPaintCommand(getField().getAppearance().getForeground()));
			drawCommands.add(new StrokePaintCommand(getField().getAppearance().getBackground()));
			// The view bounds are used here, whereas writeAppearance uses the Rect size; both go
			// through the same alignment rules.
			Point2D textOrigin = computeTextOrigin(textValue, getFont(), getViewBounds().getWidth(), getViewBounds().getHeight(), getAlignment());
			// The origin's y is measured from the bottom, so it is flipped against the view
			// height. Height 20 and y 5 give 15.
			graphicsState.translateText(textOrigin.getX(), getViewBounds().getHeight() - textOrigin.getY());
			// Save and restore wrap the clip, so it limits only this text and not the commands
			// after EMC.
			drawCommands.add(new SaveCommand());
			// This uses the same 1-unit inset clip as the appearance stream.
			drawCommands.add(new ClipCommand(new GeneralPath(new Rectangle2D.Double(1, 1, getViewBounds().getWidth() - 2, getViewBounds().getHeight() - 2)), "W"));
			drawCommands.add(new TextShowCommand(textValue.toCharArray(), graphicsState));
			drawCommands.add(new RestoreCommand());
			// The new commands go right after the BMC marker, taking the place of the removed
			// ones.
			PdfUtil2.insertAllAt(allGroupComponents, drawCommands, index + 1);
		}
	}

	public void writeAppearance(Dictionary annotDict, PdfObject resources, String textValue) throws PDFException {
		// A null dictionary writes nothing.
		if (annotDict != null) {
			// A missing AP dictionary is created so the normal appearance has somewhere to go.
			Dictionary ap = (Dictionary) annotDict.getIgnoreCase("AP");
			if (ap == null) {
				ap = new Dictionary();
				annotDict.put("AP", ap);
			}
			// N is dereferenced, so an indirect reference to the stream is followed.
			PdfObject normalAppearance = PdfObject.dereference(ap.getIgnoreCase("N"));
			PdfArray rect = (PdfArray) annotDict.getIgnoreCase("Rect");
			// Rect must hold [llx lly urx ury]. [10 20 110 40] gives width 100 and height 20.
			double width = PdfUtil2.toDouble(rect.get(2)) - PdfUtil2.toDouble(rect.get(0));
			double height = PdfUtil2.toDouble(rect.get(3)) - PdfUtil2.toDouble(rect.get(1));

			// Without a normal appearance, a new stream is made whose BBox spans (0,0) to the
			// rectangle size.
			if (normalAppearance == null) {
				PdfStream newStream = new PdfStream();
				PdfArray bbox = new PdfArray();
				bbox.add(new PdfReal(0.0));
				bbox.add(new PdfReal(0.0));
				bbox.add(new PdfReal(width));
				bbox.add(new PdfReal(height));
				newStream.put("BBox", bbox);

				// A null resources argument leaves the new stream without a Resources entry.
				if (resources != null)
					newStream.put("Resources", resources);

				// ISO-8859-1 maps each char to one byte, and characters above 255 become '?'.
				newStream.setData(buildAppearanceStream(textValue, width, height).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
				ap.put("N", new IndirectRef(newStream));
			} else if (normalAppearance != null && normalAppearance instanceof PdfStream) {
				PdfStream apStream = (PdfStream) normalAppearance;
				// Reading the decoded bytes as ISO-8859-1 maps each byte to one char and back
				// again, so the bytes outside the replaced span survive unchanged.
				String apStreamString = new String(apStream.decodeData(), java.nio.charset.StandardCharsets.ISO_8859_1);
				// The stream's own resources are merged with the document's default resources, and
				// the result is stored back only when the merge gives one.
				PdfObject res = PdfUtil2.mergeObjects(apStream.getIgnoreCase("Resources"), getAnnotation().getDocument().getDefaultResources());

				if (res != null)
					apStream.put("Resources", res);

				// Only the span from "/Tx" to the end of the last "EMC" (3 characters) is
				// replaced, keeping content around it. Without a /Tx marker the whole stream is
				// rebuilt.
				int tx = apStreamString.indexOf("/Tx");
				int emc = apStreamString.lastIndexOf("EMC");

				String oldRegion = apStreamString;
				String newRegion;
				if (tx < 0)
					newRegion = buildAppearanceStream(textValue, width, height);

				else {
					String pre = oldRegion.substring(0, tx);
					// Example: for "A /Tx BMC x EMC B", tx is 2 and emc is 12, so pre is "A " and
					// post, taken from index 15, is " B".
					String post = oldRegion.substring(emc + 3, oldRegion.length());

					newRegion = pre.concat(buildAppearanceStream(textValue, width, height)).concat(post);
				}

				// The whole rebuilt content replaces the stream's data through setCompressedData.
				apStream.setCompressedData(newRegion.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
			}
		}
	}
}
