/*
 * Tests a Swing PDF viewer end to end: two small PDFs are built once into a shared temp folder,
 * and each test shows or builds a DocumentViewer on the event thread and drives it through toolbar
 * buttons, synthetic mouse events and public setters. Every viewer call goes through onEdt, which
 * runs the job with invokeAndWait and rethrows its failure on the test thread. main.pdf carries
 * links, bookmarks, a form field, a layer and a rotated page, so one file serves most tests. An
 * RC4-encrypted file is made at test time to check the password handler.
 */
package com.solvalio.toolbar;

import static com.solvalio.document.TestPdfs.stream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.document.TestPdfs;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.drawing.ToolPanel;
import com.solvalio.pdf.parser.DocumentListener;
import com.solvalio.pdf.parser.PageList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer panel's jobs, run on a shown frame (needs a display, e.g. xvfb-run). The timeout ends a
 * test that an error dialog blocks.
 */
@Timeout(60)
class DocumentViewerTest {

	/**
	 * Static, so it is created once for the class and shared by writeFiles and by every test that
	 * reads main, other or writes enc.pdf.
	 */
	@TempDir
	static Path dir;
	static Path main;
	static Path other;

	/**
	 * Set by showMain and disposed after each test; stays null in tests that never show a frame,
	 * which close checks for.
	 */
	JFrame frame;
	DocumentViewer viewer;

	/**
	 * Like Runnable but may throw checked exceptions, so lambdas passed to onEdt can call loaders
	 * that throw.
	 */
	interface Job {
		void run() throws Exception;
	}

	/** Builds a PDF whose object n is objs[n-1]; object 1 is the catalog. */
	static byte[] pdf(String trailerExtra, String... objs) {
		// Prefixes each entry with its 1-based number and a space, changing the caller's array in
		// place; for example, the second entry becomes "2 << /Type /Pages ... >>".
		for (int i = 0; i < objs.length; i++)
			objs[i] = (i + 1) + " " + objs[i];
		return TestPdfs.pdfTrailer(trailerExtra, objs);
	}

	/**
	 * Every page is 200 by 300 units, which the pixel checks and linkAt rely on to turn PDF
	 * coordinates into component coordinates at zoom 100.
	 */
	static String page(String extra) {
		return "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] " + extra + " >>";
	}

	@BeforeAll
	static void writeFiles() throws Exception {
		main = dir.resolve("main.pdf");
		other = dir.resolve("other.pdf");
		// Object map: 3, 4 and 5 are pages 1 to 3, with page 2 rotated. Page 1 carries a GoTo link
		// to page 3 (8), a GoToR link to other.pdf (14), the text field "name" (15) and a Hide
		// link (16). Bookmarks 10, 11 and 17 go to page 3, go to page 2, and show the field again.
		// Layer 12 guards the red square in form 13.
		Files.write(main, pdf("",
				"<< /Type /Catalog /Pages 2 0 R /Outlines 9 0 R"
						+ " /AcroForm << /Fields [15 0 R] /DR << /Font << /F1 6 0 R >> >> /DA (/F1 10 Tf 0 g) >>"
						+ " /OCProperties << /OCGs [12 0 R] /D << /Order [12 0 R] /ON [12 0 R] >> >> >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >>",
				page("/Resources << /Font << /F1 6 0 R >> /XObject << /L 13 0 R >> >> /Contents 7 0 R"
						+ " /Annots [8 0 R 14 0 R 15 0 R 16 0 R]"),
				page("/Rotate 90"),
				page(""),
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				stream("", "BT /F1 24 Tf 20 250 Td (Hello) Tj ET /L Do"),
				"<< /Type /Annot /Subtype /Link /Rect [20 20 80 60] /Border [0 0 0] /A << /S /GoTo /D [5 0 R /Fit] >> >>",
				"<< /Type /Outlines /First 10 0 R /Last 17 0 R /Count 3 >>",
				"<< /Title (Third) /Parent 9 0 R /Next 11 0 R /A << /S /GoTo /D [5 0 R /Fit] >> >>",
				"<< /Title (Second) /Parent 9 0 R /Prev 10 0 R /Next 17 0 R /Dest [4 0 R /Fit] >>",
				"<< /Type /OCG /Name (Marks) >>",
				stream("/Type /XObject /Subtype /Form /BBox [0 0 200 300] /OC 12 0 R", "1 0 0 rg 100 100 50 50 re f"),
				"<< /Type /Annot /Subtype /Link /Rect [100 20 180 60] /Border [0 0 0]"
						+ " /A << /S /GoToR /F (other.pdf) /D [1 /Fit] >> >>",
				"<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /V (Bob) /Rect [20 80 80 100] /P 3 0 R"
						+ " /DA (/F1 10 Tf 0 g) >>",
				"<< /Type /Annot /Subtype /Link /Rect [20 120 80 140] /Border [0 0 0] /A << /S /Hide /T (name) >> >>",
				"<< /Title (Show) /Parent 9 0 R /Prev 11 0 R /A << /S /Hide /T (name) /H false >> >>"));
		// A plain two-page target for the GoToR link and for loadFromUrl; /D [1 /Fit] in that link
		// picks its second page.
		Files.write(other, pdf("",
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
				page(""), page("")));
	}

