/*
 * Holds a signature form field's data: filter and subfilter names, signature contents,
 * certificate, signing date, location, signer name, reason and byte ranges. readTypeSpecific fills
 * these cached fields from the field dictionary and from the signature value dictionary stored
 * under its V key. Each setter updates the cache and, when a dictionary is attached, writes the
 * matching entry back. writeFdfContent and writeXmlAttributes serialize the cache, writeXmlContent
 * feeds XML attributes back through the setters, and reset clears the cached signature values and
 * drops V.
 */
package com.solvalio.pdf.forms2;

import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.SignatureInfo;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import xml.StructTree;

public class SignatureField extends FormField implements SignatureInfo {

	/**
	 * Cached Filter and SubFilter names; when null, the getters fall back to a SignatureField
	 * parent.
	 */
	private String filter;
	private String subFilter;
	/**
	 * Vector of ByteRange pairs; readTypeSpecific replaces it with a new Vector, possibly empty,
	 * whenever it runs with a dictionary.
	 */
	private Vector byteRanges;
	/**
	 * These values mirror entries of the V dictionary; the setters keep V in step with them only
	 * when V already exists.
	 */
	private String contents;
	private String cert;
	private Date signDate;
	private String location;
	private String signerName;
	private String reason;

	/**
	 * SIG_TYPE is returned by getType2 and SIGNATURE_TYPE by getType.
	 */
	public static final String SIG_TYPE = "Sig";//$NON-NLS-1$
	public static final String SIGNATURE_TYPE = "Signature";//$NON-NLS-1$

	/**
	 * Attribute names shared by writeXmlAttributes and writeXmlContent, so renaming one breaks
	 * reading XML written with the old name.
	 */
	public static final String FILTER_KEY = "filter";//$NON-NLS-1$
	public static final String SUB_FILTER_KEY = "subFilter";//$NON-NLS-1$
	public static final String SIGN_NAME_KEY = "signName";//$NON-NLS-1$
	public static final String SIGN_DATE_KEY = "signDate";//$NON-NLS-1$
	public static final String SIGN_LOCATION_KEY = "signLocation";//$NON-NLS-1$
	public static final String SIGN_REASON_KEY = "signReason";//$NON-NLS-1$
	public static final String CERT_KEY = "cert";//$NON-NLS-1$
	public static final String CONTENTS_KEY = "contents";//$NON-NLS-1$

	protected SignatureField(FdfDocument document, FormField parentField, Dictionary fieldDict, PdfObject defaultResources, RenderContext rendererContext, int objNum, int genNum, boolean saveDict, NamedDestinations destinations) throws PDFException {
		super(document, parentField, fieldDict, defaultResources, rendererContext, objNum, genNum, saveDict, destinations);
	}

	public String getType2() {
		return SIG_TYPE;
	}

	/**
	 * Own value wins; otherwise the call recurses to the parent while each parent is a
	 * SignatureField, and returns null at the first missing or non-signature parent.
	 */
	public String getFilter() {
		if (filter != null) {
			return filter;
		} else if (getParentField() != null && getParentField() instanceof SignatureField) {
			return ((SignatureField) getParentField()).getFilter();
		}

		return null;
	}

	/**
	 * Filter goes into the field dictionary itself, not into V, which is also where
	 * readTypeSpecific looks for it.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
		if (dictionary != null) {
			dictionary.put("Filter", new NameObject(filter)); //$NON-NLS-1$
		}
	}

	/**
	 * Uses the same parent fallback as getFilter.
	 */
	public String getSubFilter() {
		if (subFilter != null) {
			return subFilter;
		} else if (getParentField() != null && getParentField() instanceof SignatureField) {
			return ((SignatureField) getParentField()).getSubFilter();
		}

		return null;
	}

	public void setSubFilter(String subFilter) {
		this.subFilter = subFilter;
		if (dictionary != null) {
			dictionary.put("SubFilter", new NameObject(subFilter)); //$NON-NLS-1$
		}
	}

	public String getContents() {
		return contents;
	}

	public String getCert() {
		return cert;
	}

	/**
	 * Unlike the other setters, a null value removes Contents from V instead of storing it;
	 * without a dictionary or a V entry only the cached value changes.
	 */
	public void setContents(String contents) {
		this.contents = contents;

		if (dictionary != null) {
			Dictionary signatureValue = getSignatureValue(dictionary);
			if (signatureValue != null) {
				if (contents != null) {
					signatureValue.put("Contents", new StringObject(contents)); //$NON-NLS-1$
				} else {
					signatureValue.remove("Contents"); //$NON-NLS-1$
				}
			}
		}
	}

