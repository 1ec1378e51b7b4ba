/*
 * Concrete push-button field that reuses ButtonField construction and reports the type name
 * PushButton. All the XML, FDF, content and appearance hooks it overrides are empty, and
 * readTypeSpecific reads nothing from the dictionary, so these overrides add no data of their own
 * when the field is read or written.
 */
package com.solvalio.pdf.forms2;

import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.ButtonFormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.io.PrintWriter;

import xml.StructTree;

public class PushButtonField extends ButtonField implements ButtonFormField {
	public static final String TYPE_NAME = "PushButton"; //$NON-NLS-1$

	/**
	 * Passes every argument straight to ButtonField; this class adds no state.
	 */
	protected PushButtonField(FdfDocument document, FormField parentField, Dictionary dictionary, PdfObject defaultResources, RenderContext rendererContext, int objNum, int genNum, boolean saveDict, NamedDestinations destinations) throws PDFException {
		super(document, parentField, dictionary, defaultResources, rendererContext, objNum, genNum, saveDict, destinations);
	}

	protected void writeXmlAttributes(StructTree treeNode) {
	}

	protected void writeXmlContent(StructTree treeNode) {
	}

	protected void writeFdfContent(PrintWriter ps) {
	}

	/**
	 * Returns true, whereas SignatureField returns false from the same hook.
	 */
	protected boolean isEditable2() {
		return true;
	}

	protected void readTypeSpecific(FormField parentField, Dictionary dictionary) {

	}

	protected void writeContent(StructTree docTree) throws PDFException {

	}

	protected void writeAppearance(StructTree docTree) {

	}

	protected void resetAppearance() throws PDFException {
	}

	public String getType() {
		return TYPE_NAME;
	}
}
