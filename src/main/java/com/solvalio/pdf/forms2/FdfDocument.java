/*
 * Holds the fields of one PDF form, built from an AcroForm dictionary (and any XFA form inside it)
 * or started empty, and moves their values in and out as FDF, XFDF and XDP data. Two structures
 * are kept in step: `fields` lists the top-level fields in the order added, and `fieldsByName`
 * maps every name that `getAllFields` reports to its field; `createField` and `addField` both
 * update the two, and every import looks fields up through the map. When built with `withDict`,
 * `acroDict` is kept, and edits to DA, DR and the Fields array are written into it. The source
 * document supplies the relative path, title, author and subject used in the exported headers.
 */
package com.solvalio.pdf.forms2;

import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.FormDocument;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.AnnotationKey;
import com.solvalio.pdf.parser.FileDialogs;
import com.solvalio.pdf.parser.PdfReader;
import com.solvalio.pdf.parser.PdfStreamReader;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.viewer.ViewableDocument;
import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;
import xml.StructTree;
import xml.XmlParseException;

import javax.swing.JTextField;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FdfDocument implements FormDocument {
    /**
	 * The XFA form loaded from the AcroForm dictionary.
	 */
	private XfaForm xfaForm;
	/**
	 * Top-level fields only, in the order they were created or added; nested kids are reached
	 * through `FieldContainer`.
	 */
	private Vector fields;
	/**
	 * Every name that `getAllFields` reports for the top-level fields, mapped to its field;
	 * imports match incoming names against this table.
	 */
	private Hashtable fieldsByName;
	/**
	 * Supplies the file location, title, author and subject used when exporting.
	 */
	private ViewableDocument formSource;
	/**
	 * A form without a Q entry stays left aligned.
	 */
	private int alignment = JTextField.LEFT;
	public static final String FIELDS_TAG = "fields";
	public static final String FIELD_TAG = "field";
	public static final String NAME_TAG = "name";
	public static final String VALUE_TAG = "value";
	/**
	 * Null unless a constructor was given `withDict`; without it, setters and `addField` change
	 * only the in-memory fields.
	 */
	private Dictionary acroDict;
	private static final String FIELDS_KEY = "Fields";
	private String defaultAppearance;
	/**
	 * An unlicensed import leaves this many text fields alone before changing the format of the
	 * next one.
	 */
	private int demoLimit = 5;

	/**
	 * Starts with no fields; with `withDict`, it also creates an AcroForm dictionary holding an
	 * empty Fields array, so that `addField` and `buildFieldsDict` have somewhere to write.
	 */
	public FdfDocument(ViewableDocument source, boolean withDict) {
		if (withDict) {
			acroDict = new Dictionary();
			acroDict.put(FIELDS_KEY, new PdfArray());
		}
		fields = new Vector();
		fieldsByName = new Hashtable();
		formSource = source;
	}

	public FdfDocument(ViewableDocument source, Dictionary acroDict, RenderContext renderContext, boolean withDict, NamedDestinations namedDestinations) throws PDFException {
		// The XFA form is loaded first and stays null when the dictionary has none; the XDP read
		// and write methods then throw.
		xfaForm = XfaForm.load(acroDict);
		if (withDict)
			this.acroDict = acroDict;
		fields = new Vector();
		fieldsByName = new Hashtable();
		formSource = source;

		// DA is optional, so `defaultAppearance` stays null when it is absent.
		StringObject da = (StringObject) PdfObject.dereference(acroDict.getIgnoreCase("DA"));
		if (da != null)
			defaultAppearance = da.asString();

		// quadding of the AcroForm mapped to the field alignment
		if (acroDict.getIgnoreCase("Q") != null) {
			// Only Q values 0, 1 and 2 change the alignment; any other number leaves it left
			// aligned.
			int i = PdfUtil2.toInt(acroDict.getIgnoreCase("Q"));
			if (i == 0)
				setAlignment(JTextField.LEFT);	//default
			else if (i == 1)
				setAlignment(JTextField.CENTER);
			else if (i == 2)
				setAlignment(JTextField.RIGHT);
		}

		// The default resources may be null; each top-level field gets them, whatever they are.
		Dictionary dr = (Dictionary) PdfObject.dereference(acroDict.getIgnoreCase("DR"));
		PdfArray fieldArray = (PdfArray) PdfObject.dereference(acroDict.getIgnoreCase(FIELDS_KEY));
		if (fieldArray == null || fieldArray.size() <= 0)
			return;
			
		FormField fld;
		for (int i = 0; i < fieldArray.size(); i++) {
			// Each entry of Fields must be an indirect reference, because its key gives the object
			// and generation numbers passed to the field.
			IndirectRef ref = (IndirectRef) fieldArray.get(i);
			fld = createField(dr, ref, renderContext, withDict, namedDestinations);
			// A field that cannot be built is skipped, so `fields` may end up shorter than the
			// Fields array.
			if (fld == null && LicenseCheck.isDebug()) {
				System.out.println("Couldn't Add Acroform Field " + (i+1));
			}
		}

		// give every field the table of fields by qualified name
		for (int i = 0; i < fields.size(); i++)
			((FormField) fields.get(i)).registerWidgets(fieldsByName);
	}

	public FormField createField(Dictionary acroFieldsResources, IndirectRef ref, RenderContext renderContext, boolean withDict, NamedDestinations namedDests) throws PDFException {
		int count=0; // text fields seen since the last demo change
		AnnotationKey key = ref.getKey();
		// Builds a top-level field with no parent from the referenced dictionary; on success it is
		// appended to `fields`, and all of its names go into the name table.
		FormField field = FormField.createField(this, null, (Dictionary) PdfObject.dereference(ref), acroFieldsResources,
				renderContext, key.getFirst(), key.getSecond(), withDict, namedDests);
		if (field != null) {
			fields.add(field);
			fieldsByName.putAll(field.getAllFields());
			
			// unlicensed: alter the format of text fields beyond the demo limit
			if (LicenseCheck.isUnlicensed() && field instanceof TextField) {
				if(count>=demoLimit){
					TextField textField = (TextField) field;
					String format = textField.getFormat();
					if(format != null){
						if(format.length() >= 12){
							textField.setFormat("Demo Version");
							count=0;
						}else if(format.length()>=4){
							textField.setFormat("Demo");
							count=0;
						}	
					}
				}else count++;
			}

		}
		return field;
	}

	// source name and ids written into XFDF and FDF output
	public String getSourceName() {
		// Each of these three returns null when there is no source document, and the export
		// methods then leave out the matching href or id entries.
		if (formSource != null)
			return formSource.getTitle();
		return null;
	}
	public String getOriginalId() {
		if (formSource != null)
			return formSource.getAuthor();
		return null;
	}
	public String getModifiedId() {
		if (formSource != null)
			return formSource.getSubject();
		return null;
	}

	public void removeField(String url) throws PDFException {
		// the source is referenced relative to the output file's folder
		try { 
			// Writes XFDF as UTF-8, naming the source by its folder relative to the output file's
			// folder, with "/" as separator; `writeXfdf` closes the writer.
			writeXfdf(new FileWriter(url, StandardCharsets.UTF_8), FileDialogs.getRelativePath(new File(url).getAbsoluteFile().getParentFile(),
					formSource.getFile().getAbsoluteFile().getParentFile(), "/"));
		} catch (IOException ie) {
			throw new PDFException("Error writing to file " + url + " (" +
					ie.getMessage() + ")" ); 
		}
	}

	private void writeXfdf(Writer out, String url) throws IOException {
		StructTree xfdf = new StructTree("xfdf");
		xfdf.addAttribute("xmlns", "http://ns.adobe.com/xfdf/");
		xfdf.addAttribute("xml:space", "preserve");
		if (getSourceName() != null) { 
			StructTree href = new StructTree("f");
			String source = getSourceName();
			// A relative folder is put in front of the title, e.g. "../forms" and "order.pdf" give
			// "../forms/order.pdf"; an absolute path leaves the bare title.
			if (!PdfUtil2.isAbsolutePath(url))
				source = url + "/" + source;
			href.addAttribute("href", source);
			xfdf.addChild(href);
		}
		if (getOriginalId() != null && getModifiedId() != null) {
			StructTree ids = new StructTree("ids");
			// The ids element is written only when both the author and the subject are present.
			ids.addAttribute("original", StringObject.format(getOriginalId().toCharArray(), false, true));
			ids.addAttribute("modified", StringObject.format(getModifiedId().toCharArray(), false, true));
			xfdf.addChild(ids);
		}

		StructTree fl = new StructTree(FIELDS_TAG);
		xfdf.addChild(fl);

		for (int i = 0; i < fields.size(); i++) {
			FormField field = (FormField)fields.get(i);
			// Only fields whose `isEditable2` is false are exported, the same filter `writeXml`
			// uses.
			if (!field.isEditable2()) {
				field.writeXmlField(fl);
			} 
		}

		try {
			// The XML declaration is written ahead of the tree; the finally block closes the
			// writer even when writing fails.
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xfdf.write(out);
		} finally {
			out.close();
		}
	}

	public void renameField(String url) throws PDFException {
		try { 
			FileOutputStream f = new FileOutputStream(url);
			try { 
				// the source is referenced relative to the output file's folder
				writeXml(f, FileDialogs.getRelativePath(new File(url).getAbsoluteFile().getParentFile(),
						formSource.getFile().getAbsoluteFile().getParentFile(), "/"));
			} finally {
				f.close();
			}
		} catch (IOException ie) {
			throw new PDFException("Error writing to file " +
					ie.getMessage()); 
		}
	}

	public void validateField(String url) throws PDFException, IOException {
		String xfdfURL = null;
		File sourceFile = getSource().getFile();
		if(sourceFile != null){
			String relParentDir = FileDialogs.getRelativePath(new File(url).getAbsoluteFile().getParentFile(), sourceFile.getAbsoluteFile().getParentFile(), "/");
			// Joins the relative folder and the file name, e.g. "sub" and "form.pdf" give
			// "sub/form.pdf"; an empty folder gives just "form.pdf". With no source file, the pdf
			// element is left out.
			xfdfURL = relParentDir.length() > 0 ? relParentDir + "/" + sourceFile.getName() : sourceFile.getName();
		}
		FileOutputStream fos = new FileOutputStream(url);
		// A `FileOutputStream` selects the public overload, so this writes XDP, not XFDF.
		writeXfdf(fos, xfdfURL);
		fos.close();
	}

	// writes the XFA datasets as an XDP document
	public void writeXfdf(OutputStream fdfStream, String xfdfURL) throws PDFException, IOException {
		if (xfaForm != null) {
	       		
			// Uses the platform default encoding, and closing the writer also closes the caller's
			// stream.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fdfStream));
			out.write("<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">");
			// Only the datasets are written, followed by an optional pdf element that points back
			// at the source document.
			xfaForm.getDatasets().write(out);
			if(xfdfURL != null)
				out.write("<pdf href=\"" + xfdfURL +
					"\" xmlns=\"http://ns.adobe.com/xdp/pdf/\"/>");
			out.write("</xdp:xdp>");
			out.close();
		} else {
			throw new PDFException("No XFA form present.");
		}
	}

	public void writeFdf(OutputStream os, String url) throws PDFException {
		try {
			// The writer argument selects the private overload, so this writes XFDF data to the
			// stream.
			writeXfdf(new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)), url );
		} catch (IOException ie) {
			throw new PDFException("Error writing to outputstream (" +
					ie.getMessage() + ")" ); 
		}
	}

	public void writeXml(OutputStream os, String url) throws PDFException {
		// Writes the FDF in ISO-8859-1 with a fixed layout: object 1 is the catalog, object 2 is
		// the FDF dictionary, and fields are numbered from 3.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.ISO_8859_1));
		out.println("%FDF-1.2");
		out.println("1 0 obj");
		out.println("<<");
		out.println("/FDF 2 0 R");
		out.println(">>");
		out.println("endobj");
		out.println("2 0 obj");
		out.println("<<");
		out.println("/Fields [");
		FormField field;
		int refNo = 3;
		int i;
		// The first pass writes only the references, e.g. fields A, B and C with B skipped give "3
		// 0 R" and "4 0 R"; the second pass must number the same fields the same way.
		for (i = 0; i < fields.size(); i++) {
			field = (FormField) fields.get(i);
			if (!field.isEditable2()) {
				out.println(refNo + " 0 R");
				refNo++;
			}
		}
		out.println("] ");
		String href = getSourceName();
		if (href != null) {
			if (!PdfUtil2.isAbsolutePath(url))
				href = url + "/" + href;
			out.println("/F " + StringObject.format(href.toCharArray(), true, false));
		}
		// /ID is written only when /F was also written.
		if (href != null && getOriginalId() != null && getModifiedId() != null) {
			out.println("/ID ["
					+ StringObject.format(getOriginalId().toCharArray(), true, true) + " "
					+ StringObject.format(getModifiedId().toCharArray(), true, true) + "]");
		}
		out.println(">>");
		out.println("endobj");
		// Restarting at 3 keeps each object number equal to the reference written above.
		refNo = 3;
		for (i = 0; i < fields.size(); i++) {
			field = (FormField) fields.get(i);
			if (!field.isEditable2()) {
				out.println(refNo + " 0 obj");
				out.println("<<");
				field.writeFdfField(out);
				out.println(">>");
				out.println("endobj");
				refNo++;
			}
		}
		out.println("trailer");
		out.println("<< /Root 1 0 R");
		out.println(">>");
		out.println("%%EOF");

		// Flushes without closing, so the caller owns the stream.
		out.flush();
	}

	public Vector getFields2() {
		return fields;
	}
	
	public Vector getFields() {
		if (fields == null)
			return null;

		Vector v = new Vector();
		for (int x = 0; x < fields.size(); x++) {
			FormField field = (FormField) fields.get(x);

			if (field instanceof FieldContainer) {
				collectFields((FieldContainer) field, v);
			} else
				v.add(field);
		}

		return v;
	}

	// adds the leaf fields of a container, descending into nested containers
	private void collectFields(FieldContainer cont, Vector v) {
		Vector kids = cont.getKids();
		if (kids != null) {
	        for (int i = 0; i < kids.size(); i++) {
	            FormField field = (FormField) kids.get(i);
	            if (field instanceof FieldContainer) {
					collectFields((FieldContainer) field, v);
	            } else
	                v.add(field);
	        }
		}
	}

	public com.solvalio.pdf.forms.FormField getField(String name) {
		if (name == null || fieldsByName == null)
			return null;

		return (FormField) fieldsByName.get(name);
	}

	public void deleteField(String name) throws PDFException {
		try {
			// Reads an FDF file by path and turns a missing or unreadable file into a
			// `PDFException`.
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(name));
			readFdf(in);
			in.close();
		} catch (FileNotFoundException ex) {
			throw new PDFException("File not found: " + name);
		} catch (IOException ie) {
			throw new PDFException("Error reading FDF file: " + name);
		}
	}

	public void readFdf(InputStream str) throws PDFException {
		try {
			int count=0; // text fields seen since the last demo change
			// Parses the stream after checking for the "%FDF-" header and loads the trailer from
			// its attributes; the catalog's FDF dictionary holds the fields.
			Dictionary trailer = PdfReader.load(PdfStreamReader.readWithHeader(str, "%FDF-").attributes, null);

			Dictionary root = (Dictionary) PdfObject.dereference(trailer.getIgnoreCase("Root"));
			Dictionary fdf = (Dictionary) PdfObject.dereference(root.getIgnoreCase("FDF"));
			if (fdf == null) {
				throw new PDFException("Invalid FDF File");
			}

			PdfArray fieldArray = (PdfArray) PdfObject.dereference(fdf.getIgnoreCase(FIELDS_KEY));
			if (fieldArray == null || fieldArray.size() <= 0)
				return;
			Dictionary field;
			StringObject n;
			FormField fld;
			for (int i = 0; i < fieldArray.size(); i++) {
				field = (Dictionary) PdfObject.dereference(fieldArray.get(i));
				// T is read without dereferencing, so the name must be a direct string; unnamed
				// entries are skipped.
				n = (StringObject) field.getIgnoreCase("T");
				if (n == null || n.asString() == null) {
					if (LicenseCheck.isDebug()) {
						System.out.println("Empty Name for Field " + (i + 1));
					}
					continue;
				}
				fld = (FormField) getField(n.asString());
				if (fld != null) {
					// Entries whose name is not in the table are only reported in debug mode.
					fld.readFromDictionary(field); 
					// unlicensed: alter the format of text fields beyond the demo limit
					if (LicenseCheck.isUnlicensed() && fld instanceof TextField) {
						// Counts text fields across the loop: the first five increment the count,
						// and the sixth gets "Demo Version" if its format has at least 12
						// characters, or "Demo" if it has at least 4, and the count restarts. A
						// null or shorter format leaves the count at the limit, so the next text
						// field is tried instead.
						if(count>=demoLimit){
							TextField textField = (TextField) fld;
							String format = textField.getFormat();
							if(format != null){
								if(format.length() >= 12){
									textField.setFormat("Demo Version");
									count=0;
								}else if(format.length()>=4){
									textField.setFormat("Demo");
									count=0;
								}	
							}
						}else count++;
					}
		
				} else if (LicenseCheck.isDebug()) {
					System.out.println("Field not found " + n);
				}
			}
		} catch (IOException ex) {
			if (LicenseCheck.isDebug())
				ex.printStackTrace();
			throw new PDFException("Error reading FDF document.");
		}
	}

	public void loadFile(String name) throws PDFException, IOException {
		// Reads an XDP file by path; the stream is not closed if the read throws.
		FileInputStream f = new FileInputStream(name);
		readXml(f);
		f.close();
	}
	
	public void readXml(InputStream input) throws PDFException, IOException
	{
		if (xfaForm != null) {
			StructTree data = new StructTree();
			// Reads the XDP with the default charset and requires an xfa:datasets element, which
			// replaces the form's datasets.
			data.read(new BufferedReader(new InputStreamReader(input)));
			StructTree xfa = data.getChild("xfa:datasets");
			if (xfa != null)
				xfaForm.setDatasets(xfa);
			else
				throw new PDFException("Invalid XDP data.");
			// hand the updated XFA form to every field
		    Enumeration en = fieldsByName.elements();
		    while (en.hasMoreElements()) 
		    {
		    	FormField field = (FormField) en.nextElement();
		    	field.addAction(xfaForm);
		    }
		} else {
			throw new PDFException("No XFA Form Present.");	
		}
	}
	
	public void loadXml(String name) throws PDFException {
		try {
			// Reads an XFDF file as UTF-8, and the finally block closes the reader.
			FileReader in = new FileReader(name, StandardCharsets.UTF_8);
			try {
				readXfdf(in);
			} finally {
				in.close();
			}
		} catch (IOException ie) {
			throw new PDFException("Error reading " + name + "(" +
					ie.getMessage() + ")" ); 
		}
	}

	public void readXfdf(InputStream input) throws PDFException {
		try {
			readXfdf(new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)));
		} catch (IOException ie) {
			throw new PDFException("Error reading from InputStream (" +
					ie.getMessage() + ")" ); 
		}
	}

	/**
	 * Expects a root with a fields child made of field elements; a null document, missing parts, a
	 * field without a name, or a name that is not in the table is skipped without error.
	 */
	public void setDocument(StructTree doc) throws PDFException {
		int count=0; // text fields seen since the last demo change
		if (doc == null)
			return;
		StructTree flds = doc.getChild(FIELDS_TAG);
		if (flds == null)
			return;
		Vector v = flds.getChildren(FIELD_TAG);
		if (v == null)
			return;
		for (int i = 0; i < v.size(); i++) {
			StructTree fld = (StructTree) v.get(i);
			String name = PdfUtil2.toStringOrNull(fld.getAttribute(NAME_TAG));
			if (name == null)
				continue;
			FormField field = (FormField) getField(name);
			if (field == null)
				continue;
			// The field takes its value from the XML element; the demo counting below works as in
			// `readFdf`.
			field.writeXml(fld);
			// unlicensed: alter the format of text fields beyond the demo limit
			if (LicenseCheck.isUnlicensed() && field instanceof TextField) {
				if(count>=demoLimit){
					TextField textField = (TextField) field;
					String format = textField.getFormat();
					if(format != null){
						if(format.length() >= 12){
							textField.setFormat("Demo Version");
							count=0;
						}else if(format.length()>=4){
							textField.setFormat("Demo");
							count=0;
						}	
					}
				}else count++;
			}
		}
	}

	private void readXfdf(Reader reader) throws PDFException, IOException {
		try {
			StructTree xfdf = new StructTree();
			// Parses the whole XFDF tree before applying it, and reports parse errors as
			// `PDFException`.
			xfdf.read(reader);
			setDocument(xfdf);
		} catch (XmlParseException ex) {
			throw new PDFException(ex.getMessage());
		}
	}


	public ViewableDocument getSource() {
		return formSource;
	}

	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	public void setDefaultAppearance(String da) {
		defaultAppearance = da;
		// Without an AcroForm dictionary only the field changes; with one, DA is set, or removed
		// when null.
		if (acroDict != null) {
			if(da != null){
				acroDict.put("DA", new StringObject(da));
			}else{
				// delete from dictionary
				acroDict.remove("DA");
			}
		}
	}

	public PdfObject getDefaultResources() {
		if (acroDict != null) {
			return acroDict.getIgnoreCase("DR");
		}
		return null;
	}

	/**
	 * Null removes DR; nothing happens when there is no AcroForm dictionary.
	 */
	public void setDefaultResources(Dictionary res) {
		if (acroDict != null) {
			if(res != null){
				acroDict.put("DR", res);
			}else{
				acroDict.remove("DR");
			}
		}
	}
	
	/**
	 * Replaces the Fields array with new indirect references to dictionaries rebuilt from each
	 * top-level field, in list order.
	 */
	public Dictionary buildFieldsDict() {
		PdfArray fieldArray = new PdfArray();
		for (int i = 0; i < fields.size(); i++) {
			FormField f = (FormField)fields.get(i);
			fieldArray.add(new IndirectRef(f.buildDictionary()));
		}
		acroDict.put(FIELDS_KEY, fieldArray);
		return acroDict;
	}

	public int getAlignment() {
		return alignment;
	}

	/**
	 * Resets the top-level fields first, then notifies the listeners of every entry in the name
	 * table with code 1.
	 */
	public void flush() throws PDFException {
		for (int i = 0; i < fields.size(); i++) {
			((FormField) fields.get(i)).reset();
		}
		for (Enumeration e = fieldsByName.elements(); e.hasMoreElements();)
			((FormField) e.nextElement()).notifyListeners(1);
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	/**
	 * @return xfa form
	 */
	public XfaForm getXfaForm(){
		return xfaForm;
	}
	
	public void saveXfa() throws PDFException {
		if(xfaForm != null){
			xfaForm.saveDatasets();
		}
	}
	
	/**
	 * Matches by identity: true only when an entry of Fields resolves to the very dictionary
	 * object the field holds.
	 */
	public boolean hasField(FormField f) throws PDFException {
		if (acroDict == null)
			return false;
		PdfArray fieldArray = (PdfArray) PdfObject.dereference(acroDict.getIgnoreCase(FIELDS_KEY));
		if (fieldArray == null || fieldArray.size() <= 0)
			return false;
		for (int i = 0; i < fieldArray.size(); i++) {
			Dictionary fdict = (Dictionary)PdfObject.dereference(fieldArray.get(i));
			if (fdict == f.getDictionary())
				return true;
		}
		return false;
	}

	public void addField(FormField f) throws PDFException {
		// While the name table already holds the field's value, the field is renamed to that value
		// plus "_1", "_2" and so on.
		int count = 1; // suffix appended to a duplicate name
		String name = f.getValue();
		while (fieldsByName.containsKey(f.getValue())) {
			f.setName(name + "_" + count);
			count++;
		}
		fields.add(f);
		// The field is registered in memory before the AcroForm dictionary is touched, so it stays
		// listed even when there is no dictionary.
		fieldsByName.putAll(f.getAllFields());
		f.setDocument(this);
		if (acroDict == null)
			return;
		PdfArray fieldArray = (PdfArray) PdfObject.dereference(acroDict.getIgnoreCase(FIELDS_KEY));
		// Creates the Fields array when the dictionary lacks one, then appends a reference to the
		// field's own dictionary.
		if (fieldArray == null) {
			fieldArray = new PdfArray();
			acroDict.put(FIELDS_KEY, fieldArray);
		}
		
		fieldArray.add(new IndirectRef(f.getDictionary()));
	}

}
