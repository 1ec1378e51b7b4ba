/*
 * Models one node of an interactive form field tree read from PDF field dictionaries. The
 * constructor reads the dictionary's entries and turns the default appearance string into a font
 * and colors. It adds a widget when the dictionary is itself a widget, then walks Kids: entries
 * with a T name become child fields through createField and the rest become widgets, and XFA data
 * is applied last. Subclasses supply type-specific reading, appearance and XML or FDF output
 * through the abstract hooks. Setters write into the saved dictionary when one was kept, and
 * buildDictionary later rebuilds Kids from the child tree.
 */
package com.solvalio.pdf.forms2;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.AnnotationKey;
import com.solvalio.pdf.parser.ContentStreamParser;
import com.solvalio.pdf.parser.LookaheadReader;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.objects.BooleanObject;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.Operator;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.forms.FormListener;
import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.colorspace.DeviceCMYKColorSpace;
import com.solvalio.colorspace.DeviceGrayColorSpace;
import com.solvalio.colorspace.DeviceRGBColorSpace;
import com.solvalio.annotation.widget.AnnotationAppearance;
import com.solvalio.font.BaseFont;
import com.solvalio.font.FontFactory2;
import com.solvalio.license.LicenseCheck;
import com.solvalio.render.ContentStreamRenderer;
import com.solvalio.render.NamedDestinations;
import com.solvalio.render.PageResources;
import com.solvalio.render.RenderContext;
import xml.StructTree;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.SwingConstants;

public abstract class FormField implements com.solvalio.pdf.forms.FormField {
	protected FdfDocument document;
	
	/**
	 * Font, colors and color spaces that parseAppearance takes from the default appearance string;
	 * subclasses reach it through getAppearance.
	 */
	private FieldAppearance appearance;
	/**
	 * Taken from DA, or from the document's default when DA is absent; parseAppearance then
	 * replaces it with the same text minus its Td operators.
	 */
	private String defaultAppearance;
	private String alternateName;
	private String tooltip;
	private String partialName;
	private int flags;
	private String mappingName;

	/**
	 * -1 means this field has no alignment of its own, so getAlignment falls back to the parent
	 * and then to the document.
	 */
	private int alignment = -1;

	/**
	 * Numbers of this field's own dictionary; isInFieldChain compares kid references against them
	 * to stop reference cycles.
	 */
	private int objectNumber;
	private int generationNumber;

	/**
	 * Set only when the constructor gets saveDict; the setters and buildDictionary write through
	 * it only when it is present.
	 */
	protected Dictionary dictionary;

	private FormField parentField;

	/**
	 * Child FormFields, built from Kids entries that carry a T entry.
	 */
	protected Vector kids;
	/**
	 * FormWidgets of this field: its own dictionary when Subtype is Widget, plus any Kids entries
	 * without T.
	 */
	protected Vector widgets;

	private int tabIndex;
	private int rotation;
	/**
	 * XFA node that addAction finds by this field's TM or T name; it stays null when there is no
	 * XFA form or no match.
	 */
	protected StructTree normalAppearance;
	// Xfa data node
	protected StructTree downAppearance;

	/**
	 * READ_ONLY is the bit that isRequired tests, REQUIRED is the bit isHidden tests, and
	 * NO_EXPORT is the bit isReadOnly tests.
	 */
	public static final int READ_ONLY = 1;
	public static final int REQUIRED = 2;
	public static final int NO_EXPORT = 4;

	// Event listeners
	private Vector listeners;

