/*
 * Renders a text form field's value in two places. It writes PDF text operators into the widget's
 * normal appearance stream, and it rebuilds the operator list in the on-screen drawing model.
 * refresh drives both from the field's format string: first updateAppearance with
 * buildAppearanceString, then wrapWords with replaceContentLines. Both paths place text with
 * computeTextOrigin and pick single- or multi-line layout through isMultiline, which reads the
 * field's isComb flag. Edits stay inside the /Tx marked-content block of the stream and between
 * the BMC and EMC operators of the model.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.forms2.TextField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.action.ActionVisitor;
import com.solvalio.render.ops.ClipCommand;
import com.solvalio.render.ops.EmptyTextCommand;
import com.solvalio.render.ops.FillPaintCommand;
import com.solvalio.render.ops.RestoreCommand;
import com.solvalio.render.ops.SaveCommand;
import com.solvalio.render.ops.StrokePaintCommand;
import com.solvalio.render.ops.TextShowCommand;
import com.solvalio.render.FormGroup;
import com.solvalio.render.GraphicsState;
import com.solvalio.render.TextState;
import com.solvalio.font.BaseFont;
import com.solvalio.annotation.widget.MultilineTextWidget;
import com.solvalio.annotation.widget.SingleLineTextWidget;
import com.solvalio.annotation.widget.ValueHolder;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Defines a text field widget.
 */
public class TextFieldWidget extends FormWidget {

	/**
	 * Only stored and returned by this class.
	 */
	private int maxLength = 0;
	/**
	 * Reused text state passed to measureWidth while wrapping words.
	 */
	private TextState metrics = new TextState();

	public TextFieldWidget(FormField field, Dictionary widgetDict, boolean saveDict) {
		super(field, widgetDict, saveDict);
	}

	/**
	 * Get the maximum number of characters that can be entered in the form
	 * field.
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Set the maximum number of characters that can be entered in the form
	 * field.
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void refresh() throws PDFException {
		if (dictionary != null) {
			updateAppearance(dictionary, getField().getDocument().getDefaultResources(), getWidgetDict().getFormat());
		}
		// Wraps to the view width minus 2, matching the 1-unit clip inset on each side that
		// replaceContentLines applies.
		replaceContentLines(wrapWords(getWidgetDict().getFormat(),
				(float) (getViewBounds().getWidth() - 2.0)));
	}

	public boolean isMultiline() {
		return ((TextField) field).isComb();
	}

	private Vector wrapWords(String s, float fWidth) {
		Vector lines = new Vector();
		// Null input yields a one-element vector holding null, not an empty vector.
		if (s == null ) {
			lines.add(s);
			return lines;
		}
		
		// Delimiters come back as tokens, so spaces stay inside lines and line breaks can be
		// detected.
		StringTokenizer st = new StringTokenizer(s, " \r\n", true);
		if (st == null) {
			lines.add(s);
			return lines;
		}

		Object last = null;
		Object obj;
		StringBuffer line = new StringBuffer();

		while (st.hasMoreTokens()) {
			/* Wrap the lines */
			obj = st.nextToken();

			if (PdfUtil2.equalsText(obj, "\n")) {
				// A "\n" right after "\r" is skipped, so "\r\n" counts as one break: "a\r\nb"
				// gives "a" and "b".
				if (PdfUtil2.equalsText(last, "\r")) {
					last = obj;
					continue;
				}
				lines.add(line.toString());
				line = new StringBuffer();

			} else if (PdfUtil2.equalsText(obj, "\r")) {
				lines.add(line.toString());
				line = new StringBuffer();
				
			} else {
				char [] currentLine = new StringBuffer(line.toString()).append(obj.toString()).toString().toCharArray();
				double dWidth = getFont().measureWidth(currentLine, metrics);
				// An overflowing token starts a new line only if the current line has text, so a
				// single word wider than fWidth is kept whole on its own line. Example: for "ab
				// cd" where only "ab " fits, the result is "ab " then "cd".
				if (dWidth > fWidth && line.length() > 0) {
					lines.add(line.toString());
					line = new StringBuffer(obj.toString());
				} else {
					line.append(obj);
				}
			}

