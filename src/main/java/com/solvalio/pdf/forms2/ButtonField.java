package com.solvalio.pdf.forms2;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;

/**
 * A form field for a button
 */
public abstract class ButtonField extends FormField {
	
	/**
	 * Bit flags specific to buttons and radio buttons
	 */
	public static final int FLAG_NO_TOGGLE_TO_OFF = 1 << 14;
	/**
	 * Flags are single bits in the field flags word, for example 1 << 15 = 32768 and 1 << 16 =
	 * 65536.
	 */
	public static final int FLAG_RADIO = 1 << 15;
	public static final int FLAG_PUSH_BUTTON = 1 << 16;
	
	/**
	 * Returned by getType2 for every button subclass.
	 */
	public static final String TYPE_BUTTON = "Btn";
	
	/**
	 * Uses super's constructor.
	 * 
	 * @throws PDFException
	 */
	protected ButtonField(FdfDocument fdfDoc, FormField parentField, Dictionary dict, PdfObject defaultResources, RenderContext renderContext, int objNum, int genNum, boolean saveDict,
			NamedDestinations namedDestinations) throws PDFException {
		super(fdfDoc, parentField, dict, defaultResources, renderContext, objNum, genNum, saveDict, namedDestinations);
	}
	
	/**
	 * Retrieves the type of this field.
	 * 
	 * @return Button type
	 */
	public String getType2() {
		return TYPE_BUTTON;
	}
}