	/**
	 * Each Kids entry must be an IndirectRef to a Dictionary, because both casts below are
	 * unchecked; any other entry throws ClassCastException.
	 */
	protected FormField(FdfDocument doc, FormField parentField, Dictionary dict,
			PdfObject defaultResources, RenderContext renderContext, int iObjNum,
			int iGenNum, boolean saveDict, NamedDestinations namedDestinations)
			throws PDFException {

		document = doc;
		// parentField is set before readDictionaryFields so that a dictionary without Ff can
		// inherit the parent's flags.
		this.parentField = parentField;
		this.objectNumber = iObjNum;
		this.generationNumber = iGenNum;
		kids = new Vector();
		widgets = new Vector();
		flags = 0;
		appearance = new FieldAppearance();

		// Read any fields from the dictionary that reflect on the widget.
		readDictionaryFields(parentField, dict);

		// Until this point dictionary is null, so this class's setters run during
		// readDictionaryFields do not write back into dict.
		if (saveDict)
			this.dictionary = dict;

		// If the defaultAppearance is null, use the document's default
		// appearance
		if (defaultAppearance == null)
			defaultAppearance = doc.getDefaultAppearance();

		// Load appearance attributes from the default appearance
		parseAppearance(getDefaultAppearance(), defaultResources, renderContext);

		// If this field has a widget associated with it, add it
		if (PdfUtil2.equalsTextIgnoreCase(dict.getIgnoreCase("Subtype"), "Widget")) {
			// A merged field and widget dictionary yields a widget for this field itself, carrying
			// the same object and generation numbers.
			FormWidget fw = AnnotationAppearance.createFormWidget(this, dict, defaultResources,
					renderContext, iObjNum, iGenNum, saveDict, namedDestinations);
			fw.setRenderContext(renderContext);
			addWidget(fw);
		}

		// Check for children fields. Children can either be FormFields or
		// Widgets.

		PdfArray kidArray = (PdfArray) PdfObject.dereference(dict
				.getIgnoreCase("Kids"));
		if (kidArray != null) {
			for (int i = 0; i < kidArray.size(); i++) {
				// The reference supplies the numbers used both for the cycle check and for the new
				// child or widget.
				AnnotationKey ref = ((IndirectRef) kidArray.get(i)).getKey();
				Dictionary d = (Dictionary) PdfObject.dereference(kidArray.get(i));

				// If the kid dictionary has a T element, then it is another
				// field and we need to create the appropriate field type for
				// it. Otherwise, we just create a widget and add it to the
				// current field
				if (d.getIgnoreCase("T") != null) {
					// A kid that refers to this field or to one of its ancestors would recurse
					// without end, so it is skipped.
					if (isInFieldChain(ref.getFirst(), ref.getSecond())) {
						if (LicenseCheck.isDebug())
							System.out.println("Circular Kid Field reference");
						continue;
					}
					FormField f = createField(doc, this, d, defaultResources,
							renderContext, ref.getFirst(), ref
									.getSecond(), saveDict, namedDestinations);
					// createField returns null for a kid that has no FT, no type to inherit and no
					// Kids; such a kid is left out.
					if (f != null)
						kids.add(f);
					else if (LicenseCheck.isDebug())
						System.out.println("Null Kid Field");
				} else {
					FormWidget fww = AnnotationAppearance.createFormWidget(this, d,
							defaultResources, renderContext,
							ref.getFirst(), ref.getSecond(), saveDict,
							namedDestinations);
					fww.setRenderContext(renderContext);
					addWidget(fww);
				}
			}
		}

		// Apply XFA form actions to existing FormFields
		addAction(doc.getXfaForm());
	}

	/**
	 * Appends without the cycle check the constructor applies, and Kids in the dictionary changes
	 * only when buildDictionary runs.
	 */
	public void addKid(FormField field) {
		kids.add(field);
	}

	/**
	 * Walks from this field up through parentField; for example, a kid reference carrying this
	 * field's own numbers is caught on the first step.
	 */
	private boolean isInFieldChain(int objNum, int genNum) {
		for (FormField f = this; f != null; f = f.parentField) {
			if (f.objectNumber == objNum && f.generationNumber == genNum)
				return true;
		}
		return false;
	}

	protected void addWidget(FormWidget fw) {
		widgets.add(fw);
	}

