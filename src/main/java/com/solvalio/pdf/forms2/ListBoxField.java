/*
 * List box variant of a choice field. It writes the selected indices as the FDF value and rebuilds
 * the selection from the value children of an XML element. It counts the field as editable only
 * while nothing is selected.
 */
package com.solvalio.pdf.forms2;

import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.ChoiceFormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil2;
import xml.StructTree;

import java.io.PrintWriter;
import java.util.Vector;

public class ListBoxField extends ChoiceField implements ChoiceFormField {
	
	public final static String LIST = "List"; //$NON-NLS-1$

	public ListBoxField(FdfDocument doc, FormField parent, Dictionary dict, PdfObject defaultResources, RenderContext renderContext, int objNum, int genNum, boolean saveDict, NamedDestinations namedDestinations) throws PDFException {
		super(doc, parent, dict, defaultResources, renderContext, objNum, genNum, saveDict, namedDestinations);
	}
	
	/**
	 * Write chosen values.
	 * 
	 * @param pr the writer
	 */
	protected void writeFdfContent(PrintWriter pr){
		Vector indicies = getSelectedIndices();
		
		// Nothing is written when the selection is null or empty. A single index goes out as one
		// formatted string: index 2 becomes the string "2". Two or more indices are written as an
		// array through ArrayWriter.
		if(indicies != null && indicies.size() > 0){
			if(indicies.size() == 1){
				pr.println("/V " + StringObject.format(String.valueOf(indicies.get(0)).toCharArray(), true, false));
			} else {
				pr.println("/V ");
				ArrayWriter.writeArray(indicies, pr);
			}
		}
	}
	
	/**
	 * Read all selected values.
	 * 
	 * @param xml the XML element that holds the values
	 */
	protected void writeXmlContent(StructTree xml) throws PDFException {
		Vector v = xml.getChildren("value");
		Vector vals = new Vector();
		
		// A missing list of value children leaves vals empty, so the selection is cleared. Null
		// children are skipped, and each text passes through toStringOrNull before being added.
		if (v !=null) {
			for (int i = 0; i < v.size(); ++i) {
				StructTree text = (StructTree)v.get(i);
				if (text != null) {
					vals.add(PdfUtil2.toStringOrNull(text.getText()));			
				}
			}
		}
		
		setSelectedIndices(vals);
	}
	
	@Override
	protected boolean isEditable2() {
		Vector selected = getSelectedIndices();

		// A null selection and an empty selection both count as editable; any selected entry makes
		// the field not editable.
		if (selected != null) {
			if(selected.size() == 0) {
				return true;
			}
			
			return false;
		}
		
		return true;
	}

	@Override
	public String getType() {
		return LIST;
	}
}
