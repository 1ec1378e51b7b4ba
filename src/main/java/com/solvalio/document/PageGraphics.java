/*
 * Implements Graphics2D by keeping the Java2D state (transform, paint, stroke, font, composite) in
 * fields and passing it to the PdfPage on every drawing call, so changing that state writes
 * nothing by itself. Only three things live as graphics state inside the content stream: alpha
 * through an ExtGState, the line style operators, and the clip. Each is tracked in a field so
 * repeats are skipped, and the tracked values roll back whenever a Q restores an earlier state.
 * create pushes a q that the copy's dispose pops, and each clip opens its own q, closed before the
 * next clip or on dispose.
 */
package com.solvalio.document;

import com.solvalio.annotations.ContentBuilder;
import com.solvalio.pdf.PDFException;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Hashtable;
import java.util.Map;

/**
 * A Graphics2D that draws onto a page (or a layer form) of a PdfDocument. Shapes, text and images
 * go through the page's fillShape, strokeShape, drawText and drawImage into the page's content
 * stream; alpha goes in as an ExtGState from getPointReference, gradients through the page's
 * gradient patterns. create() and dispose() wrap the drawing of the copy in q/Q.
 */
public class PageGraphics extends Graphics2D {

	public static final Font SERIF_FONT = new Font("Serif", Font.PLAIN, 12); //$NON-NLS-1$
	public static final Font MONOSPACED_FONT = new Font("Monospaced", Font.PLAIN, 12); //$NON-NLS-1$
	public static final Font SANS_FONT = new Font("SansSerif", Font.PLAIN, 12); //$NON-NLS-1$

	/** Used for font metrics and the device configuration, which a page does not have. */
	private static final Graphics2D SCRATCH = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	private PdfPage page;
	private ContentBuilder content;
	private AffineTransform transform = new AffineTransform();
	private Paint paint = Color.black;
	private Color color = Color.black;
	private Color background = Color.white;
	private Stroke stroke = new BasicStroke();
	private Font font = SANS_FONT;
	private Composite composite = AlphaComposite.SrcOver;
	private RenderingHints hints = new RenderingHints(null);
	/**
	 * Passed with every image; it comes from RenderOptions' no-argument constructor and is never
	 * changed here.
	 */
	private RenderOptions imageOptions = new RenderOptions();

	/** The clip in page space (Java2D orientation), or null */
	private Shape deviceClip;
	/** True when this object opened a q for its clip */
	private boolean clipOpen;
	/** Number of q this object must close on dispose (1 for a copy made by create) */
	private int saveLevels;

	/** The alpha and line state last written to the stream, with their values at the clip's q */
	private double streamAlpha = 1;
	/**
	 * streamAlpha starts at 1, the PDF default, so opaque drawing writes no gs. streamLine starts
	 * null, so the first native stroke always writes its line operators.
	 */
	private String streamLine;
	private double clipAlpha;
	private String clipLine;

	public PageGraphics(PdfPage page, ContentBuilder content) {
		this.page = page;
		this.content = content;
	}

	/**
	 * The copy shares the page and the content stream. It inherits the tracked alpha and line
	 * because its q starts from the same stream state, and its own changes are undone by its Q.
	 */
	public Graphics create() {
		PageGraphics g = new PageGraphics(page, content);
		g.transform = new AffineTransform(transform);
		g.paint = paint;
		g.color = color;
		g.background = background;
		g.stroke = stroke;
		g.font = font;
		g.composite = composite;
		g.hints = (RenderingHints) hints.clone();
		// The clip is copied but not reopened, because the parent's clip q, if any, still encloses
		// the copy's q.
		g.deviceClip = deviceClip;
		g.streamAlpha = streamAlpha;
		g.streamLine = streamLine;
		content.append("q\n"); //$NON-NLS-1$
		// Drawing through the parent before the copy is disposed lands inside the copy's q;
		// disposing copies in the reverse order of their creation keeps every q matched.
		g.saveLevels = 1;
		return g;
	}