	/**
	 * Picks the subclass from FT and Ff. FT Btn with the push-button bit gives PushButtonField
	 * even when the radio bit is also set, since push is tested first, and Btn with neither bit
	 * gives CheckBoxField.
	 */
	static FormField createField(FdfDocument doc, FormField parentField,
			Dictionary dict, PdfObject defaultResources, RenderContext renderContext,
			int iObjNum, int genNum, boolean saveDict,
			NamedDestinations namedDestinations) throws PDFException {
		NameObject typeObject = (NameObject) dict.getIgnoreCase("FT");
		int flags = PdfUtil2.toInt(dict.getIgnoreCase("Ff"));

		// If no field type, get it from the parent
		if (typeObject == null) {
			// Without FT, the parent's type and flags are used, replacing any Ff here; with no
			// such parent, a node with Kids becomes a FieldContainer and any other node returns
			// null.
			if (parentField != null && parentField.getType2() != null) {
				typeObject = new NameObject(parentField.getType2());
				flags = parentField.getFlags();
			} else if (dict.getIgnoreCase("Kids") != null)
				return new FieldContainer(doc, parentField, dict,
					defaultResources, renderContext, iObjNum, genNum, saveDict,
					namedDestinations);
			else {
				if (LicenseCheck.isDebug())
					System.out.println("Invalid Acroform field - field type missing");
				return null;
			}
		}
		
		if (typeObject.equalsName("Btn")) {
			if ((flags & ButtonField.FLAG_PUSH_BUTTON) > 0) {
				return new PushButtonField(
					doc, parentField, dict, defaultResources, renderContext, iObjNum, genNum, saveDict, namedDestinations);
			} else if ((flags & ButtonField.FLAG_RADIO) > 0) {
				return new RadioButtonField(
					doc, parentField, dict, defaultResources, renderContext, iObjNum, genNum, saveDict, namedDestinations);
			}

			return new CheckBoxField(doc, parentField, dict, defaultResources,
					renderContext, iObjNum, genNum, saveDict, namedDestinations);
		} else if (typeObject.equalsName("Tx")) {
			return new TextField(doc, parentField, dict, defaultResources,
					renderContext, iObjNum, genNum, saveDict, namedDestinations);
		} else if (typeObject.equalsName("Ch")) {
			// Ch with the combo bit gives ComboBoxField; without it the result is ListBoxField.
			if ((flags & ChoiceField.FLAG_COMBO) > 0) {
				return new ComboBoxField(
					doc, parentField, dict, defaultResources, renderContext, iObjNum, genNum, saveDict, namedDestinations);
			} else {
				return new ListBoxField(
						doc, parentField, dict, defaultResources, renderContext, iObjNum, genNum, saveDict, namedDestinations);
			}
		} else if (typeObject.equalsName("Sig")) {
			return new SignatureField(doc, parentField, dict, defaultResources,
					renderContext, iObjNum, genNum, saveDict, namedDestinations);
		} else
			throw new PDFException("Unknown field type: "
					+ typeObject.getValue());
	}

	/***************************************************************************
	 * The the parentField for this field or null if this is a top-level field
	 * 
	 * @return the parent field
	 **************************************************************************/
	public FormField getParentField() {
		return parentField;
	}

	/***************************************************************************
	 * Returns the type of this field.
	 * 
	 * @return the name of the field type.
	 **************************************************************************/
	public abstract String getType2();

	/**
	 * @return Returns the value of defaultAppearance.
	 */
	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	/**
	 * @param defaultAppearance
	 *            The defaultAppearance to set.
	 */
	public void setDefaultAppearance(String defaultAppearance) {
		this.defaultAppearance = defaultAppearance;
	}

	/**
	 * @return Returns the kids.
	 */
	public Vector getKids() {
		return kids;
	}

	/**
	 * @return Returns the alternateName.
	 */
	public String getDefaultValue() {
		return alternateName;
	}

	public int getRotation() {
		return rotation;
	}

	public int getTabIndex() {
		return tabIndex;
	}

	/**
	 * @return Returns the flags.
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * @return Returns the widgets.
	 */
	public Vector getWidgets() {
		return widgets;
	}

	public FdfDocument getDocument() {
		return document;
	}

	protected abstract boolean isEditable2();

	/**
	 * Returns partialName, which is read from T and changed by setName.
	 */
	public String getValue() {
		return partialName;
	}

	/**
	 * Joins partial names from the root down with dots: a root form with child addr and grandchild
	 * zip gives form.addr.zip. A root with no name returns null here, and in longer names a
	 * missing name appears as the text null.
	 */
	public String getMappingName() {
		if (parentField == null)
			return getValue();
		return parentField.getMappingName() + "." + getValue();
	}

	/**
	 * Searches only this field's kids, never this field, so the name is relative to this field.
	 */
	public FormField findField(String fieldName) {
		return findFieldIn(fieldName, kids);
	}

	/**
	 * A whole-name match ignores case. Otherwise the first kid whose name plus a dot starts
	 * fieldName (case-sensitive) receives the text after the first dot: addr.zip matches kid addr,
	 * then zip is sought among its kids. The search ends at that first prefix match and returns
	 * its result, even null.
	 */
	private FormField findFieldIn(String fieldName, Vector fields) {
		int dotpos = fieldName.indexOf('.');

		for (int i = 0; i < fields.size(); i++) {
			FormField f = (FormField) fields.get(i);
			if (fieldName.equalsIgnoreCase(f.getValue()))
				return f;
			else if (dotpos != -1 && fieldName.startsWith(f.getValue() + ".")
					&& f.getKids() != null) {
				return findFieldIn(fieldName.substring(dotpos + 1), f
						.getKids());
			}
		}

		return null;
	}

