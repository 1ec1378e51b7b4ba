package com.solvalio.pdf.annotation;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.action.Action;
import com.solvalio.action.GoToAction;
import com.solvalio.action.HideAction;
import com.solvalio.action.URIAction;
import com.solvalio.annotation.widget.ActionAreaWidget;
import com.solvalio.annotation.widget.CheckBoxView;
import com.solvalio.annotation.widget.ComboBoxWidget;
import com.solvalio.annotation.widget.ListBoxWidget;
import com.solvalio.annotation.widget.SingleLineTextWidget;
import com.solvalio.pdf.forms2.CheckBoxField;
import com.solvalio.pdf.forms2.ChoiceField;
import com.solvalio.pdf.forms2.TextField;
import com.solvalio.document.PdfDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.document.TestPdfs;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * One hand-made page holding an annotation of every type, read, drawn, written back and read
 * again.
 */
class AnnotationsTest {

	static final String GREEN_BOX = TestPdfs.stream("/Type /XObject /Subtype /Form /BBox [0 0 60 60]", "0 1 0 rg 0 0 60 60 re f");

	static byte[] annotatedPdf() {
		String sound = "\u0000\u0040\u0080\u00c0\u00ff\u0080";
		return TestPdfs.pdf("1 << /Type /Catalog /Pages 3 0 R /AcroForm << /Fields [26 0 R 27 0 R 23 0 R 28 0 R 29 0 R] /DA (/Helv 0 Tf 0 g) "
						+ "/DR << /Font << /Helv << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >> >>",
				"2 << /Title (Annotations) >>",
				"3 << /Type /Pages /Kids [4 0 R 5 0 R] /Count 2 >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 300 300] /Contents 6 0 R /Annots [7 0 R 8 0 R 9 0 R 10 0 R 11 0 R "
						+ "12 0 R 13 0 R 14 0 R 15 0 R 16 0 R 17 0 R 19 0 R 21 0 R 22 0 R 26 0 R 27 0 R 23 0 R 28 0 R 29 0 R] >>",
				"5 << /Type /Page /Parent 3 0 R /MediaBox [0 0 300 300] >>",
				"6 " + TestPdfs.stream("", ""),
				"7 << /Type /Annot /Subtype /Text /Rect [10 250 30 270] /Contents (A note) /Open true /Name /Comment /C [1 1 0] /Popup 8 0 R /NM (n7) >>",
				"8 << /Type /Annot /Subtype /Popup /Rect [40 200 140 260] /Parent 7 0 R /Open true >>",
				"9 << /Type /Annot /Subtype /FreeText /Rect [150 250 250 280] /Contents (Free text) /Q 1 /DA (0 g /Helv 12 Tf) >>",
				"10 << /Type /Annot /Subtype /Line /Rect [150 150 250 200] /L [160 160 240 190] /LE [/OpenArrow /None] /C [1 0 0] /BS << /W 2 >> >>",
				"11 << /Type /Annot /Subtype /Square /Rect [20 220 80 280] /C [0 0 1] /IC [0 1 0] /AP << /N 24 0 R >> >>",
				"12 << /Type /Annot /Subtype /Circle /Rect [100 100 140 140] /C [0 1 0] /IC [1 0 0] >>",
				"13 << /Type /Annot /Subtype /Polygon /Rect [10 10 90 90] /Vertices [10 10 90 10 50 90] /C [0 0 1] >>",
				"14 << /Type /Annot /Subtype /Ink /Rect [100 10 200 90] /InkList [[100 10 150 90] [150 10 200 90]] /C [1 0 0] >>",
				"15 << /Type /Annot /Subtype /Highlight /Rect [200 100 280 120] /QuadPoints [200 120 280 120 200 100 280 100] /C [1 1 0] >>",
				"16 << /Type /Annot /Subtype /Stamp /Rect [200 10 290 40] /Name /Approved >>",
				"17 << /Type /Annot /Subtype /FileAttachment /Rect [5 5 15 15] /FS << /Type /Filespec /F (a.txt) /EF << /F 18 0 R >> >> >>",
				"18 " + TestPdfs.stream("/Type /EmbeddedFile", "hello"),
				"19 << /Type /Annot /Subtype /Sound /Rect [30 30 40 40] /Sound 20 0 R >>",
				"20 " + TestPdfs.stream("/Type /Sound /R 8000 /C 1 /B 8 /E /Raw", sound),
				"21 << /Type /Annot /Subtype /Link /Rect [100 200 140 220] /A << /S /GoTo /D [5 0 R /Fit] /Next << /S /URI /URI (http://example.com/) >> >> "
						+ "/AA << /E << /S /URI /URI (http://example.com/enter) >> >> >>",
				"22 << /Type /Annot /Subtype /Link /Rect [150 200 190 220] /Dest [4 0 R /Fit] >>",
				"23 << /Type /Annot /Subtype /Widget /FT /Btn /T (cb) /V /Off /AS /Off /Rect [240 120 260 140] /AP << /N << /Yes 25 0 R /Off 24 0 R >> >> >>",
				"24 " + GREEN_BOX,
				"25 " + GREEN_BOX,
				"26 << /Type /Annot /Subtype /Widget /FT /Tx /T (name) /V (Ann) /Rect [220 220 280 280] /AP << /N 25 0 R >> /DA (0 g /Helv 10 Tf) >>",
				"27 << /Type /Annot /Subtype /Widget /FT /Btn /Ff 65536 /T (hide) /Rect [240 150 290 170] /A << /S /Hide /T (name) >> >>",
				"28 << /Type /Annot /Subtype /Widget /FT /Ch /Ff 393216 /T (combo) /Opt [(One) (Two)] /V (Two) /Rect [10 100 90 115] >>",
				"29 << /Type /Annot /Subtype /Widget /FT /Ch /Ff 2097152 /T (list) /Opt [[(a) (Alpha)] [(b) (Beta)]] /V (b) /Rect [10 120 90 150] >>");
	}

