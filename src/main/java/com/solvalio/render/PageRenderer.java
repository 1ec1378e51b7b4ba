/*
 * Draws the graphics commands a subclass supplies through getElements onto a Graphics2D, for
 * printing, on-screen painting and offscreen images. printPage, paintPage, renderRegion and
 * renderImage each set up their own transform and clip, then call paintElements, which applies the
 * rendering hints and replays the commands through one RenderContext. The selection from
 * getTextSelection is kept and drawn by paintPage in XOR mode until it is replaced, cleared or
 * taken by getAllText.
 */
package com.solvalio.render;

import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.drawing.ScalableComponent;
import com.solvalio.pdf.parser.MergedTextSelection;
import com.solvalio.pdf.parser.PageBox;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.parser.TextRun;
import com.solvalio.pdf.viewer.PageView;
import com.solvalio.action.ActionVisitor;
import com.solvalio.render.ops.GraphicsCommand;
import com.solvalio.render.ops.RenderContext;
import com.solvalio.render.ops.TextSource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.TreeSet;
import java.util.Vector;

public abstract class PageRenderer implements PageView {
	protected static final Font largeFont = new Font("SansSerif", Font.PLAIN, 24); //$NON-NLS-1$
	protected static final Font smallFont = new Font("SansSerif", Font.PLAIN, 12); //$NON-NLS-1$
	private TextSelection textSelection;
	private boolean inverted = false;
	/** Antialiasing as the viewer sets it; null leaves the PDFRenderHints as they are. */
	private Boolean antialiased;

	protected abstract Vector getElements() throws PDFException;

	public void printPage(Graphics2D g2, PageFormat pageFormat, PrintSettings printerSettings) {
		// The size of the page of paper.
		double pageHeight = pageFormat.getHeight();
		double pageWidth = pageFormat.getWidth();

		// The size of the area on the page that can be printed to.
		double printWidth = pageFormat.getImageableWidth();
		double printHeight = pageFormat.getImageableHeight();
		double printX = pageFormat.getImageableX();
		double printY = pageFormat.getImageableY();

		// The size of the content being printed.
		Point2D cropSize = new Point2D.Double(getCropBox().getWidth(), getCropBox().getHeight());
		// Rotating the crop size gives the content's extent on paper: 612 by 792 turned 90 degrees
		// gives about -792 by 612, hence the absolute values.
		Point2D tx = AffineTransform.getRotateInstance(Math.toRadians(getRotation())).transform(cropSize, null);
		// Get the positive width and height since this is a rectangle
		double contentHeight = Math.abs(tx.getY());
		double contentWidth = Math.abs(tx.getX());

		if (printerSettings.m_AutoRotate) {
			boolean transposed = false;
			// Transposes when the printable area and the content differ in orientation, for
			// example landscape content on a portrait printable area.
			if (pageFormat.getImageableHeight() > pageFormat.getImageableWidth()) {
				if (contentWidth > contentHeight) {
					transposed = true;
				}
			} else {
				if (contentHeight > contentWidth) {
					transposed = true;
				}
			}

			if (transposed) {
				// A quarter turn followed by a shift of the paper width maps user (x, y) to device
				// (W - y, x), keeping the page on the paper, so every size below swaps width and
				// height.
				g2.rotate(Math.PI / 2);
				g2.translate(0, -pageFormat.getWidth());
				pageHeight = pageFormat.getWidth();
				pageWidth = pageFormat.getHeight();
				printWidth = pageFormat.getImageableHeight();
				printHeight = pageFormat.getImageableWidth();
				printX = pageFormat.getImageableY();
				printY = pageFormat.getImageableX();
			}
		}

		double scale = 1;
		// Scales down only when the content overflows, by the tighter ratio: 540 by 720 printable
		// against 612 by 792 content gives min(720/792, 540/612), about 0.88.
		if (printerSettings.m_ShrinkToMargins) {
			if (printHeight < contentHeight || printWidth < contentWidth) {
				scale = Math.min(printHeight / contentHeight, printWidth / contentWidth);
				contentHeight *= scale;
				contentWidth *= scale;
				pageHeight = printHeight;
				pageWidth = printWidth;
			}
			g2.translate(printX, printY);
		}

		if (printerSettings.m_ExpandToMargins) {
			if (printHeight > contentHeight && printWidth > contentWidth) {
				scale = Math.min(printHeight / contentHeight, printWidth / contentWidth);
				contentHeight *= scale;
				contentWidth *= scale;
				pageHeight = printHeight;
				pageWidth = printWidth;
			}
			g2.translate(printX, printY);
		}

		// Centres the scaled content against pageWidth and pageHeight, which are the printable
		// size when a scale was applied.
		if (printerSettings.m_CenterInPage) {
			if (pageHeight > contentHeight) {
				g2.translate(0, (pageHeight - contentHeight) / 2);
			}

			if (pageWidth > contentWidth) {
				g2.translate((pageWidth - contentWidth) / 2, 0);
			}
		}

		g2.rotate(Math.toRadians(getRotation()));
		g2.scale(scale, scale);

		// translate back to the top left. This is not the crop box offset.
		Point2D translation = AffineTransform
				.getRotateInstance(-Math.toRadians(getRotation())).transform(cropSize, null);
		// Rotating the crop size backwards shows which axes the rotation made negative, and
		// shifting by the crop size on those axes brings the content back into positive
		// coordinates.
		if (translation.getX() < 0) {
			g2.translate(-cropSize.getX(), 0);
		}
		if (translation.getY() < 0) {
			g2.translate(0, -cropSize.getY());
		}

		// Draw only the cropped rectangle. Needs to be done after rotating and translating
		Rectangle2D cropBox = getCropBox();
		g2.clip(new Rectangle2D.Double(0, 0, cropBox.getWidth(), cropBox.getHeight()));

		// Offset the co-ordinates if required.
		g2.translate(-cropBox.getX(), -cropBox.getY());

		paintElements(g2);
		paintAnnotations(g2, true);
	}