	/**
	 * Maps each mapping name in this subtree, this field included, to its field; a later duplicate
	 * name replaces an earlier one. Hashtable rejects null keys, so a root with no name throws
	 * NullPointerException.
	 */
	public Hashtable getAllFields() {
		Hashtable names = new Hashtable();
		names.put(getMappingName(), this);
		for (int i = 0; i < kids.size(); i++) {
			names.putAll(((FormField) kids.get(i)).getAllFields());
		}

		return names;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		// Returns tooltip, which readDictionaryFields also fills from TU and setValue changes.
		return tooltip;
	}

	/**
	 * Stores the text as tooltip and writes it to TU, the same key setMappingName writes; in the
	 * dictionary, whichever call runs last wins.
	 */
	public void setValue(String name) {
		tooltip = name;
		if (dictionary != null) {
			dictionary.put("TU", new StringObject(name));
		}
	}

	/**
	 * Changes partialName, and with it getValue, getMappingName and any lookup by findField.
	 */
	public void setName(String name) {
		partialName = name;
		if (dictionary != null) {
			dictionary.put("T", new StringObject(name));
		}
	}

	/**
	 * Refreshes each widget, repaints only the views already created, then sends listeners a
	 * change notification (type 0).
	 */
	protected void repaintWidgets() throws PDFException {
		for (int i = 0; i < widgets.size(); i++) {
			FormWidget fww = (FormWidget) widgets.get(i);
			fww.refresh();
			if (fww.getView() != null)
				fww.getView().repaint();
		}
		notifyListeners(0);
	}

	/**
	 * @return Returns the mapping name.
	 */
	public String getTooltip() {
		// Returns mappingName, which is read from TM and changed by setTooltip; addAction prefers
		// it to the partial name for XFA lookup.
		return mappingName;
	}

	public boolean isReadOnly() {
		if ((getFlags() & NO_EXPORT) != 0)
			return true;
		return false;
	}

	/**
	 * Sets or clears only the NO_EXPORT bit and leaves the other bits as they are; going through
	 * setFlags keeps Ff in a saved dictionary in step.
	 */
	public void setReadOnly(boolean readOnly) {
		if (readOnly)
			this.setFlags(getFlags() | NO_EXPORT);
		else
			this.setFlags(getFlags() & ~NO_EXPORT);
	}

	public boolean isRequired() {
		if ((getFlags() & READ_ONLY) != 0)
			return true;
		return false;
	}

	/**
	 * Same pattern with the READ_ONLY bit, which is the bit isRequired tests.
	 */
	public void setRequired(boolean required) {
		if (required)
			this.setFlags(getFlags() | READ_ONLY);
		else
			this.setFlags(getFlags() & ~READ_ONLY);
	}

	public boolean isHidden() {
		if ((getFlags() & REQUIRED) != 0)
			return true;
		return false;
	}

	/**
	 * Same pattern with the REQUIRED bit, which is the bit isHidden tests.
	 */
	public void setHidden(boolean hidden) {
		if (hidden)
			setFlags(getFlags() | REQUIRED);
		else
			setFlags(getFlags() & ~REQUIRED);
	}

	public void setFlags(int flags) {
		// Replaces the whole flag word; Ff is written only when a dictionary was saved.
		this.flags = flags;
		if (dictionary != null) {
			dictionary.put("Ff", new NumberObject(flags));
		}
	}

	protected abstract void writeXmlAttributes(StructTree b);

	protected void writeXmlField(StructTree b) {
		// Adds a field element named by getValue to b, then lets the subclass fill in its
		// attributes.
		StructTree field = new StructTree("field");
		b.addChild(field);
		field.setAttribute("name", getValue());
		writeXmlAttributes(field);
	}

	protected abstract void writeFdfContent(PrintWriter pw) throws PDFException;

	protected void writeFdfField(PrintWriter pw) throws PDFException {
		// String.valueOf turns a null name into the text null before it is formatted as the T
		// entry.
		pw.println("/T " + StringObject.format(String.valueOf(getValue()).toCharArray(), true, false));
		writeFdfContent(pw);
	}

	protected abstract void readTypeSpecific(FormField parentField, Dictionary d)
			throws PDFException;