	static PdfDocument open(byte[] data) throws Exception {
		return new PdfDocument(new ByteArrayInputStream(data), null);
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Vector annots, Class<T> type, int n) {
		for (Object a : annots)
			if (type.isInstance(a) && n-- == 0)
				return (T) a;
		return null;
	}

	@Test
	void readsEveryAnnotationType() throws Exception {
		PdfDocument doc = open(annotatedPdf());
		Vector annots = doc.getPdfPage(0).getTextRuns();

		TextAnnotation text = find(annots, TextAnnotation.class, 0);
		assertEquals("A note", text.getValueText());
		assertEquals("Comment", text.getIconName());
		assertTrue(text.isOpen());
		assertEquals(Color.yellow, text.getColor());
		assertEquals("n7", text.getUniqueId());
		assertTrue(text.getPopup().isOpen());
		assertNotNull(text.getPopup().getParentMarkup());

		FreeTextAnnotation free = find(annots, FreeTextAnnotation.class, 0);
		assertEquals("Free text", free.getValueText());
		assertEquals(1, free.getAlignment());

		LineAnnotation line = find(annots, LineAnnotation.class, 0);
		assertEquals(160, line.getStartX(), 0.01);
		assertEquals(300 - 160, line.getStartY(), 0.01);
		assertEquals(240, line.getEndX(), 0.01);
		assertEquals("OpenArrow", line.getStartStyleName());
		assertEquals(Color.red, line.getColor());

		SquareAnnotation square = find(annots, SquareAnnotation.class, 0);
		assertEquals(Color.green, square.getFillColor());
		assertEquals(new java.awt.geom.Rectangle2D.Double(20, 20, 60, 60), square.getBounds());
		CircleAnnotation circle = find(annots, CircleAnnotation.class, 0);
		assertEquals(Color.red, circle.getFillColor());

		PolygonAnnotation polygon = find(annots, PolygonAnnotation.class, 0);
		assertEquals(3, polygon.getPoints().size());
		assertEquals(new Point2D.Double(50, 210), polygon.getPoints().get(2));
		InkAnnotation ink = find(annots, InkAnnotation.class, 0);
		assertEquals(2, ink.getPaths().size());

		TextMarkupAnnotation highlight = find(annots, TextMarkupAnnotation.class, 0);
		assertEquals("Highlight", highlight.getSubtype());
		assertEquals(1, highlight.getQuadPoints().size());

		assertEquals("Approved", find(annots, StampAnnotation.class, 0).getStampName());
		assertNotNull(find(annots, FileAttachmentAnnotation.class, 0));

		SoundAnnotation sound = find(annots, SoundAnnotation.class, 0);
		assertEquals(8000f, sound.getAudioFormat().getSampleRate());
		assertEquals(6, sound.getSoundData().length);

		// A GoTo to the second page (1-based) chained to a URI; the enter action stays apart.
		LinkAnnotation link = find(annots, LinkAnnotation.class, 0);
		assertEquals(2, link.getValues().size());
		assertEquals(2, ((GoToAction) link.getValues().get(0)).getPageIndex());
		assertEquals("http://example.com/", ((URIAction) link.getValues().get(1)).getUri());
		assertEquals("http://example.com/enter", ((URIAction) link.getAppearance().getEnter().get(0)).getUri());
		assertEquals(1, ((GoToAction) find(annots, LinkAnnotation.class, 1).getValues().get(0)).getPageIndex());

		TextFieldWidget widget = find(annots, TextFieldWidget.class, 0);
		assertEquals("name", widget.getField().getValue());
		assertNotNull(widget.getDrawingModel());
		// The hide action of the button knows its target field.
		FormWidget button = find(annots, BorderedAnnotation.class, 0);
		HideAction hide = (HideAction) button.getValues().get(0);
		assertSame(widget.getField(), hide.getAnnotation());
	}

