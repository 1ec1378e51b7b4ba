package com.solvalio.render;

import com.solvalio.render.ops.GraphicsCommand;
import com.solvalio.render.ops.RenderContext;
import com.solvalio.pdf.Layer;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 *	The drawing commands of a form together with its bounds and its layer.
 */
public class FormGroup {
	
	/** The components. */
	private Vector components;
	
	/** The bounds. */
	private Rectangle2D bounds;
	
	/** The transformed bounds. */
	private Rectangle2D transformedBounds;
	
	/** The layer. */
	private Layer layer;
	
	/**
	 * Instantiates a new form group.
	 *
	 * @param components the components
	 * @param bounds the bounds
	 * @param transformedBounds the transformed bounds
	 * @param layer the layer
	 */
	public FormGroup(Vector components, Rectangle2D bounds, Rectangle2D transformedBounds, Layer layer) {
		// The vector is stored as given rather than copied, so changes the caller makes to it
		// later show up in draw.
		this.components = components;
		this.bounds = bounds;
		this.transformedBounds = transformedBounds;
		this.layer = layer;
	}
	
	/**
	 * Gets the components.
	 *
	 * @return the components
	 */
	public Vector getComponents() {
		return components;
	}
	
	/**
	 * Gets the bounds.
	 *
	 * @return the bounds
	 */
	public Rectangle2D getBounds() {
		return bounds;
	}

	/**
	 * Gets the transformed bounds.
	 *
	 * @return the transformed bounds
	 */
	public Rectangle2D getTransformedBounds() {
		return transformedBounds;
	}
	
	/**
	 * Gets the layer.
	 *
	 * @return the layer
	 */
	public Layer getLayer() {
		return layer;
	}
	
	/**
	 * Draws the form's commands on a copy of the given context, with the y axis flipped.
	 *
	 * @param rc the graphics context
	 * @param pageMinY the page min y
	 * @param viewportTransform the viewport transform, may be null
	 */
	public void draw(RenderContext rc, double pageMinY, AffineTransform viewportTransform) {
		RenderContext copy = new RenderContext(rc);		
		
		// Order matters: flip about pageMinY, apply the viewport, then flip back and shift down by
		// the bounds height. With a height of 100, form y=0 ends at 100 and y=100 at 0 before the
		// viewport and page flip apply.
		copy.graphics.transform(new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, pageMinY));
		if (viewportTransform != null) {
			copy.graphics.transform(viewportTransform);
		}
		copy.graphics.scale(1.0, -1.0);
		copy.graphics.translate(0.0, -bounds.getHeight());

		// Commands run in stored order. Every element must be a GraphicsCommand, or the cast
		// fails.
		for (int i = 0; i < components.size(); i++) {
			((GraphicsCommand) components.elementAt(i)).apply(copy);
		}
	}
}