	/**
	 * Used by both the constructor and readFromDictionary. Absent entries leave current values
	 * untouched, except that flags are taken from the parent when Ff is missing and flags are
	 * still zero.
	 */
	protected void readDictionaryFields(FormField parentField, Dictionary d)
			throws PDFException {
		// T, TU and TM are cast directly, so they must be direct strings; only DA is dereferenced
		// first.
		StringObject so = ((StringObject) d.getIgnoreCase("T"));
		if (so != null) {
			partialName = so.asString();
		}
		if (d.getIgnoreCase("Ff") != null)
			flags = PdfUtil2.toInt(d.getIgnoreCase("Ff"));
		else if (flags == 0 && this.parentField != null) {
			flags = this.parentField.getFlags();
		}

		// TU fills alternateName here and tooltip again below.
		so = ((StringObject) d.getIgnoreCase("TU"));
		if (so != null)
			alternateName = so.asString();

		so = ((StringObject) d.getIgnoreCase("TM"));
		if (so != null)
			mappingName = so.asString();

		so = ((StringObject) d.getIgnoreCase("TU"));
		if (so != null)
			tooltip = so.asString();

		// A DA that fails to resolve leaves defaultAppearance unchanged; in the constructor the
		// document default then fills it.
		try {
			so = (StringObject) PdfObject.dereference(d
					.getIgnoreCase("DA"));
			if (so != null)
				defaultAppearance = so.asString();
		} catch (PDFException e) {
			if (LicenseCheck.isDebug()) {
				System.out
						.println("Problem with DA in readDictionary in Acroform Field");
				e.printStackTrace();
			}
		}

		// Q values 0, 1 and 2 map to left, center and right; any other value keeps the current
		// alignment.
		if (d.getIgnoreCase("Q") != null) {
			int alignment = PdfUtil2.toInt(d.getIgnoreCase("Q"));
			switch (alignment) {
			case 0:
				setAlignment(SwingConstants.LEFT);
				break;
			case 1:
				setAlignment(SwingConstants.CENTER);
				break;
			case 2:
				setAlignment(SwingConstants.RIGHT);
				break;
			}
		}

		// Subclass reading runs last, once the common entries are set.
		readTypeSpecific(parentField, d);
	}

	/**
	 * Merges d into this field and into its kids with matching names, then refreshes the
	 * appearance and the widgets; a null d does nothing.
	 */
	protected void readFromDictionary(Dictionary d) throws PDFException {
		if (d != null) {
			// Get all the elements from the dictionary
			if (dictionary != null) {
				// Every key except Kids is copied into the saved dictionary, so the existing child
				// structure stays; when no dictionary was saved, d is read directly.
				for (Enumeration e = d.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					if (!PdfUtil2.equalsText(key, "Kids"))
						dictionary.put(key, d.getIgnoreCase(key));
				}
			}

			readDictionaryFields(getParentField(), dictionary != null ? dictionary : d);

			// Go through the children and read them from the dictionary
			PdfArray kidArray = (PdfArray) PdfObject.dereference(d
					.getIgnoreCase("Kids"));
			// Each kid entry is matched by its T name through findField among this field's kids;
			// unnamed or unmatched entries are ignored.
			if (kidArray != null && kidArray.size() > 0) {
				for (int i = 0; i < kidArray.size(); i++) {
					Dictionary kidDict = (Dictionary) PdfObject.dereference(kidArray
							.get(i));
					if (kidDict != null) {

						StringObject name = ((StringObject) kidDict
								.getIgnoreCase("T"));
						if (name != null && name.asString() != null) {
							FormField child = findField(name.asString());
							if (child != null)
								child.readFromDictionary(kidDict);
						}
					}
				}
			}

			// Uses the XFA node found by addAction, which may be null, then repaints the widgets
			// and notifies listeners.
			writeAppearance(downAppearance);
			repaintWidgets();
		}
	}

	protected abstract void writeContent(StructTree n) throws PDFException;

	protected abstract void writeXmlContent(StructTree b) throws PDFException;

	public void writeXml(StructTree b) throws PDFException {
		writeXmlContent(b);
	}

	protected abstract void writeAppearance(StructTree dAppearance);

	public void registerWidgets(Hashtable t) {
		// Applies the field actions in t to every widget in this subtree: this field's widgets
		// first, then each kid in turn.
		for (int i = 0; i < widgets.size(); i++) {
			AnnotationAppearance.applyFieldActions(((FormWidget) widgets.get(i)), t);
		}
		for (int i = 0; i < kids.size(); i++) {
			((FormField) kids.get(i)).registerWidgets(t);
		}
	}