	@Test
	void inkPointsTakeTheCropBoxOriginLikeLines() throws Exception {
		Vector annots = open(TestPdfs.pdf("1 << /Type /Catalog /Pages 3 0 R >>", "2 << >>", "3 << /Type /Pages /Kids [4 0 R] /Count 1 >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 300 300] /CropBox [10 20 210 220] /Annots [5 0 R 6 0 R] >>",
				"5 << /Type /Annot /Subtype /Ink /Rect [50 50 60 60] /InkList [[50 50 60 60]] >>",
				"6 << /Type /Annot /Subtype /Line /Rect [50 50 60 60] /L [50 50 60 60] >>")).getPdfPage(0).getTextRuns();
		LineAnnotation line = find(annots, LineAnnotation.class, 0);
		Vector path = (Vector) find(annots, InkAnnotation.class, 0).getPaths().get(0);
		assertEquals(new Point2D.Double(line.getStartX(), line.getStartY()), path.get(0));
	}

	@Test
	void writesAnnotationsBackUnchanged() throws Exception {
		PdfDocument doc = open(annotatedPdf());
		Vector before = doc.getPdfPage(0).getTextRuns();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);
		Vector after = open(out.toByteArray()).getPdfPage(0).getTextRuns();

		assertEquals(before.size(), after.size());
		for (int i = 0; i < before.size(); i++)
			assertEquals(describe((Annotation) before.get(i)), describe((Annotation) after.get(i)));
		// The saved GoTo still points at the second page.
		LinkAnnotation link = find(after, LinkAnnotation.class, 0);
		assertEquals(2, ((GoToAction) link.getValues().get(0)).getPageIndex());
		assertEquals(1, link.getAppearance().getEnter().size());
	}

	static String describe(Annotation a) {
		StringBuilder b = new StringBuilder(a.getClass().getSimpleName()).append(' ').append(a.getBounds())
				.append(' ').append(a.getColor()).append(' ').append(a.getFlags()).append(' ').append(a.getUniqueId());
		if (a instanceof TextAnnotation)
			b.append(((TextAnnotation) a).getValueText()).append(((TextAnnotation) a).getIconName()).append(((TextAnnotation) a).isOpen());
		if (a instanceof FreeTextAnnotation)
			b.append(((FreeTextAnnotation) a).getValueText()).append(((FreeTextAnnotation) a).getAlignment());
		if (a instanceof LineAnnotation)
			b.append(((LineAnnotation) a).getStartX()).append(((LineAnnotation) a).getEndY()).append(((LineAnnotation) a).getStartStyleName());
		if (a instanceof LineEndingAnnotation)
			b.append(((LineEndingAnnotation) a).getFillColor()).append(((LineEndingAnnotation) a).getStroke().getLineWidth());
		if (a instanceof PolygonAnnotation)
			b.append(((PolygonAnnotation) a).getPoints());
		if (a instanceof InkAnnotation)
			b.append(((InkAnnotation) a).getPaths());
		if (a instanceof TextMarkupAnnotation)
			b.append(((TextMarkupAnnotation) a).getSubtype()).append(((Point2D[]) ((TextMarkupAnnotation) a).getQuadPoints().get(0))[3]);
		if (a instanceof StampAnnotation)
			b.append(((StampAnnotation) a).getStampName());
		if (a instanceof SoundAnnotation)
			b.append(((SoundAnnotation) a).getAudioFormat()).append(new String(((SoundAnnotation) a).getSoundData(), java.nio.charset.StandardCharsets.ISO_8859_1));
		if (a.getValues() != null)
			for (Object o : a.getValues())
				b.append(o instanceof GoToAction ? ((GoToAction) o).getPageIndex() : o instanceof URIAction ? ((URIAction) o).getUri() : o.getClass());
		return b.toString();
	}

	@Test
	void drawsAppearanceStreamsAtTheirRectangles() throws Exception {
		BufferedImage im = open(annotatedPdf()).getPdfPage(0).renderImage(72);
		// The square's appearance fills its rectangle 20,220-80,280 (image y = 300 - y).
		assertEquals(0x00ff00, TestPdfs.rgb(im, 50, 50));
		assertEquals(0xffffff, TestPdfs.rgb(im, 90, 50));
		// The text field widget's appearance at 220,220-280,280.
		assertEquals(0x00ff00, TestPdfs.rgb(im, 250, 50));
		assertEquals(0xffffff, TestPdfs.rgb(im, 250, 90));
	}

	@Test
	void savesAnImageStampAsItsAppearance() throws Exception {
		PdfDocument doc = open(annotatedPdf());
		BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = red.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 10, 10);
		StampAnnotation stamp = new StampAnnotation(red);
		stamp.setBounds(new java.awt.geom.Rectangle2D.Double(200, 10, 40, 40));
		doc.getPdfPage(1).addAnnotation(stamp);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);

		PdfPage page = open(out.toByteArray()).getPdfPage(1);
		assertNotNull(((StampAnnotation) page.getTextRuns().get(0)).getDrawingModel());
		BufferedImage im = page.renderImage(72);
		assertEquals(0xff0000, TestPdfs.rgb(im, 220, 30));
		assertEquals(0xffffff, TestPdfs.rgb(im, 270, 80));
	}

	@Test
	void pageViewShowsEveryAnnotationAndALinkPerformsItsActions() throws Exception {
		PdfPage page = open(annotatedPdf()).getPdfPage(0);
		Vector<Action> visited = new Vector<Action>();
		com.solvalio.render.PageView pageView = new com.solvalio.render.PageView(visited::add, page, null);
		// Every annotation but the file attachment gets a view, and each view paints.
		assertEquals(page.getTextRuns().size() - 1, pageView.getComponentCount());
		BufferedImage im = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (java.awt.Component c : pageView.getComponents())
			c.paint(im.createGraphics());

		LinkAnnotation link = find(page.getTextRuns(), LinkAnnotation.class, 0);
		ActionAreaWidget view = (ActionAreaWidget) link.getView();
		view.mouseClicked(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertEquals(link.getValues(), visited);

		// placed anew on the unscaled page, the link takes the new rectangle
		view.setBoundsFromTransform(pageView, new java.awt.Rectangle(50, 60, 40, 20));
		assertEquals(70, link.getBounds().getCenterX(), 0.01);
		assertEquals(70, link.getBounds().getCenterY(), 0.01);
	}

	@Test
	void formViewsEditTheirFields() throws Exception {
		Vector annots = open(annotatedPdf()).getPdfPage(0).getTextRuns();
		TextFieldWidget text = find(annots, TextFieldWidget.class, 0);
		SingleLineTextWidget textView = (SingleLineTextWidget) text.createView(a -> {});
		textView.activate(true);
		JTextField editor = (JTextField) textView.getComponent2();
		assertEquals("Ann", editor.getText());
		editor.setText("Bob");
		textView.deactivate();
		assertNull(textView.getComponent2());
		assertEquals("Bob", ((TextField) text.getField()).getFormat());

		CheckBoxWidget check = find(annots, CheckBoxWidget.class, 0);
		CheckBoxView checkView = (CheckBoxView) check.createView(a -> {});
		check.setView(checkView);
		checkView.onClick();
		assertEquals("Yes", ((CheckBoxField) check.getField()).getOnValue());
		assertEquals("Yes", check.getAppearanceState());
		checkView.onClick();
		assertEquals("Off", check.getAppearanceState());

		ComboBoxAnnotation combo = find(annots, ComboBoxAnnotation.class, 0);
		ComboBoxWidget comboView = (ComboBoxWidget) combo.createView(a -> {});
		comboView.activate(true);
		JComboBox box = (JComboBox) comboView.getComponent2();
		assertEquals("Two", box.getSelectedItem());
		// an editable combo box takes a typed value
		box.setSelectedItem("Three");
		comboView.deactivate();
		ChoiceField comboField = (ChoiceField) combo.getField();
		assertEquals("Three", comboField.getSelectedText());
		assertFalse(comboField.isMultiSelect());
		assertFalse(comboField.isCommitOnChange());

		ListBoxAnnotation list = find(annots, ListBoxAnnotation.class, 0);
		ListBoxWidget listView = (ListBoxWidget) list.createView(a -> {});
		listView.activate(true);
		JList rows = (JList) ((JScrollPane) listView.getComponent2()).getViewport().getView();
		assertEquals(1, rows.getSelectedIndex());
		rows.setSelectedIndices(new int[] { 0, 1 });
		listView.deactivate();
		ChoiceField listField = (ChoiceField) list.getField();
		assertEquals(java.util.List.of("a", "b"), listField.getSelectedIndices());
		assertFalse(listField.isEditable());
		assertFalse(listField.isSorted());
	}

	@Test
	void radioKeysChangeOnlyAnEditableWidget() throws Exception {
		Vector annots = open(TestPdfs.pdf("1 << /Type /Catalog /Pages 3 0 R /AcroForm << /Fields [5 0 R] >> >>", "2 << >>",
				"3 << /Type /Pages /Kids [4 0 R] /Count 1 >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 300 300] /Annots [6 0 R 7 0 R] >>",
				"5 << /FT /Btn /Ff 32768 /T (radio) /V /Off /Kids [6 0 R 7 0 R] >>",
				"6 << /Type /Annot /Subtype /Widget /Parent 5 0 R /Rect [10 10 30 30] /AP << /N << /A 8 0 R /Off 8 0 R >> >> >>",
				"7 << /Type /Annot /Subtype /Widget /Parent 5 0 R /F 64 /Rect [40 10 60 30] /AP << /N << /B 8 0 R /Off 8 0 R >> >> >>",
				"8 " + GREEN_BOX)).getPdfPage(0).getTextRuns();
		CheckBoxAnnotation a = find(annots, CheckBoxAnnotation.class, 0);
		CheckBoxAnnotation readOnly = find(annots, CheckBoxAnnotation.class, 1);
		KeyListener aKeys = (KeyListener) a.createView(x -> {});
		aKeys.keyPressed(new KeyEvent(new JLabel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
		assertEquals("A", a.getValue());
		((KeyListener) readOnly.createView(x -> {})).keyPressed(new KeyEvent(new JLabel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
		assertNotEquals("B", readOnly.getValue());
	}

	@Test
	void removesAnnotationsWithPopups() throws Exception {
		PdfDocument doc = open(annotatedPdf());
		PdfPage page = doc.getPdfPage(0);
		TextAnnotation added = new TextAnnotation("Added", false, "Note");
		added.setPopup(new PopupAnnotation(true));
		page.addAnnotation(added);
		int count = page.getTextRuns().size();

		page.removeAnnotation(find(page.getTextRuns(), TextAnnotation.class, 0));
		page.removeAnnotation(added);
		assertEquals(count - 2, page.getTextRuns().size());
		assertThrows(com.solvalio.pdf.PDFException.class, () -> page.removeAnnotation(added));
	}
}