	public void paintPage(Graphics2D g2) {
		// Only paint the cropped portion of the page.
		Rectangle2D bounds = getCropBox();
		// The clip and white fill cover 0,0 to the crop size; the translate that follows moves the
		// crop box corner to 0,0.
		g2.clip(new Rectangle2D.Double(0, 0, bounds.getWidth(), bounds.getHeight()));
		g2.setColor(Color.white);
		g2.fillRect(0, 0, (int) bounds.getWidth(), (int) bounds.getHeight());

		g2.translate(-bounds.getX(), -bounds.getY());
		paintElements(g2);

		// Paint selection
		if (textSelection != null) {
			g2.setXORMode(Color.black);
			g2.setColor(Color.white);
			// The selection shape is relative to the crop box, so the offset is undone first; XOR
			// with black while painting white inverts the pixels under the selection.
			g2.translate(bounds.getX(), bounds.getY());
			g2.fill(textSelection.getSelectionShape());
		}

		// Invert
		if (inverted) {
			g2.setXORMode(Color.white);
			g2.setColor(Color.black);
			g2.fill(bounds);
		}
	}

	private void paintElements(Graphics2D g2) {
		// The global hints come first so that the viewer's antialiasing choice, when set,
		// overrides both shape and text antialiasing.
		g2.setRenderingHints(PDFRenderHints.getRenderingHints());
		if (antialiased != null) {
			boolean on = antialiased.booleanValue();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		}
		g2.setColor(Color.black);

		try {
			Vector renderCommands = getElements();
			if (renderCommands != null) {
				RenderContext rc = new RenderContext(g2);
				for (int i = 0; i < renderCommands.size(); i++) {
					((GraphicsCommand) renderCommands.elementAt(i)).apply(rc);
				}
			}
		} catch (PDFException e) {
			// The exception is printed and swallowed, so every paint method returns normally.
			e.printStackTrace();
		}
	}

	protected void paintAnnotations(Graphics2D g2, boolean forPrinting) {
		try {
			Vector annotations = getTextRuns();
			if (annotations != null) {
				for (int i = 0; i < annotations.size(); i++) {
					Annotation a = (Annotation) annotations.get(i);
					// Each annotation draws with its bounds' corner as origin, and the translate
					// is undone afterwards so the next one starts from the same transform.
					g2.translate(a.getBounds().getX(), a.getBounds().getY());
					if (forPrinting) {
						a.print(g2);
					} else {
						a.paint(g2, false);
					}
					g2.translate(-a.getBounds().getX(), -a.getBounds().getY());
				}
			}
		} catch (PDFException x) {
			// no annotations for this page
		}
	}