	/***************************************************************************
	 * Writes an attribute to the xml stream
	 * 
	 * @param pw
	 * @param attributeName
	 * @param attributeValue
	 **************************************************************************/
	protected void writeXmlAttribute(PrintWriter pw, String attributeName,
			String attributeValue) {
		// Null or blank values write nothing; other values are XML-escaped, quoted and written on
		// a line of their own.
		if (!PdfUtil2.isBlank(attributeValue)) {
			pw.println(" " + attributeName + "="
					+ "\""
					+ PdfUtil2.escapeXml(attributeValue,
							(Vector) null) + "\"");
		}
	}

	// Rebuilds the Kids entry of the dictionary from the child fields
	protected Dictionary buildDictionary() {
		// Needs a saved dictionary here and in every kid. Each child's rebuilt dictionary is
		// wrapped in a new IndirectRef, so the array is rebuilt on every call, and having no kids
		// removes the Kids entry.
		if (kids.size() > 0) {
			// This local array hides the field of the same name; this.kids is the source list.
			PdfArray kids = new PdfArray();
			for (int i = 0; i < this.kids.size(); i++) {
				FormField field = (FormField) this.kids.get(i);
				kids.add(new IndirectRef(field.buildDictionary()));
			}
			dictionary.put("Kids", kids);
		} else
			dictionary.remove("Kids");
		return dictionary;
	}

	public void reset() throws PDFException {
		// The base class only recurses into kids and sends no listener notification.
		for (int i = 0; i < kids.size(); i++) {
			((FormField) kids.get(i)).reset();
		}
	}

	protected abstract void resetAppearance() throws PDFException;

	public String toString() {
		return "[Field FullName=" + getMappingName() + " Type=" + getType2() + "]";
	}

	public void setVisible(boolean visible) {
		// Affects only this field's own widgets, not those of its kids.
		for (int i = 0; i < widgets.size(); i++) {
			((FormWidget) widgets.get(i)).setViewVisible(visible);
		}
	}

	/**
	 * @param tooltip
	 *            The tooltip to set.
	 */
	public void setTooltip(String tooltip) {
		// Writes mappingName and TM; addAction uses this name first for XFA lookup.
		this.mappingName = tooltip;
		if (dictionary != null) {
			dictionary.put("TM", new StringObject(tooltip));
		}
	}

	public void setMappingName(String alternateName) {
		// Writes alternateName and TU, the same key that setValue writes.
		this.alternateName = alternateName;
		if (dictionary != null) {
			dictionary.put("TU", new StringObject(alternateName));
		}
	}

	/**
	 * @param tabIndex
	 *            The tabIndex to set.
	 */
	public void setTabIndex(int tabIndex) {
		// Kept in memory only; no dictionary entry is written.
		this.tabIndex = tabIndex;
	}

	/**
	 * Depth-first search: this field's widgets come before its kids', and the first widget
	 * matching both the object and the generation number is returned.
	 */
	public static FormWidget findWidget(FormField field, int objectNumber, int generationNumber) {
		if (field == null)
			return null;

		// Find any widgets associated with this field that match this object
		// and generation number
		Vector widgets = field.getWidgets();
		for (int j = 0; j < widgets.size(); j++) {
			FormWidget w = (FormWidget) widgets.get(j);
			if (w.getObjectNumber() == objectNumber && w.getGenerationNumber() == generationNumber)
				return w;
		}

		// Look through the children for matching widgets
		Vector kids = field.getKids();
		for (int i = 0; i < kids.size(); i++) {
			FormWidget w = findWidget((FormField) kids.get(i), objectNumber, generationNumber);
			if (w != null)
				return w;
		}

		// Didn't find it
		return null;
	}

	/***************************************************************************
	 * Specific fields set their appearance (colors, fonts, other specific
	 * attributes) using this object.
	 **************************************************************************/
	public FieldAppearance getAppearance() {
		return appearance;
	}