	public void dispose() {
		// The clip's q was opened after the q from create, so it closes first. saveLevels is 0 for
		// an object not made by create, and both counters are reset, so a second dispose writes
		// nothing.
		if (clipOpen)
			content.append("Q\n"); //$NON-NLS-1$
		clipOpen = false;
		for (; saveLevels > 0; saveLevels--)
			content.append("Q\n"); //$NON-NLS-1$
	}

	// ---- drawing

	public void fill(Shape s) {
		applyAlpha();
		page.fillShape(s, paint, 0, 0, transform);
	}

	public void draw(Shape s) {
		// Native stroking needs a BasicStroke and a transform that keeps circles round. Anything
		// else is stroked into an outline in user space and filled, which keeps the width right
		// under non-uniform scaling.
		if (stroke instanceof BasicStroke && isUniform(transform)) {
			applyAlpha();
			applyLine((BasicStroke) stroke);
			page.strokeShape(s, paint, 0, 0, transform);
		} else {
			fill(stroke.createStrokedShape(s));
		}
	}

	public void drawString(String str, float x, float y) {
		applyAlpha();
		try {
			page.drawText(str, font, paint, x, y, transform);
		} catch (PDFException e) {
			// Graphics methods cannot throw checked exceptions, so a PDFException leaves as a
			// RuntimeException carrying its message.
			throw new RuntimeException(e.getMessage());
		}
	}

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		TextLayout layout = new TextLayout(iterator, getFontRenderContext());
		// Attributed text and glyph vectors are filled as outlines, so they end up as paths rather
		// than text.
		fill(layout.getOutline(AffineTransform.getTranslateInstance(x, y)));
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	public void drawGlyphVector(GlyphVector g, float x, float y) {
		fill(g.getOutline(x, y));
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		// The image's own transform applies after the current one; a null xform uses the current
		// transform alone.
		AffineTransform at = new AffineTransform(transform);
		if (xform != null)
			at.concatenate(xform);
		drawPageImage(img, 0, 0, null, at);
		return true;
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		drawPageImage(op != null ? op.filter(img, null) : img, x, y, null, transform);
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		BufferedImage bi;
		if (img instanceof BufferedImage)
			bi = (BufferedImage) img;
		else
			bi = new BufferedImage(img.getColorModel(), img.copyData(null), img.getColorModel().isAlphaPremultiplied(), new Hashtable());
		drawImage(bi, xform, null);
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		drawPageImage(img, x, y, null, transform);
		return true;
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		drawPageImage(img, x, y, bgcolor, transform);
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return drawImage(img, x, y, width, height, null, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		return drawImage(img, x, y, x + width, y + height, 0, 0, w, h, bgcolor, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	/**
	 * The source region is cut out of the image with the page's drawScaledImage (after moving
	 * its corner to the origin) and mapped onto the destination rectangle.
	 */
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
		// Negative extents flip the image: dx2 < dx1 gives a negative scale, while Math.abs keeps
		// the size passed below positive.
		int sw = sx2 - sx1;
		int sh = sy2 - sy1;
		if (sw == 0 || sh == 0)
			return true;
		AffineTransform at = new AffineTransform(transform);
		at.translate(dx1, dy1);
		// Destination over source: source 0..100 drawn into destination 10..60 translates by 10
		// and scales by 0.5.
		at.scale((dx2 - dx1) / (double) sw, (dy2 - dy1) / (double) sh);
		Image source = img;
		if (sx1 != 0 || sy1 != 0) {
			// Redrawing at -sx1, -sy1 puts the source corner at the origin, so with sx1 = 20
			// source column 20 becomes column 0; the copy keeps the full image size.
			BufferedImage moved = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = moved.createGraphics();
			g.drawImage(img, -sx1, -sy1, null);
			g.dispose();
			source = moved;
		}
		// Images take only the composite's alpha, not the paint's.
		applyAlpha(false);
		try {
			page.drawScaledImage(source, 0, 0, Math.abs(sw), Math.abs(sh), bgcolor, at, imageOptions);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
		return true;
	}

	private void drawPageImage(Image img, int x, int y, Color bgcolor, AffineTransform at) {
		applyAlpha(false);
		try {
			page.drawImage(img, x, y, bgcolor, at, imageOptions);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	public void clearRect(int x, int y, int width, int height) {
		Paint p = paint;
		paint = background;
		// clearRect fills with the background and then puts the paint back; the composite's alpha
		// still applies.
		fill(new Rectangle(x, y, width, height));
		paint = p;
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		// A single point gives a path with only a moveTo.
		if (nPoints < 1)
			return;
		Path2D.Float path = new Path2D.Float();
		path.moveTo(xPoints[0], yPoints[0]);
		for (int i = 1; i < nPoints; i++)
			path.lineTo(xPoints[i], yPoints[i]);
		draw(path);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(new Polygon(xPoints, yPoints, nPoints));
	}

	/**
	 * A page has no pixels to copy, so this does nothing.
	 */
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		if (onStroke)
			s = stroke.createStrokedShape(s);
		// The shape is compared in device space because rect is given in device coordinates.
		return transform.createTransformedShape(s).intersects(rect);
	}

	// ---- state written into the stream

	private void applyAlpha() {
		applyAlpha(true);
	}

	private void applyAlpha(boolean withPaint) {
		// Alpha is the AlphaComposite's value times the Color paint's alpha. A composite of 0.5
		// and a color alpha of 128 give 0.5 * 128 / 255, about 0.251; any other composite counts
		// as 1.
		double alpha = 1;
		if (composite instanceof AlphaComposite)
			alpha = ((AlphaComposite) composite).getAlpha();
		if (withPaint && paint instanceof Color)
			alpha *= ((Color) paint).getAlpha() / 255.0;
		// Exact equality with the last written alpha skips the gs.
		if (alpha == streamAlpha)
			return;
		try {
			// The name returned by getPointReference serves as the ExtGState resource for gs.
			content.append("/" + page.getPointReference(alpha, alpha) + " gs\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
		streamAlpha = alpha;
	}

	private void applyLine(BasicStroke bs) {
		// Width and dash lengths are scaled by the square root of the determinant's magnitude:
		// under scale(2, 2) the determinant is 4, so a width of 1.5 becomes 3.0. The miter limit
		// is a ratio and stays unscaled.
		double scale = Math.sqrt(Math.abs(transform.getDeterminant()));
		StringBuffer sb = new StringBuffer();
		sb.append(bs.getLineWidth() * scale).append(" w "); //$NON-NLS-1$
		// Caps and joins map to the PDF codes 0, 1 and 2 in the orders butt, round, square and
		// miter, round, bevel.
		sb.append(bs.getEndCap() == BasicStroke.CAP_BUTT ? 0 : bs.getEndCap() == BasicStroke.CAP_ROUND ? 1 : 2).append(" J "); //$NON-NLS-1$
		sb.append(bs.getLineJoin() == BasicStroke.JOIN_MITER ? 0 : bs.getLineJoin() == BasicStroke.JOIN_ROUND ? 1 : 2).append(" j "); //$NON-NLS-1$
		sb.append(bs.getMiterLimit()).append(" M ["); //$NON-NLS-1$
		float[] dash = bs.getDashArray();
		for (int i = 0; dash != null && i < dash.length; i++)
			sb.append(i > 0 ? " " : "").append(dash[i] * scale); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("] ").append(bs.getDashPhase() * scale).append(" d\n"); //$NON-NLS-1$ //$NON-NLS-2$
		String line = sb.toString();
		// The whole operator string is cached, so a change in any part writes all of it again.
		if (!line.equals(streamLine)) {
			content.append(line);
			streamLine = line;
		}
	}

	/** A stroke width can be scaled only when the transform keeps circles circles */
	private static boolean isUniform(AffineTransform at) {
		// Equal scales and opposite shears allow only rotation with uniform scaling: scale(2, 2)
		// followed by a rotation passes, and scale(2, 1) does not.
		return Math.abs(at.getScaleX() - at.getScaleY()) < 1e-9 && Math.abs(at.getShearX() + at.getShearY()) < 1e-9;
	}

	/**
	 * A PDF clip can only shrink, so a new clip closes the q of the earlier one and opens another.
	 */
	private void setDeviceClip(Shape clip) {
		// The Q also restores alpha and line style to their values at the clip's q, so the tracked
		// fields are reset to match.
		if (clipOpen) {
			content.append("Q\n"); //$NON-NLS-1$
			streamAlpha = clipAlpha;
			streamLine = clipLine;
			clipOpen = false;
		}
		deviceClip = clip;
		if (clip != null) {
			// The state at this q is saved so that the next Q can restore the tracked fields.
			clipAlpha = streamAlpha;
			clipLine = streamLine;
			content.append("q\n"); //$NON-NLS-1$
			// W n makes the path the clip without painting it; the page height goes along because
			// the clip is kept in Java2D orientation.
			content.appendPath(clip.getPathIterator(null), 0, 0, "W n", page.getPageBounds().getHeight()); //$NON-NLS-1$
			clipOpen = true;
		}
	}

	public void clip(Shape s) {
		if (s == null) {
			setClip(null);
			return;
		}
		// The intersection is done in device space with Area: a 0..100 square clip narrowed by a
		// 50..150 square leaves 50..100.
		Area area = new Area(transform.createTransformedShape(s));
		if (deviceClip != null)
			area.intersect(new Area(deviceClip));
		setDeviceClip(area);
	}

	public void setClip(Shape clip) {
		// setClip replaces the clip rather than intersecting it, which setDeviceClip allows by
		// closing the earlier clip's q.
		setDeviceClip(clip == null ? null : transform.createTransformedShape(clip));
	}

	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	public Shape getClip() {
		if (deviceClip == null)
			return null;
		try {
			// The device clip is mapped back through the current transform: after setClip(0, 0, 5,
			// 5) and then translate(10, 10), getClip returns the square -10..-5. A transform with
			// no inverse yields null.
			return transform.createInverse().createTransformedShape(deviceClip);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	public Rectangle getClipBounds() {
		Shape c = getClip();
		return c == null ? null : c.getBounds();
	}

	// ---- plain state

	public void translate(int x, int y) {
		// Transform changes only edit the field; nothing is written until the next drawing call
		// passes the transform on.
		transform.translate(x, y);
	}

	public void translate(double tx, double ty) {
		transform.translate(tx, ty);
	}

	public void rotate(double theta) {
		transform.rotate(theta);
	}

	public void rotate(double theta, double x, double y) {
		transform.rotate(theta, x, y);
	}

	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
	}

	public void shear(double shx, double shy) {
		transform.shear(shx, shy);
	}

	public void transform(AffineTransform tx) {
		transform.concatenate(tx);
	}

	public void setTransform(AffineTransform tx) {
		// The argument is copied in, and getTransform copies out, so callers never share the
		// field.
		transform = new AffineTransform(tx);
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		// A null paint is ignored, and a non-Color paint leaves color at the last Color set.
		if (paint == null)
			return;
		this.paint = paint;
		if (paint instanceof Color)
			color = (Color) paint;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		if (c != null)
			setPaint(c);
	}

	public void setPaintMode() {
		// Resets the composite to opaque SrcOver, so only the paint's alpha remains.
		composite = AlphaComposite.SrcOver;
	}

	/**
	 * XOR drawing has no PDF equivalent; it is ignored.
	 */
	public void setXORMode(Color c1) {
	}

	public Composite getComposite() {
		return composite;
	}

	public void setComposite(Composite comp) {
		composite = comp;
	}

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color color) {
		background = color;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setStroke(Stroke s) {
		stroke = s;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		if (font != null)
			this.font = font;
	}

	public FontMetrics getFontMetrics(Font f) {
		return SCRATCH.getFontMetrics(f);
	}

	public FontRenderContext getFontRenderContext() {
		// Identity transform, anti-aliased, fractional metrics.
		return new FontRenderContext(null, true, true);
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return SCRATCH.getDeviceConfiguration();
	}

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		// Hints are only stored and returned; no drawing method here reads them.
		hints.put(hintKey, hintValue);
	}

	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return hints.get(hintKey);
	}

	public void setRenderingHints(Map hints) {
		this.hints = new RenderingHints(null);
		this.hints.putAll(hints);
	}

	public void addRenderingHints(Map hints) {
		this.hints.putAll(hints);
	}

	public RenderingHints getRenderingHints() {
		return (RenderingHints) hints.clone();
	}
}
