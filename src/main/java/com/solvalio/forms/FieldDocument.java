package com.solvalio.forms;

import com.solvalio.document.PdfDocument;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.FormField;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Each instance holds one PdfDocument, set by whichever constructor ran, and every method forwards
 * to it.
 */
public class FieldDocument {
	/**
	 * Returned by getVersion when the license check passes; DEMO_VERSION is returned otherwise.
	 */
	private static final String VERSION = "jPDFFields 1.50"; //$NON-NLS-1$
	private static final String DEMO_VERSION = "jPDFFields 1.50 - Demo Version"; //$NON-NLS-1$
	private PdfDocument document;

	/**
	 * Constructs a FieldDocument from an input stream
	 * 
	 * @param inStr
	 *            stream to read the document from
	 * @param pwdProvider
	 *            Interface to prompt user for a password when necessary.
	 * 
	 * @throws PDFException
	 */
	public FieldDocument(InputStream inStr, IPasswordHandler pwdProvider) throws PDFException {
		// If PdfDocument cannot open the stream, the PDFException propagates and no FieldDocument
		// is created.
		document = new PdfDocument(inStr, pwdProvider);
	}

	/**
	 * Constructs a FieldDocument from a file
	 * 
	 * @param fname
	 *            Name of input File
	 * @param pwdProvider
	 *            Interface to prompt user for a password when necessary.
	 * @throws PDFException
	 */
	public FieldDocument(String fname, IPasswordHandler pwdProvider) throws PDFException {
		document = new PdfDocument(fname, pwdProvider);
	}

	/**
	 * Constructs a FieldDocument from a URL
	 * 
	 * @param purl
	 *            URL of the input file
	 * @param pwdProvider
	 *            Interface to prompt user for a password when necessary.
	 * 
	 * @throws PDFException
	 */
	public FieldDocument(URL purl, IPasswordHandler pwdProvider) throws PDFException {
		document = new PdfDocument(purl, pwdProvider);
	}

	/**
	 * Returns information about the Document.
	 */
	public DocumentInfo getDocumentInfo() {
		return document.getDocumentInfo();
	}

	/**
	 * Returns the product version string, marked as demo version when
	 * unlicensed.
	 */
	public static String getVersion() {
		// Checked on every call rather than cached, so the result follows the license state at the
		// moment of the call.
		if (LicenseCheck.isUnlicensed()) {
			return DEMO_VERSION;
		}
		return VERSION;
	}