	/**
	 * Applies a color or color space operator from the default appearance
	 * string to the field appearance, taking its operands from the stack.
	 */
	private void applyColorOperator(Operator o, Stack stack, PdfObject defaultResources, RenderContext ctx) throws PDFException {
		// Operands were pushed left to right, so they pop in reverse: for 1 0 0 rg, blue 0 pops
		// first and red 1 last. RGB values are clamped to 0..1. Lowercase operators set the
		// foreground and the space kept as border style; uppercase ones set the background and the
		// space kept as shadow style.
		if (o.matches("rg") || o.matches("RG")) {
			float blue = Math.max(0, Math.min(1, PdfUtil2.toFloat(stack.pop())));
			float green = Math.max(0, Math.min(1, PdfUtil2.toFloat(stack.pop())));
			float red = Math.max(0, Math.min(1, PdfUtil2.toFloat(stack.pop())));

			Color color = new Color(red, green, blue);

			if (o.matches("rg")) {
				appearance.setForeground(color);
				appearance.setBorderStyle(DeviceRGBColorSpace.getInstance());
			} else {
				appearance.setBackground(color);
				appearance.setShadowStyle(DeviceRGBColorSpace.getInstance());				
			}
		} else if (o.matches("k") || o.matches("K")) {
			// CMYK values pop with k first and go to the device CMYK space without clamping.
			float k = PdfUtil2.toFloat(stack.pop());
			float y = PdfUtil2.toFloat(stack.pop());
			float m = PdfUtil2.toFloat(stack.pop());
			float c = PdfUtil2.toFloat(stack.pop());

			Color color = DeviceCMYKColorSpace.getInstance().toColor(new float[] { c, m, y, k });
			
			if (o.matches("k")) {				
				appearance.setForeground(color);
				appearance.setBorderStyle(DeviceCMYKColorSpace.getInstance());
			} else {
				appearance.setBackground(color);
				appearance.setShadowStyle(DeviceCMYKColorSpace.getInstance());				
			}
		} else if (o.matches("g") || o.matches("G")) {
			float g = PdfUtil2.toFloat(stack.pop());
			Color color = new Color(g, g, g);
			
			if (o.matches("g")) {
				appearance.setForeground(color);
				appearance.setBorderStyle(DeviceGrayColorSpace.getInstance());
			} else {
				appearance.setBackground(color);
				appearance.setShadowStyle(DeviceGrayColorSpace.getInstance());				
			}
		} else if (o.matches("sc") || o.matches("SC") || o.matches("scn") || o.matches("SCN")) {
			// The space comes from an earlier cs or CS, or from the last device color operator of
			// the same case.
			ColorSpace2 colorSpace;

			if (o.matches("sc") || o.matches("scn")) {
				colorSpace = appearance.getBorderStyle();
			} else {
				colorSpace = appearance.getShadowStyle();				
			}
			
			NameObject pattern = null;
			// For scn or SCN, a name on top of the stack is a pattern, and the field then shows
			// black.
			if ((o.matches("scn") || o.matches("SCN")) && stack.peek() instanceof NameObject) {
				pattern = (NameObject) stack.pop();
			}			

			// Every value left on the stack counts as a component, including operands left by
			// earlier tokens, and the stack is then emptied.
			float [] comps = new float[stack.size()];

			for (int i = 0; i < stack.size(); i++) {
				comps[i] = PdfUtil2.toFloat(stack.elementAt(i));
			}
			
			stack.clear();
			
			Color color = null;
			
			if (pattern != null) {
				color = Color.black;
			} else {
				color = colorSpace.toColor(comps);
			}

			if (o.matches("sc") || o.matches("scn")) {
				appearance.setForeground(color);
			} else {
				appearance.setBackground(color);				
			}
		} else if (o.matches("CS") || o.matches("cs")) {
			// Named color spaces are resolved against the default resources.
			PageResources pgres = new PageResources(null, (Dictionary) PdfObject.dereferenceQuiet(defaultResources));
			
			PdfObject colorSpaceObj = (PdfObject) stack.pop();
			// cs sets the border style space that later sc or scn read; CS sets the shadow style
			// space that SC or SCN read.
			ColorSpace2 colorSpace = ctx.getLayers().getColorSpace(colorSpaceObj, pgres, ctx);
			
			if (o.matches("CS")) {
				appearance.setShadowStyle(colorSpace);
			} else {
				appearance.setBorderStyle(colorSpace);
			}
		} else {
			// Reached for an operator that ContentStreamRenderer.colorOperators lists but this
			// method does not handle.
			throw new PDFException("Unsupported color operation: " + o);
		}
	}