			last = obj;
		}

		// A trailing break adds no empty line: "a\n" gives just "a", while "\nb" gives "" and "b".
		if (line.length() > 0) {
			lines.add(line.toString());
		}

		return lines;
	}

	@SuppressWarnings("unchecked")
	public JComponent createView(ActionVisitor actionVisitor) {
		return isMultiline() ? new MultilineTextWidget(this, actionVisitor) : new SingleLineTextWidget(this,
				actionVisitor);
	}

	private void replaceContentLines(Vector<String> strs) {
		ValueHolder drawingModel = getDrawingModel();

		if (drawingModel != null) {

			// The original value is cast to FormGroup, and its component vector is edited in
			// place.
			Object group = drawingModel.getOriginalValue();

			Vector vOperators = ((FormGroup) group).getComponents();
			if (vOperators == null) {
				vOperators = new Vector();
			}

			Hashtable markedContentState = getMarkedContentState(vOperators);
			int bmcIndex = PdfUtil2.toInt(markedContentState.get("bmcIndex"));
			int emcIndex = PdfUtil2.toInt(markedContentState.get("emcIndex"));
			// Cloned so the text translations below do not change the state held in the
			// marked-content table.
			GraphicsState apState = (GraphicsState) ((GraphicsState) markedContentState.get("pdfState")).clone();
			
			// Removes every operator strictly between BMC and EMC by deleting at bmcIndex+1,
			// emcIndex-bmcIndex-1 times; EMC ends up at bmcIndex+1.
			for (int i = bmcIndex + 1; i < emcIndex; i++) {
				vOperators.remove(bmcIndex + 1);
			}

			Vector newOperators = new Vector();
			apState.setFont(getFont());
			newOperators.add(new SaveCommand());
			newOperators.add(new FillPaintCommand(getField().getAppearance().getForeground()));
			newOperators.add(new StrokePaintCommand(getField().getAppearance().getBackground()));
			newOperators.add(new ClipCommand(new GeneralPath(new Rectangle2D.Double(1, 1,
					getViewBounds().getWidth() - 2, getViewBounds().getHeight() - 2)), "W"));

			if (strs != null && strs.size() > 0) {

				if (!isMultiline()) {
					String value = strs.get(0);

					Point2D origin = computeTextOrigin(value, getFont(), getViewBounds().getWidth(), getViewBounds()
							.getHeight(), getAlignment());

					// Example: view height 20 and origin y 6 translate the text to y 14.
					apState.translateText(origin.getX(), getViewBounds().getHeight() - origin.getY());
					newOperators.add(new TextShowCommand(PdfUtil2.encodeText(value).toCharArray(), apState));
				} else {
					newOperators.addAll(buildLineOperators(strs, getFont(), getViewBounds().getWidth(),
							getViewBounds().getHeight(), apState));
				}
			}
			// These are added even when there are no lines, so the block keeps its save, paints,
			// clip and restore.
			newOperators.add(new EmptyTextCommand());
			newOperators.add(new RestoreCommand());

			// Inserted right after BMC so the new block sits between BMC and EMC.
			PdfUtil2.insertAllAt(vOperators, newOperators, bmcIndex + 1);
		}
	}

	/**
	 * Writes the given value into the normal appearance stream of the widget.
	 */
	public void updateAppearance(Dictionary widgetDict, PdfObject resDict, String apValue) throws PDFException {

		if (widgetDict != null) {
			Dictionary apDict = (Dictionary) widgetDict.getIgnoreCase("AP");
			if (apDict == null) {
				apDict = new Dictionary();
				widgetDict.put("AP", apDict);
			}

			// N may be an indirect reference, so it is dereferenced before the type checks below.
			PdfObject normal = PdfObject.dereference(apDict.getIgnoreCase("N"));
			PdfArray rect = (PdfArray) widgetDict.getIgnoreCase("Rect");

			// Example: Rect [10 20 110 40] gives width 100 and height 20.
			double width = Math.abs(PdfUtil2.toDouble(rect.get(2))
					- PdfUtil2.toDouble(rect.get(0)));
			double height = Math.abs(PdfUtil2.toDouble(rect.get(3))
					- PdfUtil2.toDouble(rect.get(1)));

			// With no normal appearance, a new stream with BBox 0 0 width height is built and
			// stored in AP as an indirect reference.
			if (normal == null) {
				PdfStream appearanceStream = new PdfStream();
				PdfArray bbox = new PdfArray();
				bbox.add(new PdfReal(0.0));
				bbox.add(new PdfReal(0.0));
				bbox.add(new PdfReal(width));
				bbox.add(new PdfReal(height));

				appearanceStream.put("BBox", bbox);

				if (resDict != null)
					appearanceStream.put("Resources", resDict);

				// ISO-8859-1 maps each char below 256 to exactly one byte, matching the
				// one-char-per-byte decoding used for existing streams.
				appearanceStream.setData(buildAppearanceString(apValue, width, height).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
				apDict.put("N", new IndirectRef(appearanceStream));

			} else if (normal != null && normal instanceof PdfStream) {
				PdfStream apStream = (PdfStream) normal;
				byte[] apStreamData = apStream.decodeData();
				String content = new String(apStreamData, java.nio.charset.StandardCharsets.ISO_8859_1);

				// The stream's own resources are merged with resDict and written back when the
				// merge returns a result.
				PdfObject newResources = PdfUtil2.mergeObjects(apStream.getIgnoreCase("Resources"), resDict);

				if (newResources != null)
					apStream.put("Resources", newResources);

				int idxTx = content.indexOf("/Tx");
				int idxEMCLast = content.lastIndexOf("EMC");

				if (idxTx < 0) {
					content = content.concat(new StringBuffer(" ").append(buildAppearanceString(apValue, width, height)).toString());
				} else {
					// Everything from the first "/Tx" through the last "EMC" and its three letters
					// is replaced by the new block, keeping content before and after it; without
					// "/Tx" the block is appended after a space.
					content = content.substring(0, idxTx).concat(buildAppearanceString(apValue, width, height)).concat(
							content.substring(idxEMCLast + 3, content.length()));
				}

				byte[] newData = content.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
				apStream.setCompressedData(newData);
			}
		}
	}

	private String buildAppearanceString(String apValue, double width, double height) {
		// The block is clipped to the box inset by 1 on each side: width 100 and height 20 give "1
		// 1 98.0 18.0 re W n".
		StringBuffer appearanceContent = new StringBuffer("/Tx BMC q ");
		appearanceContent.append(new StringBuffer("1 1 ").append(width - 2).append(" ").append(height - 2)
				.append(" re W n").toString());
		appearanceContent.append("\nBT\n");
		// The getValue() text goes in as-is, right after BT and before any positioning operators.
		appearanceContent.append(getValue());

		BaseFont baseFont = getFont();
		double dFontSize = baseFont.getHeight3();

		// A blank value leaves an empty BT/ET pair inside the block.
		if (!PdfUtil2.isBlank(apValue)) {
			if (isMultiline()) {
				appearanceContent.append(buildMultilineOperators(apValue, dFontSize, baseFont, width, height));

			} else {
				Point2D origin = computeTextOrigin(apValue, baseFont, width, height, getAlignment());

				// Here y is written unchanged, while replaceContentLines passes height minus y for
				// the on-screen model.
				appearanceContent.append(new StringBuffer("\n").append(numberFormat.format(origin.getX())).append(" ")
						.append(numberFormat.format(origin.getY())).append(" Td").toString());

				appearanceContent.append(new StringBuffer("\n(").append(
						StringObject.format(PdfUtil2.encodeText(apValue).toCharArray(), false, false)).append(") Tj").toString());
			}
		}

		// ET, Q and EMC close the BT, q and BMC opened above, in reverse order.
		appearanceContent.append("\nET \nQ EMC\n");

		return appearanceContent.toString();
	}

	private Vector buildLineOperators(Vector<String> lines, BaseFont baseFont, double width, double height,
			GraphicsState apState) {
		Vector operators = new Vector();

		// The font height serves as the step between lines.
		double dFontSize = baseFont.getHeight3();

		String value;
		if (lines != null && lines.size() > 0) {
			value = lines.get(0);
		} else {
			return operators;
		}

		Point2D origin = computeTextOrigin(value, baseFont, width, height, getAlignment());

		// The first line is placed at x and dFontSize+2; each later call passes the x difference
		// from the previous line's origin and a step of dFontSize.
		apState.translateText(origin.getX(), dFontSize + 2);
		operators.add(new TextShowCommand(PdfUtil2.encodeText(value).toCharArray(), apState));

		double lastXOrigin = origin.getX();

		for (int i = 1; i < lines.size(); i++) {
			value = lines.get(i);
			origin = computeTextOrigin(value, baseFont, width, height, getAlignment());
			apState.translateText(origin.getX() - lastXOrigin, dFontSize);
			operators.add(new TextShowCommand(PdfUtil2.encodeText(value).toCharArray(), apState));

			lastXOrigin = origin.getX();
		}

		return operators;
	}

	private String buildMultilineOperators(String apValue, double dFontSize, BaseFont baseFont, double width,
			double height) {
		StringBuffer appearanceContent = new StringBuffer();

		// Delimiters are dropped, and runs of "\r" and "\n" collapse, so blank lines vanish:
		// "a\r\n\r\nb" gives "a" and "b".
		StringTokenizer t = new StringTokenizer(apValue, "\r\n", false);

		if (t == null || !t.hasMoreTokens()) {
			return appearanceContent.toString();
		}

		String value = t.nextToken();

		// Example: height 40 and font size 10 put the first baseline at 40-10-2 = 28.
		Point2D origin = computeTextOrigin(value, baseFont, width, height, getAlignment());

		double lastXOrigin = origin.getX();

		// Td - moves to the start of the first line
		appearanceContent.append(new StringBuffer("\n ").append(numberFormat.format(lastXOrigin)).append(" ")
				.append(numberFormat.format(height - dFontSize - 2)).append(" Td").toString());

		// TL - text leading parameter
		appearanceContent.append(new StringBuffer("\n ").append(dFontSize).append(" TL").toString());

		// Tj - show text
		appearanceContent.append(new StringBuffer("\n(").append(
				StringObject.format(PdfUtil2.encodeText(value).toCharArray(), false, false)).append(") Tj").toString());

		double dX = 0;

		while (t.hasMoreTokens()) {
			value = t.nextToken();

			origin = computeTextOrigin(value, baseFont, width, height, getAlignment());

			// Td shifts only the x of the line start; the ' operator then moves down by the TL
			// leading, so each line lands dFontSize below the one before.
			dX = origin.getX() - lastXOrigin;

			// Td - horizontal offset relative to the previous line
			appearanceContent.append(new StringBuffer("\n ").append(numberFormat.format(dX)).append(" 0.0").append(
					" Td").toString());
			// ' - moves to the next line and shows text
			appearanceContent.append(new StringBuffer("\n(").append(
					StringObject.format(PdfUtil2.encodeText(value).toCharArray(), false, false)).append(") '").toString());

			lastXOrigin = origin.getX();
		}
		return appearanceContent.toString();
	}

	/**
	 * Alignment is chosen by the alignment argument: 4 is right, 0 is centered, anything else is
	 * left with 2 padding. Width 100 and text 40 centered give x 30. Height 20 and ascent 10 give
	 * y 6.
	 */
	private Point2D computeTextOrigin(String value, BaseFont baseFont, double boundsWidth, double boundsHeight,
			int alignment) {

		// 2 padding (left and right)
		double dPadding = 2;

		// Width is measured on the encoded text with a fresh TextState, so it does not touch the
		// shared metrics field.
		double dTextWidth = baseFont.measureWidth(PdfUtil2.encodeText(value).toCharArray(), new TextState());

		double x = dPadding;

		if (alignment == SwingConstants.RIGHT) {
			x = boundsWidth - dTextWidth - dPadding;

		} else if (alignment == SwingConstants.CENTER) {
			x = (boundsWidth - dTextWidth) / 2.0;
		}

		// y depends only on the box height and the font ascent, not on the value.
		double y = (boundsHeight / 2.0) - baseFont.getAscent() / 2.5;

		return new Point2D.Double(x, y);
	}

	/**
	 * Returns the field cast to TextField; a field of any other type fails the cast.
	 */
	public TextField getWidgetDict() {
		return (TextField) field;
	}
}
