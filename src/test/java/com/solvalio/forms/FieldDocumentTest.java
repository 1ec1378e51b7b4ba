/*
 * Tests FieldDocument on forms built here as PDF text. pdf lays out the catalog, page tree, one
 * page, the AcroForm and an empty contents stream as objects 1 to 5, then appends the field
 * objects, whose numbers come from their text. acroForm and xfaForm fill that frame. open and
 * openFile load a FieldDocument, saved writes one out so it can be reopened, and text and
 * appearance read back values and appearance streams. Each test opens its own copies, so only the
 * per-test temporary folder is shared.
 */
package com.solvalio.forms;

import static com.solvalio.document.TestPdfs.stream;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.document.PdfDocument;
import com.solvalio.document.TestPdfs;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.forms.CaptionedFormField;
import com.solvalio.pdf.forms.ChoiceFormField;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.forms.FormListener;
import com.solvalio.pdf.forms.RadioFormField;
import com.solvalio.pdf.forms.TextFormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of FieldDocument, on forms written by hand below.
 */
class FieldDocumentTest {
	/**
	 * JUnit supplies a fresh folder for each test. openFile always writes form.pdf into it, so
	 * exports written to a subfolder must refer to it as ../form.pdf.
	 */
	@TempDir
	Path dir;

	/**
	 * A 20x20 form XObject drawing a diagonal. Object 21 swaps the diagonal for a vertical line,
	 * so the two states of a button differ in content.
	 */
	private static final String AP = stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", "0 0 m 20 20 l S");

	/**
	 * Default resources name Helv as Helvetica, and every /DA string here selects Helv.
	 */
	private static final String DR = " /DR << /Font << /Helv << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >>";

	/** A page with a text field, a check box, a radio group, a list, a combo and a container with two text kids. */
	static byte[] acroForm() {
		// These are the widget keys shared by every terminal field. /P 3 0 R is the page that pdf
		// builds.
		String w = " /Type /Annot /Subtype /Widget /P 3 0 R /DA (/Helv 12 Tf 0 g)";
		// Fields lists only the top-level fields 10, 11, 12, 15, 16 and 17, and kids are reached
		// through Kids. Annots lists the widgets instead, so it leaves out 12 and 17, which have
		// no Rect, and includes their kids 13, 14, 18 and 19. Field 16's Ff of 131072 is the combo
		// flag.
		return pdf("<< /Fields [10 0 R 11 0 R 12 0 R 15 0 R 16 0 R 17 0 R] /DA (/Helv 0 Tf 0 g)" + DR + " >>",
				"[10 0 R 11 0 R 13 0 R 14 0 R 15 0 R 16 0 R 18 0 R 19 0 R]",
				"10 << /FT /Tx /T (name) /V (Alice) /DV (Bob) /Rect [10 270 150 290]" + w + " >>",
				"11 << /FT /Btn /T (agree) /V /Off /AS /Off /Rect [10 240 30 260] /AP << /N << /Yes 20 0 R /Off 21 0 R >> >>" + w + " >>",
				"12 << /FT /Btn /Ff 32768 /T (color) /V /red /DV /red /Kids [13 0 R 14 0 R] >>",
				"13 << /Parent 12 0 R /AS /red /Rect [40 240 60 260] /AP << /N << /red 20 0 R /Off 21 0 R >> >>" + w + " >>",
				"14 << /Parent 12 0 R /AS /Off /Rect [70 240 90 260] /AP << /N << /blue 20 0 R /Off 21 0 R >> >>" + w + " >>",
				"15 << /FT /Ch /T (fruits) /Opt [(apple) (pear) [(b) (banana)]] /V (pear) /Rect [10 150 100 230]" + w + " >>",
				"16 << /FT /Ch /Ff 131072 /T (size) /Opt [(S) (M) (L)] /V (M) /DV (S) /Rect [10 120 100 140]" + w + " >>",
				"17 << /T (addr) /Kids [18 0 R 19 0 R] >>",
				"18 << /FT /Tx /T (street) /Parent 17 0 R /V (Main St) /Rect [10 90 150 110]" + w + " >>",
				"19 << /FT /Tx /T (city) /Parent 17 0 R /Rect [10 60 150 80]" + w + " >>",
				"20 " + AP, "21 " + AP.replace("0 0 m 20 20 l S", "0 0 m 0 20 l S"));
	}