	/**
	 * Reads the font and colors from the default appearance string and stores
	 * the string, without its Td operators, as the default appearance.
	 */
	private void parseAppearance(String appearanceCharacteristics, PdfObject defaultResources, RenderContext renderContext) throws PDFException {
		String fontName = null;
		int fontSize = 0;

		if (appearanceCharacteristics != null) {
			LookaheadReader r = new LookaheadReader(new ByteArrayInputStream(appearanceCharacteristics.getBytes()));
			ContentStreamParser tokenizer = new ContentStreamParser();

			Stack stack = new Stack();
			PdfObject pdft = tokenizer.nextToken(r);
			// Tokens are read until the parser returns a BooleanObject. Tf pops the size and then
			// the name, so /F1 12 Tf gives size 12 and name F1.
			while (!(pdft instanceof BooleanObject)) {
				if (pdft.matches("Tf")) {
					fontSize = PdfUtil2.toInt(stack.pop());
					fontName = ((NameObject) stack.pop()).getValue();
					appearance.setText(fontName);
				} else if (pdft instanceof Operator && ContentStreamRenderer.colorOperators.contains(((Operator) pdft).getText())) {
					applyColorOperator((Operator) pdft, stack, defaultResources, renderContext);
				} else {
					// Operands and any other operator, such as Td, stay on the stack, and a later
					// sc-style operator reads all of them.
					stack.push(pdft);
				}

				pdft = tokenizer.nextToken(r);
			}
		}
		
		// The default font stays when DA has no Tf.
		BaseFont f = FontFactory2.getDefaultFont();

		// The font name is looked up in the Font entry of the default resources. The default font is
		// kept when there are no resources or no matching entry.
		if (fontName != null && defaultResources != null) {
			Dictionary resourcesDict = (Dictionary) PdfObject.dereference(defaultResources);
			Dictionary fonts = (Dictionary) PdfObject.dereference(resourcesDict.getIgnoreCase("Font"));
			Dictionary fontDict = fonts == null ? null
					: (Dictionary) PdfObject.dereference(fonts.getIgnoreCase(fontName));

			if (fontDict != null) {
				f = new FontFactory2().getFont(fontDict, fontSize, null);
			} 
		} 
			
		appearance.setFont(f);		
		

		if (appearanceCharacteristics != null) {
			// Remove the Td operators and their operands and store the
			// default appearance
			int td = appearanceCharacteristics.indexOf("Td");
			int textStart = 0;

			while (td >= 0) {
				int startPos = 0;
				startPos = appearanceCharacteristics.substring(0, td - 1)
						.lastIndexOf(" ");
				if (startPos >= 0)
					textStart = Math.max(0, appearanceCharacteristics.substring(
							0, startPos).lastIndexOf(" "));
				appearanceCharacteristics = appearanceCharacteristics
						.substring(0, textStart)
						+ appearanceCharacteristics.substring(td + 3);
				td = appearanceCharacteristics.indexOf("Td");
			}
			setDefaultAppearance(appearanceCharacteristics);
		}
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getAlignment() {
		// The parent's getAlignment climbs in the same way, so the nearest set value up the chain
		// wins, then the document's value; a field without Q under a parent with Q 1 reports
		// center.
		if (alignment != -1)
			return alignment;
		else if (parentField != null && parentField.getAlignment() != -1)
			return parentField.getAlignment();
		return document.getAlignment();
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void addAction(XfaForm xfa) throws PDFException {
		// Finds this field's XFA node by the TM name, or by T when TM is absent. When a node
		// matches, the node from getNodeFor is written into the field by writeContent; when there
		// is none, the subclass resets its appearance.
		if (xfa == null)
			return;

		// Get the node in the xfa definition that matches this field
		String fieldName = mappingName;
		if (fieldName == null)
			fieldName = partialName;
		if (fieldName != null) {
			this.normalAppearance = xfa.findNode(fieldName);

			// Apply actions to the normal xfa appearance
			if (normalAppearance != null) {
				downAppearance = xfa.getNodeFor(normalAppearance);
				if (downAppearance == null)
					resetAppearance();
				else
					writeContent(this.downAppearance);
			}
		}
	}

	Dictionary getDictionary() {
		// Null unless the field was built with saveDict.
		return dictionary;
	}

	void setDocument(FdfDocument doc) {
		// Points this field and all its kids at doc; widgets are not updated here.
		this.document = doc;
		for (int i = 0; i < kids.size(); i++)
			((FormField) kids.get(i)).setDocument(doc);
	}

	public void addAction(FormListener listener) {
		// The list is created on first use; a listener added twice is notified twice.
		if (listeners == null)
			listeners = new Vector();
		
		listeners.add(listener);
	}

	public void removeAction(FormListener listener) {
		// Removes one occurrence of the listener.
		if (listeners != null && listeners.contains(listener))
			listeners.remove(listener);
	}

	public void notifyListeners(int type) {
		// Type 0 calls handleChange and type 1 calls handleReset on each listener in the order
		// they were added; any other type does nothing.
		if (listeners == null)
			return;
		
		for (int i = 0; i < listeners.size(); i++) {			
			if (type == 0)
				 ((FormListener) listeners.get(i)).handleChange(this);			
			else if (type == 1)
				((FormListener) listeners.get(i)).handleReset(this);
		}
	}
}
