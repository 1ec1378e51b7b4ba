/*
 * List box widget that keeps two renderings of its selection in step. updateAppearance writes the
 * PDF normal appearance stream (AP /N) using the text from buildAppearance. addSelectionOps
 * rewrites the render commands of the FormGroup held by the drawing model. refresh drives both
 * from the same selection Vector. Both renderings scroll so that the first selected row is
 * visible, fill a bar behind each selected row, and then step down one font height per option
 * label, drawing selected labels in white.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.forms2.ListBoxField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.Operator;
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
import com.solvalio.render.ops.PathCommand;
import com.solvalio.render.ops.RestoreCommand;
import com.solvalio.render.ops.SaveCommand;
import com.solvalio.render.ops.StrokePaintCommand;
import com.solvalio.render.ops.TextShowCommand;
import com.solvalio.font.BaseFont;
import com.solvalio.render.FormGroup;
import com.solvalio.render.GraphicsState;
import com.solvalio.annotation.widget.ListBoxWidget;
import com.solvalio.annotation.widget.ValueHolder;
import com.solvalio.viewer.widgets.WidgetColors;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

public class ListBoxAnnotation extends ChoiceFieldAnnotation {

    public ListBoxAnnotation(FormField field, Dictionary dict, boolean saveDict) {
	super(field, dict, saveDict);
    }

    public JComponent createView(ActionVisitor actionVisitor) {
	return new ListBoxWidget(this, actionVisitor);
    }

    private String buildAppearance(Vector values, double width, double height) {
	// The font's getHeight3 value serves as the row height throughout, and the output sits in a
	// /Tx BMC ... EMC block wrapped in q/Q.
	BaseFont font = getFont();
	double fontSize = font.getHeight3();

	StringBuffer buffer = new StringBuffer();
	buffer.append("/Tx BMC q ");

	// The clip is inset by 1 on each side. For example, width 100 and height 40 give "1 1 98 38 re
	// W n".
	buffer.append(new StringBuffer("\n1 1 ").append(numberFormat.format(width - 2)).append(" ").append(numberFormat.format(height - 2)).append(" re W n").toString());

	// Find if an item needs to be scrolled into view
	double scrollOffset = 0;
	int[] indices = getChoiceField().getIndices(values);
	if (indices != null && indices.length >= 1) {
	    // dLocation is the distance from the top to the bottom of the first selected row. For
	    // example, index 2 with font 12 gives 37, and with height 30 the scrollOffset becomes 37 -
	    // 30 + 1 = 8.
	    double dLocation = (indices[0] + 1) * fontSize + 1;
	    if ((dLocation - height) >= 0)
		scrollOffset = dLocation - height + 1;
	}

	// Draw selected items background
	for (int i = 0; i < indices.length; i++) {
	    // rg sets the fill to a fixed RGB colour used for the selected-row bars.
	    buffer.append("\n0.1922 0.4157 0.7725 rg");

	    int row = indices[i] + 1;
	    // PDF y grows upward, so the rows are counted down from the top edge. For example, index 0
	    // with height 40 and font 12 puts the bar at y 27, raised by scrollOffset.
	    buffer.append(new StringBuffer("\n1 ").append(numberFormat.format(height - row * fontSize - 1 + scrollOffset)).append(" ").append(numberFormat.format(width - 2)).append(" ")
		    .append(numberFormat.format(fontSize)).append(" re f").toString());
	}

	// Draw list content
	buffer.append("\nBT\n");
	buffer.append(getValue());

	// The text matrix starts one unit in from the left at the top edge, adjusted by the font
	// descent and the scroll offset. Each label then moves down by a Td of -fontSize before it is
	// shown.
	buffer.append(new StringBuffer("\n1 0 0 1 1 ").append(numberFormat.format(height + font.getDescent() - 2 + scrollOffset)).append(" Tm").toString());
	Vector displayOptions = getChoiceField().getExportOptions();
	if (displayOptions != null && displayOptions.size() > 0) {
	    for (int i = 0; i < displayOptions.size(); i++) {
		String label = getChoiceField().getDisplayLabel(i);
		// Selection is tested by whether values contains the export option at index i, while the
		// label drawn is the display label at the same index. "1 g" switches to white for that
		// label and "0 g" restores black.
		if (values.contains(displayOptions.get(i))) {
		    buffer.append("\n1 g");
		    buffer.append(new StringBuffer("\n0 ").append(numberFormat.format(-fontSize)).append(" Td").toString());
		    if (label != null)
			buffer.append(new StringBuffer("\n(").append(StringObject.format(PdfUtil2.encodeText(label).toCharArray(), false, false)).append(") Tj").toString());
		    buffer.append("\n0 g");
		} else {
		    buffer.append(new StringBuffer("\n0 ").append(numberFormat.format(-fontSize)).append(" Td").toString());
		    if (label != null)
			buffer.append(new StringBuffer("\n(").append(StringObject.format(PdfUtil2.encodeText(label).toCharArray(), false, false)).append(") Tj").toString());
		}
	    }
	}

	buffer.append("\nET \nQ EMC");
	return buffer.toString();
    }

    /**
     * The method returns without doing anything when there is no drawing model. Otherwise it edits
     * the group's component Vector in place.
     */
    private void addSelectionOps(Vector values) throws PDFException {
	ValueHolder drawingModel = getDrawingModel();
	if (drawingModel == null)
	    return;
	FormGroup group = (FormGroup) drawingModel.getOriginalValue();

	double width = getViewBounds().getWidth();
	double height = getViewBounds().getHeight();

	double fontSize = getFont().getHeight3();

	Vector v = group.getComponents();
	if (v == null)
	    v = new Vector();

	// getMarkedContentState supplies the indices of the marked-content begin and end commands and
	// the graphics state at that point. The state is cloned so that the text moves below do not
	// change the stored one.
	Hashtable result = getMarkedContentState(v);
	int bmcPosition = PdfUtil2.toInt(result.get("bmcIndex"));
	int emcPosition = PdfUtil2.toInt(result.get("emcIndex"));
	GraphicsState pdfState = (GraphicsState) ((GraphicsState) result.get("pdfState")).clone();

	// Removing repeatedly at bmcPosition + 1 deletes everything strictly between the markers. For
	// example, bmc 3 and emc 7 take three removals at slot 4, each one shifting the next element
	// into that slot.
	for (int i = (bmcPosition + 1); i < emcPosition; i++)
	    v.remove(bmcPosition + 1);

	Vector ops = new Vector();
	pdfState.setFont(getFont());
	ops.add(new SaveCommand());
	ops.add(new FillPaintCommand(getField().getAppearance().getForeground()));
	ops.add(new StrokePaintCommand(getField().getAppearance().getBackground()));
	ops.add(new ClipCommand(new GeneralPath(new Rectangle2D.Double(1, 1, getViewBounds().getWidth() - 2, getViewBounds().getHeight() - 2)), "W"));

	// Find if an item needs to be scrolled into view
	double scrollOffset = 0;
	int[] indices = getChoiceField().getIndices(values);
	if (indices != null && indices.length >= 1) {
	    double dLocation = (indices[0] + 1) * fontSize + 1;
	    if ((dLocation - height) >= 0)
		scrollOffset = dLocation - height + 1;
	}

	// Draw selected items background
	for (int i = 0; i < indices.length; i++) {

	    ops.add(new FillPaintCommand(WidgetColors.selectionBackground));

	    // Here y equals index times fontSize plus 1 and scrollOffset is subtracted, so rows run
	    // the opposite way to the bottom-up y in buildAppearance. For example, index 2 with font
	    // 12 gives y 25.
	    double y = (indices[i] + 1) * fontSize + 1 - fontSize;
	    ops.add(new PathCommand(new GeneralPath(new Rectangle2D.Double(1, y - scrollOffset, width - 2, fontSize)), new Operator("f"), pdfState));
	}

	// The text starts at x 1 and is shifted by the scroll offset and the descent. Each label then
	// moves by +fontSize, which is the reverse sign of the Td used in the stream version.
	pdfState.setTextMatrix(new AffineTransform(1, 0, 0, 1, 1, -scrollOffset - (getFont().getDescent() - 2)));
	ops.add(new FillPaintCommand(Color.black));
	Vector displayOptions = getChoiceField().getExportOptions();
	if (displayOptions != null && displayOptions.size() > 0) {
	    for (int i = 0; i < displayOptions.size(); i++) {
		// values is null-checked here, so a null selection draws every label as unselected.
		if (values != null && values.contains(displayOptions.get(i))) {
		    ops.add(new FillPaintCommand(Color.white));
		    pdfState.translateText(0, fontSize);
		    if (getChoiceField().getDisplayLabel(i) != null)
			ops.add(new TextShowCommand(getChoiceField().getDisplayLabel(i).toCharArray(), pdfState));
		    // After a selected label the fill goes back to the field's DA fill color, not to the
		    // black set before the loop.
		    ops.add(new FillPaintCommand(getField().getAppearance().getForeground()));
		} else {
		    pdfState.translateText(0, fontSize);
		    if (getChoiceField().getDisplayLabel(i) != null)
			ops.add(new TextShowCommand(getChoiceField().getDisplayLabel(i).toCharArray(), pdfState));
		}
	    }
	}

	// Ending the text object and restoring state close the block that SaveCommand opened.
	ops.add(new EmptyTextCommand());
	ops.add(new RestoreCommand());

	// The new commands go directly after the begin marker, in the slots emptied above.
	PdfUtil2.insertAllAt(v, ops, bmcPosition + 1);
    }

    /**
     * Updates the annotation's appearance stream
     */
    public void updateAppearance(Dictionary dict, PdfObject resources, Vector values) throws PDFException {
	// A null dictionary is a no-op, and an AP dictionary is created and stored when the widget
	// lacks one.
	if (dict == null) {
	    return;
	}

	Dictionary drawtable = (Dictionary) dict.getIgnoreCase("AP");
	if (drawtable == null) {
	    drawtable = new Dictionary();
	    dict.put("AP", drawtable);
	}

	PdfObject osm = PdfObject.dereference(drawtable.getIgnoreCase("N"));

	// Rect is read as four numbers giving the corner x and y values. For example, [10 20 110 60]
	// gives w 100 and h 40.
	PdfArray rect = (PdfArray) dict.getIgnoreCase("Rect");
	double w = PdfUtil2.toDouble(rect.get(2)) - PdfUtil2.toDouble(rect.get(0));
	double h = PdfUtil2.toDouble(rect.get(3)) - PdfUtil2.toDouble(rect.get(1));

	// Without an N entry, a new stream is built with BBox [0 0 w h], the optional resources and
	// ISO-8859-1 bytes, and stored as an indirect reference. An N value that is not a stream is
	// left untouched.
	if (osm == null) {
	    /* Create a new appearance stream */
	    PdfStream stream = new PdfStream();

	    PdfArray bbox = new PdfArray();
	    bbox.add(new PdfReal(0));
	    bbox.add(new PdfReal(0));
	    bbox.add(new PdfReal(w));
	    bbox.add(new PdfReal(h));

	    stream.put("BBox", bbox);
	    if (resources != null) {
		stream.put("Resources", resources);
	    }
	    stream.setData(buildAppearance(values, w, h).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	    drawtable.put("N", new IndirectRef(stream));
	} else if (osm != null && osm instanceof PdfStream) {
	    /* Modify the existing appearance stream if present */
	    PdfStream stream = (PdfStream) osm;

	    byte[] b = stream.decodeData();
	    String strData = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);

	    /* Add resources if not available */
	    osm = PdfUtil2.mergeObjects(stream.getIgnoreCase("Resources"), getField().getDocument().getDefaultResources());

	    if (osm != null)
		stream.put("Resources", osm);

	    String tmpbf = null;
	    // Only the span from the first "/Tx" through the last "EMC" is replaced, and the text
	    // before and after that span is kept. With no "/Tx", the whole content becomes the new
	    // block.
	    int txPosition = strData.indexOf("/Tx");
	    int emcPosition = strData.lastIndexOf("EMC");

	    /*
	     * If no text field content, just add it
	     */
	    if (txPosition < 0) {
		/* No text field content found */
		tmpbf = buildAppearance(values, w, h);
	    } else {
		String str1 = strData.substring(0, txPosition);
		String str2 = strData.substring(emcPosition + 3, strData.length());

		tmpbf = str1.concat(buildAppearance(values, w, h));
		tmpbf = tmpbf.concat(str2);
	    }

	    stream.setCompressedData(tmpbf.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	}
    }

    public void refresh() throws PDFException {
	// The PDF dictionary is updated only when it exists. addSelectionOps is always called and
	// checks its own drawing model, and both steps receive the same Vector from
	// getSelectedIndices.
	if (dictionary != null) {
	    updateAppearance(dictionary, getField().getDocument().getDefaultResources(), getChoiceField().getSelectedIndices());
	}

	addSelectionOps(getChoiceField().getSelectedIndices());
    }

    /**
     * The cast assumes that the field passed to the constructor is a ListBoxField.
     */
    public ListBoxField getChoiceField() {
	return (ListBoxField) field;
    }
}