	/** A form with an XFA part: the template binds the text field "name" to the data node form1/name. */
	static byte[] xfaForm() {
		// The data gives form1/name the value Xavier, which the XFA test expects to win over the
		// field's own V of Alice.
		return xfaForm("<xfa:data><form1><name>Xavier</name></form1></xfa:data>");
	}

	static byte[] xfaForm(String data) {
		String template = "<template><subform name=\"form1\"><field name=\"name\"/></subform></template>";
		// The data is wrapped in xfa:datasets with the XFA data namespace. With an empty argument
		// the datasets element has no data at all.
		data = "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">" + data + "</xfa:datasets>";
		// The XFA array alternates packet names with the streams 30 and 31.
		return pdf("<< /Fields [10 0 R] /XFA [(template) 30 0 R (datasets) 31 0 R]" + DR + " >>", "[10 0 R]",
				"10 << /FT /Tx /T (name) /V (Alice) /Type /Annot /Subtype /Widget /P 3 0 R /Rect [10 270 150 290] /DA (/Helv 12 Tf 0 g) >>",
				"30 " + stream("", template), "31 " + stream("", data));
	}

	/** Writes objects 1-5 (catalog, pages, page, AcroForm, contents) and the given "n body" objects, with xref and trailer. */
	static byte[] pdf(String acroForm, String annots, String... objects) {
		// The Annots text is inserted into the page as given. The contents "0 0 m" only moves to a
		// point, so the page draws nothing of its own.
		List<String> objs = new ArrayList<>(Arrays.asList("1 << /Type /Catalog /Pages 2 0 R /AcroForm 4 0 R >>",
				"2 << /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"3 << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Resources << >> /Contents 5 0 R /Annots " + annots + " >>",
				"4 " + acroForm, "5 " + stream("", "0 0 m")));
		objs.addAll(Arrays.asList(objects));
		// pdfTrailer with no extra entries is used because object 2 here is the page tree, and pdf
		// would name it as /Info.
		return TestPdfs.pdfTrailer("", objs.toArray(new String[0]));
	}

	static FieldDocument open(byte[] pdf) throws Exception {
		// The second argument supplies the password, as the permission test does with lambdas.
		// null supplies none.
		return new FieldDocument(new ByteArrayInputStream(pdf), null);
	}

	/** Opens from a file, which the file exports need to name the PDF. */
	FieldDocument openFile(byte[] pdf) throws Exception {
		File f = dir.resolve("form.pdf").toFile();
		Files.write(f.toPath(), pdf);
		// The file must exist on disk because the exports take the PDF's name from this path.
		return new FieldDocument(f.getPath(), null);
	}

