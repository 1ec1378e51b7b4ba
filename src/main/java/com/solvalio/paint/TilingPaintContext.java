/*
 * Renders a TilingPattern into each raster Java2D requests. getRaster maps the raster's device
 * origin back into the user bounds being painted and finds the tile that starts at or before it in
 * each direction. It then replays the pattern's recorded commands once per tile, in the fixed
 * color, into a transparent ARGB image the size of the raster. Only the scale factors of the
 * device transform and the pattern matrix are applied.
 */
package com.solvalio.paint;

import com.solvalio.render.ops.GraphicsCommand;
import com.solvalio.render.ops.RenderContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.PaintContext;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

public class TilingPaintContext implements PaintContext {
	private TilingPattern pattern;
	private Color color;
	private AffineTransform transform;

	private Rectangle2D paintBounds;
	private Rectangle2D deviceBounds;

	public TilingPaintContext(TilingPattern pattern, Color c, AffineTransform transform, Rectangle2D paintBounds,
			Rectangle2D deviceBounds) {
		this.pattern = pattern;
		this.transform = transform;
		this.paintBounds = paintBounds;
		this.deviceBounds = deviceBounds;
		color = c;
	}

	@Override
	public void dispose() {
	}

	@Override
	public ColorModel getColorModel() {
		return ColorModel.getRGBdefault();
	}

	@Override
	public Raster getRaster(int x, int y, int w, int h) {
		// X
		float paintX = (float) (paintBounds.getMinX() + (x - deviceBounds.getMinX()) / transform.getScaleX());
		// Floor finds the tile covering the raster origin, and the position is that tile's start
		// relative to it. For example, bounds x 0, XStep 10 and paintX 23 give tile 2 and xPos -3.
		double stepX = pattern.xStep * pattern.patternMatrix.getScaleX();
		float patternX = (float) Math.floor((paintX - pattern.bounds.x) / stepX);
		double xPos = pattern.bounds.x + stepX * patternX - paintX;

		// Y: a tile is drawn from its top, the BBox height above the pattern origin
		float paintY = (float) (paintBounds.getMinY() + (y - deviceBounds.getMinY()) / transform.getScaleY());
		double stepY = Math.abs(pattern.yStep * pattern.patternMatrix.getScaleY());
		double tileTop = pattern.bounds.y - pattern.bounds.height;
		float patternY = (float) Math.floor((paintY - tileTop) / stepY);
		double yPos = tileTop + stepY * patternY - paintY;

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		g2.scale(transform.getScaleX(), transform.getScaleY());
		g2.scale(pattern.patternMatrix.getScaleX(), pattern.patternMatrix.getScaleY());

		// Returns the empty image when a step is zero, negative or NaN, or too small to change the
		// position when added, because the tile loops below could then never finish.
		if (!(stepX > 0) || !(stepY > 0) || xPos + stepX == xPos || yPos + stepY == yPos) {
			g2.dispose();
			return image.getRaster();
		}

		// The limits are the raster size in unscaled units, and each tile draws through its own
		// Graphics2D copy so its translate does not carry into the next tile.
		for (double curX = xPos; curX < w / transform.getScaleX(); curX += stepX) {
			for (double curY = yPos; curY < h / transform.getScaleY(); curY += stepY) {
				Graphics2D pg = (Graphics2D) g2.create();
				pg.translate(curX / pattern.patternMatrix.getScaleX(), curY / pattern.patternMatrix.getScaleY());
				RenderContext rc = new RenderContext(pg);
				rc.setFillPaint(color);
				rc.setStrokePaint(color);

				for (int j = 0; j < pattern.contents.size(); j++) {
					((GraphicsCommand) pattern.contents.elementAt(j)).apply(rc);
				}
			}
		}

		return image.getRaster();
	}
}