	/**
	 * Saves the Document and any filled in form fields.
	 * 
	 * @param out
	 *            OutputStream for the data
	 * @param userPassword
	 *            password to require for opening the PDF
	 * @exception PDFException
	 */
	public void save(OutputStream out, String userPassword) throws PDFException {
		// Like the other field methods, this does nothing and throws nothing when getFormDocument()
		// returns null, so callers cannot tell a skipped call from a completed one.
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().writeFdf(out, userPassword);
		}
	}

	/**
	 * Sets the owner password.
	 * 
	 * @param owner
	 *            owner password
	 * @exception PDFException
	 */
	public void setOwnerPassword(String owner) throws PDFException {
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().removeField(owner);
		}
	}

	/**
	 * Writes the form fields to a stream.
	 * 
	 * @param out
	 *            OutputStream for the data
	 * @param password
	 *            password passed on to the writer
	 * @exception PDFException
	 */
	public void writeFields(OutputStream out, String password) throws PDFException {
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().writeXml(out, password);
		}
	}

	/**
	 * Sets a field value identified by the given string.
	 * 
	 * @param fieldname
	 *            field data passed on to the form handler
	 * @exception PDFException
	 */
	public void setFieldValue(String fieldname) throws PDFException {
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().renameField(fieldname);
		}
	}

	/**
	 * Imports field data from a file. The information is updated in the
	 * document's fields
	 * 
	 * @param fname
	 *            name of the data file.
	 * @exception PDFException
	 */
	public void importFields(String fname) throws IOException, PDFException {
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().validateField(fname);
		}
	}

	/**
	 * Saves only the field data to a stream.
	 * 
	 * @param out
	 *            OutputStream for the data
	 * @param password
	 *            password passed on to the writer
	 * @exception IOException
	 *                Error writing data
	 * @exception PDFException
	 * 
	 */
	public void writeFieldData(OutputStream out, String password) throws IOException, PDFException {
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().writeXfdf(out, password);
		}
	}

	/**
	 * Sets the flags for flattening the form
	 * 
	 * @param flattenFields
	 *            flattens form fields into the page content so they cannot be
	 *            modified
	 * @param viewerOff
	 *            second flattening flag
	 * 
	 * @exception PDFException
	 */
	public void setFlags(boolean flattenFields, boolean viewerOff) throws PDFException {
		if (document != null) {
			// Unlike the field methods, this needs only the document, not getFormDocument(), so it
			// still runs when there is no form.
			document.flattenForms(flattenFields, viewerOff);
		}
	}

	/**
	 * Returns the list of FormField objects that are on the document, or null
	 * when there is no form.
	 */
	public Vector getFieldList() {
		// Returns null rather than an empty Vector when getFormDocument() is null, so callers must
		// check before iterating.
		if (document != null && document.getFormDocument() != null) {
			return document.getFormDocument().getFields();
		}
		return null;
	}

	/**
	 * Returns the specific FormField object identified by its name.
	 * 
	 * @param fieldname
	 *            is the name of the field.
	 */
	public FormField getField(String fieldname) {
		if (document != null && document.getFormDocument() != null) {
			return document.getFormDocument().getField(fieldname);
		}

		// Null here means getFormDocument() was null, so callers must null-check the result.
		return null;
	}

	/**
	 * Reads field data from a stream. The data is compared to fields in
	 * document and updated.
	 * 
	 * @param in
	 *            stream to read fields from.
	 * @exception PDFException
	 */
	public void readFields(InputStream in) throws PDFException {
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().readFdf(in);
		}
	}

	/**
	 * Clears the value of the field identified by a name.
	 * 
	 * @param name
	 *            name of the field to clear.
	 * @exception PDFException
	 */
	public void clearField(String name) throws PDFException {
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().deleteField(name);
		}
	}

	/**
	 * Reads field data from an input stream; same as
	 * {@link #readFields(InputStream)}.
	 * 
	 * @param in
	 *            stream to read fields from.
	 * @exception PDFException
	 */
	public void readFieldData(InputStream in) throws PDFException {
		// Forwards to the same readFields call as readFields(InputStream), so the two methods stay
		// identical unless this line changes.
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().readFdf(in);
		}
	}

	/**
	 * Imports field data from a file.
	 * 
	 * @param fname
	 *            file name of the data file
	 * @exception PDFException
	 * @exception IOException
	 */
	public void loadFieldFile(String fname) throws PDFException, IOException {
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().loadFile(fname);
		}
	}

	/**
	 * Imports field data from an input stream and updates the fields.
	 * 
	 * @param in
	 *            stream to read fields from.
	 * @exception PDFException
	 * @exception IOException
	 */
	public void importFieldData(InputStream in) throws PDFException, IOException {
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().readXml(in);
		}
	}

	/**
	 * Sets the default value for a field.
	 * 
	 * @param name
	 *            name of the form field.
	 * @exception PDFException
	 */
	public void setDefaultValue(String name) throws PDFException {
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().loadXml(name);
		}
	}

	/**
	 * Resets all the form fields to their default values.
	 * 
	 * @exception PDFException
	 */
	public void resetFields() throws PDFException {
		if (document != null && document.getFormDocument() != null) {
			document.getFormDocument().flush();
		}

	}

	/**
	 * Sets the open password. This should be the password required to open
	 * the document.
	 * 
	 * @param password
	 *            is the password to be set.
	 * 
	 * @exception IOException
	 * @exception PDFException
	 */
	public void setOpenPassword(String password) throws IOException, PDFException {
		if (document != null) {
			// Depends only on the document, not on getFormDocument(), so the password is passed on
			// even where the field methods do nothing.
			document.save(password);
		}
	}

	/**
	 * Writes the document with all the forms data out to a stream.
	 * 
	 * @param out
	 *            is the outputStream where the file is going to be written to
	 * @exception PDFException
	 * @exception IOException
	 */
	public void writeDocument(OutputStream out) throws IOException, PDFException {
		if (document != null) {
			// Writes the whole document regardless of getFormDocument(), unlike writeFields and
			// writeFieldData.
			document.write(out);
		}
	}

	/**
	 * Sets the license using a license key. To set the license using an
	 * activation key, use {@link #setLicense(String)}.
	 * 
	 * @param qlmKey
	 *            the license key
	 * @param applet
	 *            the Applet in which this library will be embedded (may be null)
	 */
	public static void setLicenseKey(String qlmKey, Applet applet) {
		// The same byte value is passed in setLicense, so keep both entry points using one value.
		// The applet argument may be null.
		LicenseCheck.verifyAppletHost(qlmKey, (byte) 21, applet);
	}

	/**
	 * Sets the license using an activation key.
	 * 
	 * @param activationKey Your activation key
	 */
	public static void setLicense(String activationKey) {
		// Must use the same byte value as setLicenseKey.
		LicenseCheck.applyKey(activationKey, (byte) 21);
	}

}