	public void setCert(String cert) {
		this.cert = cert;

		if (dictionary != null) {
			Dictionary signatureValue = getSignatureValue(dictionary);
			if (signatureValue != null && signatureValue != null) {
				signatureValue.put("Cert", new StringObject(cert)); //$NON-NLS-1$
			}
		}
	}

	public Date getSignDate() {
		return signDate;
	}

	/**
	 * M holds the date as converted by PdfUtil.toPdfDate; readTypeSpecific turns it back with
	 * PdfUtil.parsePdfDate.
	 */
	public void setSignDate(Date signDate) {
		this.signDate = signDate;

		if (dictionary != null) {
			Dictionary signatureValue = getSignatureValue(dictionary);
			if (signatureValue != null) {
				signatureValue.put("M", PdfUtil.toPdfDate(signDate)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Looks up V case-insensitively and dereferences it; the setters only update an existing V
	 * dictionary and never create one, so on a field without V their changes stay in the cached
	 * fields.
	 */
	public Dictionary getSignatureValue(Dictionary fieldDict) {
		return (Dictionary) PdfObject.dereferenceQuiet(fieldDict.getIgnoreCase("V")); //$NON-NLS-1$
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;

		if (dictionary != null) {
			Dictionary signatureValue = getSignatureValue(dictionary);
			if (signatureValue != null) {
				signatureValue.put("Location", new StringObject(location)); //$NON-NLS-1$
			}
		}
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;

		if (dictionary != null) {
			Dictionary signatureValue = getSignatureValue(dictionary);
			if (signatureValue != null) {
				signatureValue.put("Name", new StringObject(signerName)); //$NON-NLS-1$
			}
		}
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;

		if (dictionary != null) {
			Dictionary signatureValue = getSignatureValue(dictionary);
			if (signatureValue != null) {
				signatureValue.put("Reason", new StringObject(reason)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Clears every cached value except filter, subfilter and byte ranges; removing V drops all its
	 * entries at once, including ones this class never cached.
	 */
	public void reset() throws PDFException {
		cert = null;
		signDate = null;
		location = null;
		signerName = null;
		reason = null;
		contents = null;

		if (dictionary != null) {
			dictionary.remove("V"); //$NON-NLS-1$
		}
	}

	/**
	 * Content and appearance hooks write and reset nothing for this field type.
	 */
	protected void writeContent(StructTree docTree) throws PDFException {

	}

	protected void writeAppearance(StructTree docTree) {

	}

	protected void resetAppearance() throws PDFException {
	}

	/**
	 * Writes an inline V dictionary of type Sig, adding each entry only when its getter returns
	 * non-null, so filter and subfilter inherited from a parent are written too; nothing is
	 * written when the field has no dictionary.
	 */
	protected void writeFdfContent(PrintWriter ps) throws PDFException {
		if (dictionary != null) {

			ps.write("/V <<"); //$NON-NLS-1$
			ps.write("\n/Type /Sig"); //$NON-NLS-1$

			if (getSignDate() != null) {
				// Uses the same PDF date conversion as setSignDate, then takes its string form.
				ps.write("\n/M (" + PdfUtil.toPdfDate(getSignDate()).asString() + ")");//$NON-NLS-1$//$NON-NLS-2$
			}

			if (getFilter() != null) {
				ps.write("\n/Filter /" + getFilter());//$NON-NLS-1$
			}

			if (getSubFilter() != null) {
				ps.write("\n/SubFilter /" + getSubFilter());//$NON-NLS-1$
			}

			if (getSignerName() != null) {
				// Name, Location, Reason and Contents are formatted with the same flags; Cert
				// alone is formatted with its third flag set to true.
				ps.write("\n/Name " + StringObject.format(getSignerName().toCharArray(), true, false));//$NON-NLS-1$//$NON-NLS-2$
			}

			if (getLocation() != null) {
				ps.write("\n/Location " + StringObject.format(getLocation().toCharArray(), true, false));//$NON-NLS-1$//$NON-NLS-2$
			}

			if (getReason() != null) {
				ps.write("\n/Reason " + StringObject.format(getReason().toCharArray(), true, false));//$NON-NLS-1$//$NON-NLS-2$
			}

			String certVal = getCert();
			if (certVal != null) {
				ps.write("\n/Cert ");//$NON-NLS-1$
				ps.write(StringObject.format(certVal.toCharArray(), true, true));
			}

			if (getContents() != null) {
				ps.write("\n/Contents");//$NON-NLS-1$
				ps.write(StringObject.format(getContents().toCharArray(), true, false));
			}

			// Only the first two ranges are written, and only when at least two exist; for example
			// ranges (0,840) and (9000,1200) give /ByteRange [0 840 9000 1200].
			if (byteRanges != null && byteRanges.size() >= 2) {
				ByteRange b1 = (ByteRange) byteRanges.get(0);
				ByteRange b2 = (ByteRange) byteRanges.get(1);

				ps.write("\n/ByteRange [" + b1.getOffset() + " " + b1.getLength() + " " + b2.getOffset() + " " + b2.getLength() + "]");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
			}

			ps.write("\n>>");//$NON-NLS-1$
		}
	}

	protected void writeXmlAttributes(StructTree treeNode) {
		// Filter, subfilter, name, location and reason are passed to setAttribute even when null,
		// while date, cert and contents are set only when present.
		treeNode.setAttribute(FILTER_KEY, getFilter());
		treeNode.setAttribute(SUB_FILTER_KEY, getSubFilter());
		treeNode.setAttribute(SIGN_NAME_KEY, getSignerName());
		if (getSignDate() != null) {
			// Date.toString output is exactly the pattern writeXmlContent parses back.
			treeNode.setAttribute(SIGN_DATE_KEY, getSignDate().toString());
		}
		treeNode.setAttribute(SIGN_LOCATION_KEY, getLocation());
		treeNode.setAttribute(SIGN_REASON_KEY, getReason());

		String certVal = getCert();
		if (certVal != null) {
			// Cert and contents are formatted with the first flag false here, where the FDF writer
			// passes true.
			treeNode.setAttribute(CERT_KEY, StringObject.format(certVal.toCharArray(), false, true));
		}

		String contentsVal = getContents();
		if (contentsVal != null) {
			treeNode.setAttribute(CONTENTS_KEY, StringObject.format(contentsVal.toCharArray(), false, false));
		}

		// Each range becomes a Pair child with integer Offset and Length attributes under one
		// ByteRange child, and unlike the FDF writer every range is written.
		if (byteRanges != null && byteRanges.size() > 0) {
			StructTree byteRangeTree = new StructTree("ByteRange");//$NON-NLS-1$
			treeNode.addChild(byteRangeTree);

			for (int i = 0; i < byteRanges.size(); i++) {
				StructTree rangeTree = new StructTree("Pair");//$NON-NLS-1$
				byteRangeTree.addChild(rangeTree);

				ByteRange range = (ByteRange) byteRanges.get(i);
				rangeTree.setAttribute("Offset", new Integer(range.getOffset()));//$NON-NLS-1$
				rangeTree.setAttribute("Length", new Integer(range.getLength()));//$NON-NLS-1$
			}
		}
	}

	/**
	 * Missing or empty attributes are turned into null by nullIfEmpty and skipped, so they never
	 * clear a stored value; values go through the setters, so they also update V when it exists.
	 */
	protected void writeXmlContent(StructTree treeNode) {
		String value = PdfUtil2.nullIfEmpty(treeNode.getAttributeValue(FILTER_KEY));
		if (value != null) {
			setFilter(value);
		}

		value = PdfUtil2.nullIfEmpty(treeNode.getAttributeValue(SUB_FILTER_KEY));
		if (value != null) {
			setSubFilter(value);
		}

		value = PdfUtil2.nullIfEmpty(treeNode.getAttributeValue(SIGN_NAME_KEY));
		if (value != null) {
			setSignerName(value);
		}

		value = PdfUtil2.nullIfEmpty(treeNode.getAttributeValue(SIGN_DATE_KEY));
		if (value != null) {
			try {
				// The pattern is the one Date.toString produces, and Locale.US keeps day and month
				// names parsing in English whatever the default locale is.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);//$NON-NLS-1$
				Date date = simpleDateFormat.parse(value);
				setSignDate(date);
			} catch (Throwable t) {
				if (LicenseCheck.isDebug()) {
					t.printStackTrace();
				}
			}
		}

		value = PdfUtil2.nullIfEmpty(treeNode.getAttributeValue(SIGN_LOCATION_KEY));
		if (value != null) {
			setLocation(value);
		}

		value = PdfUtil2.nullIfEmpty(treeNode.getAttributeValue(SIGN_REASON_KEY));
		if (value != null) {
			setReason(value);
		}

		value = PdfUtil2.nullIfEmpty(treeNode.getAttributeValue(CERT_KEY));
		if (value != null) {
			setCert(value);
		}

		value = PdfUtil2.nullIfEmpty(treeNode.getAttributeValue(CONTENTS_KEY));
		if (value != null) {
			setContents(value);
		}
	}

	/**
	 * Returns false, whereas PushButtonField returns true from the same hook.
	 */
	protected boolean isEditable2() {
		return false;
	}

	/**
	 * Returns the stored Vector itself, so a caller changing it changes this field but not the
	 * dictionary.
	 */
	public Vector getByteRanges() {
		return byteRanges;
	}

	/**
	 * The dictionary parameter shadows the inherited field of the same name, so every read here
	 * uses the argument. Filter, SubFilter and ByteRange come from that dictionary and the rest
	 * from its dereferenced V; a value missing there leaves its cached field as it was.
	 */
	protected void readTypeSpecific(FormField parentField, Dictionary dictionary) throws PDFException {
		if (dictionary != null) {
			NameObject filter = (NameObject) dictionary.getIgnoreCase("Filter"); //$NON-NLS-1$
			if (filter != null) {
				this.filter = filter.getValue();
			}
			NameObject subFilter = (NameObject) dictionary.getIgnoreCase("SubFilter"); //$NON-NLS-1$
			if (subFilter != null) {
				this.subFilter = subFilter.getValue();
			}

			// Every following block rechecks signatureValue, so a missing V just skips all six
			// reads.
			Dictionary signatureValue = (Dictionary) PdfObject.dereferenceQuiet(dictionary.getIgnoreCase("V")); //$NON-NLS-1$
			if (signatureValue != null) {
				StringObject contents = (StringObject) signatureValue.getIgnoreCase("Contents"); //$NON-NLS-1$
				if (contents != null) {
					this.contents = contents.asString();
				}
			}

			if (signatureValue != null) {
				StringObject cert = (StringObject) signatureValue.getIgnoreCase("Cert"); //$NON-NLS-1$
				if (cert != null) {
					this.cert = cert.asString();
				}
			}

			if (signatureValue != null) {
				StringObject signDate = (StringObject) signatureValue.getIgnoreCase("M"); //$NON-NLS-1$
				if (signDate != null) {
					this.signDate = PdfUtil.parsePdfDate(signDate.asString());
				}
			}

			if (signatureValue != null) {
				StringObject location = (StringObject) signatureValue.getIgnoreCase("Location"); //$NON-NLS-1$
				if (location != null) {
					this.location = location.asString();
				}
			}

			if (signatureValue != null) {
				StringObject reason = (StringObject) signatureValue.getIgnoreCase("Reason"); //$NON-NLS-1$
				if (reason != null) {
					this.reason = reason.asString();
				}
			}

			if (signatureValue != null) {
				StringObject signerName = (StringObject) signatureValue.getIgnoreCase("Name"); //$NON-NLS-1$
				if (signerName != null) {
					this.signerName = signerName.asString();
				}
			}

			// Read as offset and length pairs; for example [0 840 9000 1200] yields ranges (0,840)
			// and (9000,1200).
			PdfArray pdfByteRanges = (PdfArray) dictionary.getIgnoreCase("ByteRange"); //$NON-NLS-1$
			Vector byteRanges = new Vector();
			if (pdfByteRanges != null) {
				for (int i = 0; i < pdfByteRanges.size(); i += 2) {
					NumberObject offset = (NumberObject) pdfByteRanges.get(i);
					NumberObject length = (NumberObject) pdfByteRanges.get(i + 1);

					byteRanges.add(new ByteRange(offset.getValue(), length.getValue()));
				}
			}

			// The field is replaced even when ByteRange is absent, leaving an empty Vector rather
			// than null.
			this.byteRanges = byteRanges;
		}
	}

	/**
	 * Rebuilds the ByteRange array from scratch, skipping elements that are not ByteRange; with a
	 * dictionary attached, a null Vector still writes an empty array.
	 */
	public void setByteRanges(Vector byteRanges) {
		this.byteRanges = byteRanges;

		if (dictionary != null) {
			PdfArray pdfByteRanges = new PdfArray();

			if (byteRanges != null) {
				for (int i = 0; i < byteRanges.size(); i++) {
					if (byteRanges.get(i) instanceof ByteRange) {
						ByteRange byteRange = (ByteRange) byteRanges.get(i);

						pdfByteRanges.add(new NumberObject(byteRange.getOffset()));
						pdfByteRanges.add(new NumberObject(byteRange.getLength()));
					}
				}
			}

			dictionary.put("ByteRange", pdfByteRanges); //$NON-NLS-1$
		}
	}

	/**
	 * Immutable offset and length pair, filled from NumberObject values when read from the
	 * dictionary.
	 */
	private static class ByteRange {
		private int offset;
		private int length;

		public ByteRange(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}

		public int getOffset() {
			return offset;
		}

		public int getLength() {
			return length;
		}
	}

	public String getType() {
		return SIGNATURE_TYPE;
	}
}
