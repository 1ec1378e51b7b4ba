package com.solvalio.pdf.forms2;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;

import xml.StructTree;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * A form field that only groups child fields
 */
public class FieldContainer extends FormField {
	/**
	 * Value returned by getType for every container field.
	 */
	public static final String TYPE_CONTAINER = "Container";

	/**
	 * Passes all arguments to the FormField constructor.
	 * 
	 * @throws PDFException
	 */
	protected FieldContainer(FdfDocument fdfDoc, FormField parentField, Dictionary fieldDictionary, PdfObject defaultResources, RenderContext renderContext, int objNum, int genNum, boolean saveDict,
			NamedDestinations namedDestinations) throws PDFException {
		super(fdfDoc, parentField, fieldDictionary, defaultResources, renderContext, objNum, genNum, saveDict, namedDestinations);
	}

	/**
	 * Overriden from FormField. Write all the children fields of this
	 * FieldContainer field
	 */
	protected void writeXmlAttributes(StructTree element) {
		// write all the children fields
		if (kids != null) {
			// Each child writes its own XML element into the given element, in kids order. A null
			// kids list writes nothing.
			for (int i = 0; i < kids.size(); i++) {
				FormField childField = (FormField) kids.get(i);
				childField.writeXmlField(element);
			}
		}

	}

	/**
	 * Write all the kids of this field in an fdf file
	 * 
	 * @throws PDFException
	 */
	protected void writeFdfContent(PrintWriter writer) throws PDFException {
		if (kids != null) {
			// Each child's FDF entries are wrapped in its own << >> dictionary inside a single
			// /Kids array. With no kids, no /Kids key is written at all.
			writer.println("/Kids [");
			for (int i = 0; i < kids.size(); i++) {
				FormField childField = (FormField) kids.get(i);
				writer.println("<<");
				childField.writeFdfField(writer);
				writer.println(">>");
			}
			writer.println("]");
		}
	}

	/**
	 * Override from FormField. Read the children data from the input element
	 * 
	 * @param element
	 * @throws PDFException
	 */
	protected void writeXmlContent(StructTree element) throws PDFException {
		// get all the "field" children of the element
		Vector fields = element.getChildrenByName("field");

		// pass each child element to the field with the same name
		if (fields != null && fields.size() > 0) {
			// XML field elements are matched to children by their name attribute. Elements without
			// a name, or whose name finds no field, are skipped silently.
			for (int index = 0; index < fields.size(); index++) {
				StructTree fieldElement = (StructTree) fields.get(index);

				if (fieldElement != null) {
					String mappingName = PdfUtil2.toStringOrNull(fieldElement.getAttribute("name"));
					if (mappingName != null) {
						FormField childField = findField(mappingName);
						if (childField != null) {
							childField.writeXml(fieldElement);
						}
					}
				}
			}
		}
	}

	/**
	 * A container has no value or appearance of its own, so these overrides write and reset
	 * nothing.
	 */
	protected void writeContent(StructTree element) throws PDFException {
		// do nothing
	}

	protected void writeAppearance(StructTree element) {
		// do nothing	
	}	
	
	protected void resetAppearance() throws PDFException {
		// do nothing
	}	
	
	/**
	 * Return this field's type
	 */
	public String getType() {
		return TYPE_CONTAINER;
	}

	/**
	 * Containers report no type here, only through getType.
	 */
	public String getType2() {
		// not implemented
		return null;
	}

	/**
	 * A container is never editable; only its children can hold values.
	 */
	protected boolean isEditable2() {
		return false;
	}

	protected void readTypeSpecific(FormField parent, Dictionary dictionary) {
		// nothing
	}
}
