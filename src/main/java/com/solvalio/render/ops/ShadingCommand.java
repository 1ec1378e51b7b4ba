package com.solvalio.render.ops;

import com.solvalio.paint.AxialShadingPaint;
import com.solvalio.render.GraphicsState;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class ShadingCommand extends GraphicsCommand {
	private Paint paint;
	private Area area;
	private Area shape;
	private AffineTransform transform;
	
	public ShadingCommand(Paint p, Rectangle2D bounds, GraphicsState state) {
		paint = p;
		
		// The transform is captured at construction, so later changes to the state don't move the
		// shading.
		transform = state.getTransform();
		
		if (bounds != null) {
			area = new Area(bounds);
		}
		
		if (state.getClip() != null) {
			shape = new Area(state.getClip());	
		}
	}
	
	public void apply(RenderContext rc) {
		// With no W clip before sh, the shading fills the current clip.
		Shape clip = rc.graphics.getClip();
		Shape fill = shape != null ? shape : clip;
		if (fill == null) {
			return;
		}
		Rectangle bounds = fill.getBounds();
		
		// An empty box never intersects anything, so zero-width or zero-height shapes skip the
		// clip test.
		if (clip == null || clip.intersects(bounds) || bounds.getWidth() <= 0.0 || bounds.getHeight() <= 0.0) {
			// Only axial and radial shadings (AxialShadingPaint) are painted. Any other paint draws nothing.
			if (paint instanceof AxialShadingPaint) {
				((AxialShadingPaint)paint).fillShape(rc.graphics, fill, transform);
			}
		}
	}
}
