package com.solvalio.render.ops;

import com.solvalio.render.FormGroup;

import java.awt.geom.AffineTransform;

/**
 * Command used to apply a Form object to the rendering context. This sequences the form data into
 * the execution path.
 */
public class FormCommand extends GraphicsCommand { 
	private FormGroup form;
	private float scale;
	private AffineTransform transform;
	
	public FormCommand(FormGroup group, AffineTransform transform, float scale) {
		form = group;
		this.scale = scale;
		this.transform = transform;
	}
	
	public void apply(RenderContext rc){
		// A form whose layer is hidden is skipped. A form with no layer is always drawn.
		if (form.getLayer() != null && !form.getLayer().isVisible()) {
			return;
		}
		
		form.draw(rc, scale, transform);
	}
}