	static byte[] saved(FieldDocument fd) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// writeDocument writes the whole PDF. The round-trip tests open these bytes again.
		fd.writeDocument(out);
		return out.toByteArray();
	}

	static String text(FieldDocument fd, String name) {
		// getField returns null for a name it doesn't know, which makes this throw
		// NullPointerException. A field of another kind throws ClassCastException.
		return ((TextFormField) fd.getField(name)).getFormat();
	}

	@Test
	void listsTheLeafFieldsOfAForm() throws Exception {
		// Only terminal fields are listed, in the order of Fields and then Kids. The container
		// addr is left out, and its kids carry the dotted name.
		Vector fields = open(acroForm()).getFieldList();
		List<String> names = new ArrayList<>();
		for (Object f : fields)
			names.add(((FormField) f).getMappingName());
		assertEquals(Arrays.asList("name", "agree", "color", "fruits", "size", "addr.street", "addr.city"), names);
	}

	@Test
	void getsAFieldByItsFullNameAndReadsItsValue() throws Exception {
		FieldDocument fd = open(acroForm());
		assertEquals("Alice", text(fd, "name"));
		assertEquals("Main St", text(fd, "addr.street"));
		assertNull(text(fd, "addr.city"));
		// agree has V /Off, so the value read back is "Off" rather than null.
		assertEquals("Off", ((RadioFormField) fd.getField("agree")).getOnValue());
		assertEquals("red", ((CaptionedFormField) fd.getField("color")).getDownCaption());
		// A kid's partial name alone finds nothing, because lookup needs the full dotted name.
		assertNull(fd.getField("street"));
		assertNull(fd.getField("nosuch"));
	}

	@Test
	void setsValuesAndNotifiesListeners() throws Exception {
		FieldDocument fd = open(acroForm());
		List<String> events = new ArrayList<>();
		FormField name = fd.getField("name");
		// The listener hangs on name only, so changes to the other fields add no events.
		name.addAction(new FormListener() {
			public void handleChange(FormField field) {
				events.add("change " + field.getMappingName());
			}

			public void handleReset(FormField field) {
				events.add("reset " + field.getMappingName());
			}
		});
		((TextFormField) name).setFormat("Carol");
		((RadioFormField) fd.getField("agree")).setOffValue("Yes");
		((CaptionedFormField) fd.getField("color")).setDownCaption("blue");
		((ChoiceFormField) fd.getField("fruits")).setSelectedIndices(new Vector(Arrays.asList("apple", "b")));
		((ChoiceFormField) fd.getField("size")).setDefaultValue("L");
		assertEquals("Carol", text(fd, "name"));
		assertEquals("Yes", ((RadioFormField) fd.getField("agree")).getOnValue());
		assertEquals("blue", ((CaptionedFormField) fd.getField("color")).getDownCaption());
		assertEquals(Arrays.asList("apple", "b"), ((ChoiceFormField) fd.getField("fruits")).getSelectedIndices());
		// After setDefaultValue("L") on the combo, its selected text reads L, so that call sets
		// the current value here.
		assertEquals("L", ((ChoiceFormField) fd.getField("size")).getSelectedText());
		// One setFormat gives exactly one change event.
		assertEquals(Arrays.asList("change name"), events);

		fd.resetFields();
		// Resetting name to its DV of Bob first fires a change and then the reset, in that order.
		assertEquals(Arrays.asList("change name", "change name", "reset name"), events);
	}

	@Test
	void appearanceTextIsWrittenInWinAnsiCodes() throws Exception {
		FieldDocument fd = open(acroForm());
		((TextFormField) fd.getField("name")).setFormat("Zo\u00e9");
		assertTrue(appearance(fd, "name").contains("(Zo\u00e9) Tj"));
		// the euro sign is 0x80 in WinAnsi
		ChoiceFormField list = (ChoiceFormField) fd.getField("fruits");
		list.setOptions(new Vector(Arrays.asList("\u20ac5", "pear")), null);
		list.setSelectedIndices(new Vector(Arrays.asList("pear")));
		assertTrue(appearance(fd, "fruits").contains("(\u00805) Tj"));
		ChoiceFormField combo = (ChoiceFormField) fd.getField("size");
		combo.setOptions(new Vector(Arrays.asList("\u20ac5")), null);
		combo.setDefaultValue("\u20ac5");
		assertTrue(appearance(fd, "size").contains("(\u00805) Tj"));
	}

	/** The normal appearance stream of a field's first widget, one char a byte. */
	static String appearance(FieldDocument fd, String field) throws Exception {
		// This works only for text and choice fields. For the buttons in acroForm, N is a
		// dictionary of states, and the cast to PdfStream would fail.
		FormWidget w = (FormWidget) ((com.solvalio.pdf.forms2.FormField) fd.getField(field)).getWidgets().get(0);
		PdfStream ap = (PdfStream) PdfObject.dereference(((Dictionary) w.getDictionary().get("AP")).get("N"));
		return new String(ap.decodeData(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void resetRestoresTheDefaults() throws Exception {
		FieldDocument fd = open(acroForm());
		((TextFormField) fd.getField("addr.street")).setFormat("Elm St");
		((ChoiceFormField) fd.getField("size")).setDefaultValue("L");
		((CaptionedFormField) fd.getField("color")).setDownCaption("blue");
		fd.resetFields();
		// name returns to its DV of Bob and color to red. street has no DV, so it is cleared, and
		// size falls back to S.
		assertEquals("Bob", text(fd, "name"));
		assertEquals("red", ((CaptionedFormField) fd.getField("color")).getDownCaption());
		assertNull(text(fd, "addr.street"));
		assertEquals("S", ((ChoiceFormField) fd.getField("size")).getSelectedText());
		// a check box with no default is cleared
		assertNull(((RadioFormField) fd.getField("agree")).getOnValue());
	}

	@Test
	void exportsAndImportsFdf() throws Exception {
		FieldDocument fd = open(acroForm());
		((TextFormField) fd.getField("name")).setFormat("a(b)c\\d");
		((TextFormField) fd.getField("addr.city")).setFormat("Zo\u00e9 \u20ac");
		((RadioFormField) fd.getField("agree")).setOffValue("Yes");
		ByteArrayOutputStream fdf = new ByteArrayOutputStream();
		// writeFields writes FDF. The check below expects parentheses and backslashes escaped
		// inside the string.
		fd.writeFields(fdf, "");
		String s = fdf.toString("ISO-8859-1");
		assertTrue(s.startsWith("%FDF-1.2"), s);
		assertTrue(s.contains("(a\\(b\\)c\\\\d)"), s);

		FieldDocument other = open(acroForm());
		other.readFields(new ByteArrayInputStream(fdf.toByteArray()));
		assertEquals("a(b)c\\d", text(other, "name"));
		// Both é and the euro sign survive the FDF round trip.
		assertEquals("Zo\u00e9 \u20ac", text(other, "addr.city"));
		assertEquals("Yes", ((RadioFormField) other.getField("agree")).getOnValue());
		// the import keeps the options of the choice fields
		assertEquals(Arrays.asList("apple", "pear", "banana"), ((ChoiceFormField) other.getField("fruits")).getOptions());

		// to and from a file in a subfolder
		FieldDocument fromFile = openFile(acroForm());
		((TextFormField) fromFile.getField("name")).setFormat("Dora");
		Files.createDirectories(dir.resolve("sub"));
		String fdfFile = dir.resolve("sub/data.fdf").toString();
		// setFieldValue writes FDF to this path. Its /F entry names the PDF relative to the FDF's
		// own folder, hence ../form.pdf.
		fromFile.setFieldValue(fdfFile);
		assertTrue(new String(Files.readAllBytes(Path.of(fdfFile)), StandardCharsets.ISO_8859_1).contains("/F (../form.pdf)"));
		FieldDocument third = open(acroForm());
		// clearField reads the FDF file back, and Dora reaches the third form.
		third.clearField(fdfFile);
		assertEquals("Dora", text(third, "name"));
	}

	@Test
	void exportsAndImportsXfdf() throws Exception {
		FieldDocument fd = openFile(acroForm());
		((TextFormField) fd.getField("addr.street")).setFormat("Elm <St> & Co\rSuite 2");
		((ChoiceFormField) fd.getField("fruits")).setSelectedIndices(new Vector(Arrays.asList("apple", "b")));
		ByteArrayOutputStream xfdf = new ByteArrayOutputStream();
		// save writes XFDF. The href is plain form.pdf since the PDF came from a file, and < and &
		// are escaped as entities.
		fd.save(xfdf, "");
		String s = xfdf.toString("UTF-8");
		assertTrue(s.contains("<f href=\"form.pdf\""), s);
		assertTrue(s.contains("Elm &lt;St"), s);

		String file = dir.resolve("data.xfdf").toString();
		// setOwnerPassword writes XFDF to the path, and setDefaultValue on the other form reads it
		// in.
		fd.setOwnerPassword(file);
		FieldDocument other = open(acroForm());
		other.setDefaultValue(file);
		// The carriage return and the escaped characters survive the XFDF round trip.
		assertEquals("Elm <St> & Co\rSuite 2", text(other, "addr.street"));
		assertEquals(Arrays.asList("apple", "b"), ((ChoiceFormField) other.getField("fruits")).getSelectedIndices());
		// name was not changed in fd, so the import leaves it as Alice.
		assertEquals("Alice", text(other, "name"));
	}

	@Test
	void exportsAndImportsXdpOfAnXfaForm() throws Exception {
		FieldDocument fd = openFile(xfaForm());
		// the XFA data wins over the field's own value
		assertEquals("Xavier", text(fd, "name"));
		((TextFormField) fd.getField("name")).setFormat("Yolanda");
		ByteArrayOutputStream xdp = new ByteArrayOutputStream();
		// writeFieldData writes XDP, using the given name as the pdf href.
		fd.writeFieldData(xdp, "form.pdf");
		String s = xdp.toString("UTF-8");
		assertTrue(s.contains("<name>Yolanda</name>"), s);
		assertTrue(s.contains("<pdf href=\"form.pdf\""), s);

		FieldDocument other = open(xfaForm());
		// The import takes the edited text, so Zed replaces Xavier in the data.
		other.importFieldData(new ByteArrayInputStream(s.replace("Yolanda", "Zed").getBytes(StandardCharsets.UTF_8)));
		assertEquals("Zed", text(other, "name"));

		Files.createDirectories(dir.resolve("sub"));
		String file = dir.resolve("sub/out.xdp").toString();
		// importFields writes XDP to the path, with the href relative to the subfolder.
		// loadFieldFile reads it back.
		fd.importFields(file);
		assertTrue(new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8).contains("<pdf href=\"../form.pdf\""));
		other.loadFieldFile(file);
		assertEquals("Yolanda", text(other, "name"));

		// without data the fields keep their own values
		assertEquals("Alice", text(open(xfaForm("")), "name"));
		// an AcroForm has no XFA part to export
		assertThrows(com.solvalio.pdf.PDFException.class, () -> open(acroForm()).writeFieldData(new ByteArrayOutputStream(), null));
	}

	@Test
	void opensAnXfaFormWithEmptyData() throws Exception {
		// An empty data element binds nothing, so the field keeps its V of Alice.
		assertEquals("Alice", text(open(xfaForm("<xfa:data></xfa:data>")), "name"));
	}

	@Test
	void flattenDrawsTheFieldsIntoThePage() throws Exception {
		FieldDocument fd = open(acroForm());
		((TextFormField) fd.getField("name")).setFormat("Zorro");
		// After setFlags(true, true), no fields are listed, either now or in the saved file. The
		// extraction below finds their values in the page content instead.
		fd.setFlags(true, true);
		assertNull(fd.getFieldList());
		byte[] out = saved(fd);
		assertNull(open(out).getFieldList());
		String text = new PdfDocument(new ByteArrayInputStream(out), null).getText();
		assertTrue(text.contains("Zorro"), text);
		// a field read without an appearance stream gets one that shows its value
		assertTrue(text.contains("Main St"), text);
	}

	@Test
	void savesAndReopensWithTheValuesKept() throws Exception {
		FieldDocument fd = open(acroForm());
		((TextFormField) fd.getField("addr.city")).setFormat("Springfield");
		// text outside the standard fonts' codes is kept, though the appearance can't show it
		((TextFormField) fd.getField("addr.street")).setFormat("\u041c\u0438\u0440");
		((RadioFormField) fd.getField("agree")).setOffValue("Yes");
		((CaptionedFormField) fd.getField("color")).setDownCaption("blue");
		((ChoiceFormField) fd.getField("fruits")).setSelectedIndices(new Vector(Arrays.asList("apple")));
		((CaptionedFormField) fd.getField("color")).setCaption("blue");
		// The saved bytes are reopened through open, which checks that every change below was
		// written into the PDF.
		FieldDocument reopened = open(saved(fd));
		assertEquals("Alice", text(reopened, "name"));
		assertEquals("Springfield", text(reopened, "addr.city"));
		// The Cyrillic text survives as the field value even though WinAnsi has no codes for it.
		assertEquals("\u041c\u0438\u0440", text(reopened, "addr.street"));
		assertEquals("Yes", ((RadioFormField) reopened.getField("agree")).getOnValue());
		assertEquals("blue", ((CaptionedFormField) reopened.getField("color")).getDownCaption());
		assertEquals("blue", ((CaptionedFormField) reopened.getField("color")).getCaption());
		assertEquals(Arrays.asList("apple"), ((ChoiceFormField) reopened.getField("fruits")).getSelectedIndices());

		// XFA data is written back into the saved file
		FieldDocument xfa = open(xfaForm());
		((TextFormField) xfa.getField("name")).setFormat("Yolanda");
		String file = dir.resolve("saved.pdf").toString();
		// setOpenPassword saves the PDF to the path. Reopening from that file shows Yolanda, so
		// the XFA datasets were rewritten as well.
		xfa.setOpenPassword(file);
		assertEquals("Yolanda", text(new FieldDocument(file, null), "name"));
	}

	@Test
	void fieldNamesFollowTheKids() throws Exception {
		// Both widgets share one Rect and one page.
		String w = " /Type /Annot /Subtype /Widget /P 3 0 R /Rect [10 10 90 30]";
		// The tree is phone with the kid home, and a, then b, then c three levels deep. Only 11
		// and 13 are widgets.
		FieldDocument fd = open(pdf("<< /Fields [10 0 R 12 0 R] >>", "[11 0 R 13 0 R]",
				"10 << /FT /Tx /T (phone) /Kids [11 0 R] >>", "11 << /T (home) /Parent 10 0 R /V (555)" + w + " >>",
				"12 << /T (a) /Kids [14 0 R] >>", "14 << /T (b) /Parent 12 0 R /Kids [13 0 R] >>",
				"13 << /FT /Ch /T (c) /Parent 14 0 R /Opt [(x)] /V (x)" + w + " >>"));
		// a kid without a type takes its parent's
		assertEquals("555", text(fd, "phone.home"));
		// getValue returns the kid's partial name, home, rather than its V.
		assertEquals("home", fd.getField("phone.home").getValue());
		assertEquals("a.b.c", fd.getField("a.b.c").getMappingName());
		// a.b has no FT, so it reads as a Container.
		assertEquals("Container", fd.getField("a.b").getType());
		Vector leaves = fd.getFieldList();
		// The two leaves are phone.home and a.b.c, in Fields order.
		assertEquals(2, leaves.size());
		assertEquals("a.b.c", ((FormField) leaves.get(1)).getMappingName());
	}

	@Test
	void checkBoxStates() throws Exception {
		String w = " /Type /Annot /Subtype /Widget /P 3 0 R /Rect [10 10 30 30] /AP << /N << /Yes 20 0 R /Off 21 0 R >> >>";
		FieldDocument fd = open(pdf("<< /Fields [10 0 R 11 0 R] >>", "[10 0 R 11 0 R]",
				"10 << /FT /Btn /T (a) /DV /Yes" + w + " >>", "11 << /FT /Btn /T (b)" + w + " >>",
				"20 " + AP, "21 " + AP));
		RadioFormField a = (RadioFormField) fd.getField("a");
		RadioFormField b = (RadioFormField) fd.getField("b");
		// without V the default is the state, and without either the box is off
		assertEquals("Yes", a.getOnValue());
		// b has neither V nor DV, so it reads Off. a has only DV /Yes, which it takes as its
		// state.
		assertEquals("Off", b.getOnValue());
		// Once b is set to null, it is left out of the FDF entirely, as the check that "(b)" is
		// absent shows.
		b.setOffValue(null);
		ByteArrayOutputStream fdf = new ByteArrayOutputStream();
		fd.writeFields(fdf, "");
		String s = fdf.toString("ISO-8859-1");
		assertTrue(s.contains("/V /Yes"), s);
		assertFalse(s.contains("(b)"), s);
		a.setOffValue("Off");
		// Setting a back to Off survives a save and reopen.
		assertEquals("Off", ((RadioFormField) open(saved(fd)).getField("a")).getOnValue());
	}

	@Test
	void choiceOptionsAndSelection() throws Exception {
		FieldDocument fd = open(acroForm());
		ChoiceFormField list = (ChoiceFormField) fd.getField("fruits");
		// an [export label] pair stands for one option
		assertEquals(Arrays.asList("apple", "pear", "b"), list.getExportOptions());
		assertEquals("banana", list.getOptionLabel("b"));
		assertEquals("b", list.getOptionValue("banana"));
		assertEquals(Arrays.asList("pear"), list.getSelectedIndices());
		ChoiceFormField combo = (ChoiceFormField) fd.getField("size");
		assertEquals("M", combo.getSelectedText());
		// Setting null clears the combo's selection, so the selected text reads null.
		combo.setDefaultValue(null);
		assertNull(combo.getSelectedText());
		list.setSelectedIndices(new Vector(Arrays.asList("b", "pear")));
		FieldDocument reopened = open(saved(fd));
		assertEquals(Arrays.asList("b", "pear"), ((ChoiceFormField) reopened.getField("fruits")).getSelectedIndices());
		// a cleared combo falls back to its default when reopened
		assertEquals("S", ((ChoiceFormField) reopened.getField("size")).getSelectedText());
	}

	@Test
	void appendedPagesBringTheirFields() throws Exception {
		// An empty document with the form's pages appended must carry all seven terminal fields
		// into what it writes.
		PdfDocument doc = new PdfDocument();
		doc.append(new PdfDocument(new ByteArrayInputStream(acroForm()), null));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);
		FieldDocument fd = open(out.toByteArray());
		assertEquals(7, fd.getFieldList().size());
		assertEquals("Main St", text(fd, "addr.street"));
	}

	@Test
	void fillingNeedsThePermissionOrTheOwnerPassword() throws Exception {
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(acroForm()), null);
		// The permissions are ALL with bits 1 << 5 and 1 << 8 cleared (32 and 256). "user" opens
		// with those limits and "secret" is the owner password.
		doc.encrypt("user", "secret", new PDFPermissions(PDFPermissions.ALL & ~(1 << 5) & ~(1 << 8), false), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);
		FieldDocument user = new FieldDocument(new ByteArrayInputStream(out.toByteArray()), () -> "user".getBytes());
		TextFormField name = (TextFormField) user.getField("name");
		// With only the user password, setting a value throws and the old value stays.
		assertThrows(PDFPermissionException.class, () -> name.setFormat("Eve"));
		assertEquals("Alice", name.getFormat());
		// With the owner password, the cleared bits don't stop the change.
		FieldDocument owner = new FieldDocument(new ByteArrayInputStream(out.toByteArray()), () -> "secret".getBytes());
		((TextFormField) owner.getField("name")).setFormat("Eve");
		assertEquals("Eve", text(owner, "name"));
	}
}