	/**
	 * Only TextSource commands contribute, in command order; a null element vector gives an empty
	 * result.
	 */
	public Vector getTextRunsOn(int pageIndex) throws PDFException {
		Vector contents = getElements();
		Vector results = new Vector();
		for (int i = 0; contents != null && i < contents.size(); i++) {
			GraphicsCommand command = (GraphicsCommand) contents.get(i);
			if (command instanceof TextSource) {
				((TextSource) command).collectRuns(pageIndex, results);
			}
		}
		return results;

	}

	/**
	 * r is shifted in place by the crop box corner into page coordinates; the TreeSet then orders
	 * the hit runs and drops any that compare equal.
	 */
	public TextSelection getTextSelection(Rectangle2D r) throws PDFException {
		if (r != null) {
			// Offset the text selection bounds to be based at the crop box.
			Rectangle2D cropBox = getCropBox();
			r.setRect(r.getX() + cropBox.getX(), r.getY() + cropBox.getY(), r.getWidth(), r.getHeight());

			Vector contents = getElements();
			TreeSet textRuns = new TreeSet();
			for (int i = 0; contents != null && i < contents.size(); i++) {
				GraphicsCommand command = (GraphicsCommand) contents.get(i);
				if (command instanceof TextSource) {
					TextRun run = ((TextSource) command).getTextLayout().hitTest(r);
					if (run != null) {
						textRuns.add(run);
					}
				}
			}

			// The crop offset makes the merged shape crop-relative again, as paintPage expects; no
			// hit, or a null r, clears the stored selection.
			if (textRuns.size() > 0) {
				// We offset the area based on the box + the crop box
				textSelection = new MergedTextSelection(textRuns, cropBox.getX(), cropBox.getY());
			} else {
				textSelection = null;
			}
		} else {
			textSelection = null;
		}
		return textSelection;
	}

	/**
	 * Hands over the stored selection and clears it, so a second call returns null.
	 */
	public TextSelection getAllText() throws PDFException {
		TextSelection t = textSelection;
		textSelection = null;
		return t;
	}

	/**
	 * A 100 by 50 region at scale 1.5 gives a 150 by 75 pixel image, with sizes rounded up.
	 */
	public BufferedImage renderRegion(Rectangle2D region, double scale) {
		int width = (int) Math.ceil((region.getWidth() * scale));
		int height = (int) Math.ceil((region.getHeight() * scale));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, width, height);

		// Set up the transform.
		g2.scale(scale, scale);
		g2.translate(-region.getX(), -region.getY());

		// Make sure the co-ordinates are in the bounds of the page.
		Rectangle2D cropBox = getCropBox();
		// The rotation and crop offset follow the region shift, so region is measured in the
		// rotated, crop-relative page.
		PageBox flipper = PdfUtil2.rotateBoundsXY(Math.toRadians(getRotation()), cropBox.getWidth(), cropBox.getHeight());
		g2.transform(flipper.transform);
		g2.translate(-cropBox.getX(), -cropBox.getY());

		// Paint the elements/annotations.
		paintElements(g2);
		paintAnnotations(g2, false);
		g2.dispose();
		
		return image;
	}

	/**
	 * With fit, the smaller ratio keeps the aspect: 612 by 792 into 306 by 300 scales by min(0.5,
	 * 0.379), about 0.379; otherwise each axis scales on its own.
	 */
	public BufferedImage renderImage(int width, int height, boolean fit) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, width, height);

		PageBox pb = PdfUtil2.rotateBoundsXY(Math.toRadians(getRotation()), getPageBounds().getWidth(), getPageBounds().getHeight());
		double w = Math.abs(pb.point.getX());
		double h = Math.abs(pb.point.getY());

		if (fit) {
			double scale = Math.min(width / w, height / h);
			g2.scale(scale, scale);
		} else {
			g2.scale(width / w, height / h);
		}

		g2.transform(pb.transform);

		paintPage(g2);
		paintAnnotations(g2, false);

		g2.dispose();
		return image;
	}

	public ScalableComponent createPageTask(ActionVisitor view, IDocumentListener listener) {
		return new com.solvalio.render.PageView(view, this, listener);
	}

	/**
	 * Once set it never returns to null, so from then on the choice overrides the PDFRenderHints
	 * antialiasing on every paint.
	 */
	public void setAntialiased(boolean antialiased) {
		this.antialiased = Boolean.valueOf(antialiased);
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

}