	static void onEdt(Job job) throws Exception {
		// One-slot arrays let the lambda hand its failure out of the event thread. Catching
		// Exception and Error apart rethrows each with its own type, so assertion errors raised
		// inside the job reach JUnit directly.
		Exception[] failure = new Exception[1];
		Error[] error = new Error[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				job.run();
			} catch (Exception e) {
				failure[0] = e;
			} catch (Error e) {
				error[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		if (error[0] != null)
			throw error[0];
	}

	/** Shows a viewer in a frame and loads main.pdf into it. */
	void showMain() throws Exception {
		onEdt(() -> {
			viewer = new DocumentViewer();
			frame = new JFrame();
			frame.getContentPane().add(viewer);
			frame.setSize(800, 600);
			frame.setVisible(true);
			viewer.loadFromPath(main.toString());
			frame.validate();
		});
	}

	@AfterEach
	void close() throws Exception {
		if (frame != null)
			onEdt(() -> frame.dispose());
	}

	/**
	 * Paints the component onto a white image of its own size, so pixel indexes are component
	 * coordinates; a blank area reads back as white.
	 */
	static BufferedImage paint(JComponent c) {
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		c.paint(g);
		g.dispose();
		return img;
	}

	static boolean isRed(int rgb) {
		Color c = new Color(rgb);
		return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
	}

	static MouseEvent mouse(Component c, int id, int x, int y, int clicks) {
		// The DOWN mask marks button 1 as held only while pressing or dragging; BUTTON1_MASK is
		// added to every event.
		int mods = id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
		return new MouseEvent(c, id, System.currentTimeMillis(), mods | InputEvent.BUTTON1_MASK, x, y, clicks, false,
				MouseEvent.BUTTON1);
	}

	/**
	 * Depth-first search through the whole component tree, returning matches in traversal order,
	 * so get(0) is the first match met.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	@Test
	void loadsFromPathUrlAndStream() throws Exception {
		showMain();
		onEdt(() -> {
			// The viewer starts on page 1 after a load.
			assertEquals(3, viewer.getPageCount());
			assertEquals("of 3", viewer.getToolbar().getPageCountLabel().getText());
			assertEquals(1, viewer.getCurrentPage());
			viewer.loadFromUrl(other.toUri().toURL());
			assertEquals(2, viewer.getPageCount());
			try (InputStream in = Files.newInputStream(main)) {
				viewer.loadFromStream(in);
			}
			assertEquals(3, viewer.getPageCount());
			// Bytes that are not a PDF make the load fail with PDFException rather than leave an
			// empty viewer.
			assertThrows(PDFException.class,
					() -> viewer.loadFromStream(new ByteArrayInputStream("no pdf".getBytes())));
			viewer.closeDocument();
			assertEquals(0, viewer.getPageCount());
			// After closeDocument there are no pages, and asking for page 1 gives null instead of
			// throwing.
			assertEquals(null, viewer.getPageComponent(1));
		});
	}

	@Test
	void opensUnderNimbus() throws Exception {
		onEdt(() -> {
			javax.swing.LookAndFeel old = javax.swing.UIManager.getLookAndFeel();
			javax.swing.UIManager.setLookAndFeel(new javax.swing.plaf.nimbus.NimbusLookAndFeel());
			try {
				viewer = new DocumentViewer();
				viewer.loadFromPath(main.toString());
				assertEquals(3, viewer.getPageCount());
			} finally {
				// Restored in finally so later tests on the same JVM do not run under Nimbus even
				// if the load fails.
				javax.swing.UIManager.setLookAndFeel(old);
			}
		});
	}

	@Test
	void navigatesByButtonsPageFieldAndSetCurrentPage() throws Exception {
		showMain();
		onEdt(() -> {
			PageNavigationToolBar tb = viewer.getToolbar();
			// At 200% the pages are tall enough for the scroll bar to move when jumping to page 2.
			viewer.setZoom(200);
			frame.validate();
			tb.getNextPageButton().doClick();
			assertEquals(2, viewer.getCurrentPage());
			// Jumping to a page scrolls so the page's top sits 5 pixels below the top of the view.
			assertEquals(viewer.getPageComponent(2).getY() - 5,
					viewer.getScrollPane().getVerticalScrollBar().getValue());
			tb.getLastPageButton().doClick();
			assertEquals(3, viewer.getCurrentPage());
			tb.getPreviousPageButton().doClick();
			assertEquals(2, viewer.getCurrentPage());
			tb.getFirstPageButton().doClick();
			assertEquals(1, viewer.getCurrentPage());
			tb.getPageNumberField().setText("3");
			tb.getPageNumberField().postActionEvent();
			assertEquals(3, viewer.getCurrentPage());
			viewer.setCurrentPage(2);
			assertEquals(2, viewer.getCurrentPage());
			// An out-of-range page is clamped to the last one, 3, instead of being rejected.
			viewer.setCurrentPage(99);
			assertEquals(3, viewer.getCurrentPage());
		});
	}

	@Test
	void zoomsByComboButtonsAndFit() throws Exception {
		showMain();
		onEdt(() -> {
			PageNavigationToolBar tb = viewer.getToolbar();
			JComponent p1 = viewer.getPageComponent(1);
			int w100 = p1.getWidth();
			tb.getZoomComboBox().setSelectedItem("200");
			assertEquals(200, viewer.getZoom());
			// The width scales with the zoom, allowing 3 pixels of rounding.
			assertEquals(2 * w100, p1.getWidth(), 3);
			tb.getZoomInButton().doClick();
			assertEquals(400, viewer.getZoom());
			tb.getZoomOutButton().doClick();
			// From 400 the test expects two steps down to land on 150.
			tb.getZoomOutButton().doClick();
			assertEquals(150, viewer.getZoom());
			tb.getActualSizeButton().doClick();
			assertEquals(w100, p1.getWidth(), 1);
			frame.validate();
			tb.getFitWidthButton().doClick();
			// Fit width leaves the page 10 pixels narrower than the viewport, within 4 pixels of
			// rounding.
			assertEquals(viewer.getScrollPane().getViewport().getWidth() - 10, p1.getWidth(), 4);
			frame.validate();
			tb.getFitHeightButton().doClick();
			assertEquals(viewer.getScrollPane().getViewport().getHeight() - 10, p1.getHeight(), 4);
			// the fitted page stands whole in the view
			assertEquals(p1.getY() - 5, viewer.getScrollPane().getVerticalScrollBar().getValue());
		});
	}

	@Test
	void rotatesBothWaysKeepingPageRotate() throws Exception {
		showMain();
		onEdt(() -> {
			JComponent p1 = viewer.getPageComponent(1);
			JComponent p2 = viewer.getPageComponent(2); // /Rotate 90
			assertTrue(p1.getHeight() > p1.getWidth());
			// Page 2's /Rotate 90 turns its 200 by 300 box into a landscape shape before any user
			// rotation.
			assertTrue(p2.getWidth() > p2.getHeight());
			viewer.getToolbar().getRotateClockwiseButton().doClick();
			assertEquals(90, viewer.getRotation());
			assertTrue(p1.getWidth() > p1.getHeight());
			// The user rotation adds to each page's own /Rotate, so page 2 turns back to portrait.
			assertTrue(p2.getHeight() > p2.getWidth());
			// fit width uses the width as shown
			viewer.getToolbar().getFitWidthButton().doClick();
			assertEquals(viewer.getScrollPane().getViewport().getWidth() - 10, p1.getWidth(), 4);
			viewer.getToolbar().getActualSizeButton().doClick();
			viewer.getToolbar().getRotateCounterClockwiseButton().doClick();
			// Two counter-clockwise steps, one by button and one by method, take 90 through 0 to
			// 270.
			viewer.rotateCounterClockwise();
			assertEquals(270, viewer.getRotation());
			assertTrue(p1.getWidth() > p1.getHeight());
			assertTrue(p2.getHeight() > p2.getWidth());
		});
	}

	@Test
	void sidebarModesThumbnailsBookmarksAndLayers() throws Exception {
		showMain();
		onEdt(() -> {
			// auto mode: shown, with the bookmarks tab in front
			assertTrue(viewer.isSidebarVisible());
			// One tab each for thumbnails, bookmarks and layers.
			assertEquals(3, viewer.getTabbedPane().getTabCount());
			viewer.setSidebarMode(DocumentViewer.SIDEBAR_HIDDEN);
			assertFalse(viewer.isSidebarVisible());
			viewer.setSidebarMode(DocumentViewer.SIDEBAR_SHOWN);
			assertTrue(viewer.isSidebarVisible());
			frame.validate();

			// a click on the third thumbnail goes to page 3
			PageList list = find(viewer.thumbnails, PageList.class).get(0);
			assertEquals(3, list.getModel().getSize());
			Rectangle cell = list.getCellBounds(2, 2);
			// A press and release inside the cell selects it; the click point is 5 pixels inside
			// the third cell's corner.
			list.dispatchEvent(mouse(list, MouseEvent.MOUSE_PRESSED, cell.x + 5, cell.y + 5, 1));
			list.dispatchEvent(mouse(list, MouseEvent.MOUSE_RELEASED, cell.x + 5, cell.y + 5, 1));
			assertEquals(3, viewer.getCurrentPage());

			// a thumbnail list's context menu tells its controller what to do with the page
			List<String> told = new ArrayList<>();
			// A proxy stands in for the controller and records each called method's name;
			// returning null only suits void methods.
			PageList menuList = new PageList((DocumentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { DocumentListener.class }, (proxy, method, args) -> {
						told.add(method.getName());
						return null;
					}), true);
			menuList.resetModel();
			menuList.getPageModel().addElement(list.getModel().getElementAt(0));
			menuList.setSelectedIndex(0);
			told.clear();
			for (String command : new String[] { "delete", "cut", "paste" })
				menuList.actionPerformed(new ActionEvent(menuList, ActionEvent.ACTION_PERFORMED, command));
			// The order matters: the assertion compares the exact list.
			assertEquals(List.of("pageRemoved", "documentChanged", "pageInserted"), told);

			// bookmarks: /A GoTo and /Dest
			viewer.getBookmarkTree().setSelectionRow(1);
			assertEquals(2, viewer.getCurrentPage());
			viewer.getBookmarkTree().setSelectionRow(0);
			assertEquals(3, viewer.getCurrentPage());

			// the layer's red square disappears from the page when its box is cleared
			JComponent p1 = viewer.getPageComponent(1);
			// The square covers PDF x 100 to 150 and y 100 to 150; flipping y against the page
			// height 300 puts it at image rows 150 to 200, so pixel (126, 176) is inside it.
			assertTrue(isRed(paint(p1).getRGB(126, 176)));
			JCheckBox box = find(viewer.getTabbedPane(), JCheckBox.class).get(0);
			assertEquals("Marks", box.getText());
			box.setSelected(false);
			assertFalse(isRed(paint(p1).getRGB(126, 176)));
		});
	}

	/** The number of different colours in the box around "Hello" on page 1. */
	static int shades(BufferedImage img) {
		java.util.Set<Integer> seen = new java.util.HashSet<>();
		// "Hello" starts at PDF (20, 250) in 24-point type, so its glyphs fall around image rows
		// 26 to 50; this window covers them.
		for (int y = 25; y < 56; y++)
			for (int x = 15; x < 100; x++)
				seen.add(img.getRGB(x, y));
		return seen.size();
	}

	@Test
	void antialiasesWithoutInvertingThePage() throws Exception {
		showMain();
		onEdt(() -> {
			JComponent p1 = viewer.getPageComponent(1);
			viewer.setAntialiased(true);
			BufferedImage on = paint(p1);
			// Checking a blank corner for white shows that neither mode inverts the page colours.
			assertEquals(Color.white, new Color(on.getRGB(5, 5)));
			viewer.setAntialiased(false);
			BufferedImage off = paint(p1);
			assertEquals(Color.white, new Color(off.getRGB(5, 5)));
			// Smoothing adds grey edge pixels, so the on image must show more than twice as many
			// distinct colours as the off one.
			assertTrue(shades(on) > 2 * shades(off), shades(on) + " vs " + shades(off));
		});
	}

	@Test
	void selectsAndCopiesText() throws Exception {
		showMain();
		onEdt(() -> {
			viewer.getSelectionBar().getSelectButton().doClick();
			// The select tool works through the root pane's glass pane, which is shown only while
			// that tool is active.
			ToolPanel tp = (ToolPanel) viewer.getRootPane().getGlassPane();
			assertTrue(tp.isVisible());
			JComponent p1 = viewer.getPageComponent(1);
			int x = p1.getX(), y = p1.getY();
			// Page points are offset by the page component's position, so the drag runs from page
			// (10, 30) to (150, 60) and sweeps over "Hello".
			tp.dispatchEvent(mouse(tp, MouseEvent.MOUSE_PRESSED, x + 10, y + 30, 1));
			tp.dispatchEvent(mouse(tp, MouseEvent.MOUSE_DRAGGED, x + 150, y + 60, 0));
			tp.dispatchEvent(mouse(tp, MouseEvent.MOUSE_RELEASED, x + 150, y + 60, 1));
			tp.getActionMap().get("Copy").actionPerformed(null);
			// Reads the system clipboard, which needs a real display.
			String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			assertTrue(copied.contains("Hello"), copied);
			viewer.getSelectionBar().getHandButton().doClick();
			assertFalse(tp.isVisible());
		});
	}

	@Test
	void pansWithTheHandTool() throws Exception {
		showMain();
		onEdt(() -> {
			viewer.setZoom(400);
			frame.validate();
			Container content = viewer.getRootPane().getContentPane();
			int v0 = viewer.getScrollPane().getVerticalScrollBar().getValue();
			int h0 = viewer.getScrollPane().getHorizontalScrollBar().getValue();
			// At 400% both scroll bars have room to move; the events go to the content pane, where
			// the hand tool listens.
			content.dispatchEvent(mouse(content, MouseEvent.MOUSE_PRESSED, 300, 300, 1));
			content.dispatchEvent(mouse(content, MouseEvent.MOUSE_DRAGGED, 250, 200, 0));
			content.dispatchEvent(mouse(content, MouseEvent.MOUSE_RELEASED, 250, 200, 1));
			// Dragging up by 100 and left by 50 pixels scrolls the view down by 100 and right by
			// 50.
			assertEquals(v0 + 100, viewer.getScrollPane().getVerticalScrollBar().getValue());
			assertEquals(h0 + 50, viewer.getScrollPane().getHorizontalScrollBar().getValue());
		});
	}

	/** The annotation view of page 1 whose bounds contain the given page point (PDF units, scale 1). */
	JComponent linkAt(int px, int py) {
		JComponent p1 = viewer.getPageComponent(1);
		for (Component c : p1.getComponents()) {
			// PDF y grows upward, so it is flipped against the page height: the GoTo link [20 20
			// 80 60] sits at component rows 240 to 280, and point (50, 40) maps to (50, 260),
			// inside it.
			if (c.getBounds().contains(px, 300 - py))
				return (JComponent) c;
		}
		throw new AssertionError("no link at " + px + "," + py);
	}

	@Test
	void followsGoToAndGoToRLinks() throws Exception {
		showMain();
		onEdt(() -> {
			JComponent goTo = linkAt(50, 40);
			goTo.dispatchEvent(mouse(goTo, MouseEvent.MOUSE_CLICKED, 5, 5, 1));
			assertEquals(3, viewer.getCurrentPage());
			JComponent goToR = linkAt(140, 40);
			goToR.dispatchEvent(mouse(goToR, MouseEvent.MOUSE_CLICKED, 5, 5, 1));
			// The GoToR link replaces the document with other.pdf, which has 2 pages, and opens
			// its second page.
			assertEquals(2, viewer.getPageCount());
			assertEquals(2, viewer.getCurrentPage());
		});
	}

	@Test
	void hidesFieldFromLinkAndShowsItFromBookmark() throws Exception {
		showMain();
		onEdt(() -> {
			JComponent field = linkAt(50, 90);
			assertTrue(field.isVisible());
			JComponent hide = linkAt(50, 130);
			hide.dispatchEvent(mouse(hide, MouseEvent.MOUSE_CLICKED, 5, 5, 1));
			// The Hide action finds the field by its /T name "name" and hides its widget.
			assertFalse(field.isVisible());
			// Row 2 is the "Show" bookmark, whose /H false makes the Hide action show the field.
			viewer.getBookmarkTree().setSelectionRow(2);
			assertTrue(field.isVisible());
		});
	}

	// ---- an RC4 40-bit (revision 2) encrypted document, user password "secret" ----

	static final byte[] PAD = {(byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75,
			(byte) 0x8A, (byte) 0x41, (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA,
			(byte) 0x01, (byte) 0x08, (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68,
			(byte) 0x3E, (byte) 0x80, (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53,
			(byte) 0x69, (byte) 0x7A};

	static byte[] rc4(byte[] key, byte[] data) throws Exception {
		// The JDK names RC4 "ARCFOUR"; a fresh cipher per call starts the keystream from the
		// beginning.
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return c.doFinal(data);
	}

	static byte[] padded(String pw) {
		// The password bytes are followed by the first 32 minus length bytes of PAD; for "secret"
		// that is 6 password bytes and 26 from PAD. A password longer than 32 bytes makes the
		// second copy throw.
		byte[] p = new byte[32];
		byte[] b = pw.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(b, 0, p, 0, b.length);
		System.arraycopy(PAD, 0, p, b.length, 32 - b.length);
		return p;
	}

	static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] p : parts)
			md.update(p);
		return md.digest();
	}

	static String hex(byte[] b) {
		// Writes a PDF hex string: two upper-case digits per byte inside angle brackets.
		StringBuilder sb = new StringBuilder("<");
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xff));
		return sb.append(">").toString();
	}

	static byte[] encryptedPdf() throws Exception {
		byte[] id = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
		// /O is the padded user password encrypted under the first 5 bytes of the MD5 of the
		// padded owner password.
		byte[] o = rc4(java.util.Arrays.copyOf(md5(padded("owner")), 5), padded("secret"));
		// -4 is written low byte first as FC FF FF FF into the key hash below and as -4 into /P,
		// so both agree.
		int p = -4;
		// The file key is the first 5 bytes of MD5 over the padded user password, /O, the four /P
		// bytes and the first /ID string, in that order.
		byte[] key = java.util.Arrays.copyOf(md5(padded("secret"), o,
				new byte[] {(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)}, id), 5);
		// /U is PAD encrypted with the file key, which the reader can use to check a supplied
		// password.
		byte[] u = rc4(key, PAD);
		// the content stream is object 4, generation 0
		byte[] objKey = java.util.Arrays.copyOf(md5(key, new byte[] {4, 0, 0, 0, 0}), 10);
		// ISO-8859-1 maps each encrypted byte to one char, so the string carries the bytes
		// unchanged.
		String content = new String(rc4(objKey, "0 0 1 rg 0 0 200 300 re f".getBytes(StandardCharsets.ISO_8859_1)),
				StandardCharsets.ISO_8859_1);
		return pdf("/Encrypt 5 0 R /ID [" + hex(id) + " " + hex(id) + "]",
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				page("/Contents 4 0 R"),
				stream("", content),
				"<< /Filter /Standard /V 1 /R 2 /O " + hex(o) + " /U " + hex(u) + " /P " + p + " >>");
	}

	@Test
	void opensEncryptedDocumentThroughPasswordHandler() throws Exception {
		Path enc = dir.resolve("enc.pdf");
		Files.write(enc, encryptedPdf());
		onEdt(() -> {
			viewer = new DocumentViewer();
			int[] asked = new int[1];
			viewer.setPasswordHandler(() -> {
				asked[0]++;
				return "secret".getBytes(StandardCharsets.ISO_8859_1);
			});
			viewer.loadFromPath(enc.toString());
			// The handler must be asked at least once; the count allows it to be called more than
			// once.
			assertTrue(asked[0] > 0);
			assertEquals(1, viewer.getPageCount());
			JComponent p1 = viewer.getPageComponent(1);
			Color c = new Color(paint(p1).getRGB(100, 150));
			// The decrypted content fills the page blue, so the page centre at (100, 150) must be
			// blue; a wrong key would not give that colour.
			assertTrue(c.getBlue() > 200 && c.getRed() < 60, c.toString());
			// a cancelled prompt fails the load
			viewer.setPasswordHandler(() -> null);
			assertThrows(PDFException.class, () -> viewer.loadFromPath(enc.toString()));
		});
	}
}
