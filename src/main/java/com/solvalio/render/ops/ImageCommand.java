/*
 * Draws an image through a transform built once, when the command is constructed, from the page
 * height and the graphics state's transform.
 */
package com.solvalio.render.ops;

import com.solvalio.image.PdfImage;
import com.solvalio.render.GraphicsState;

import java.awt.geom.AffineTransform;

public class ImageCommand extends GraphicsCommand {
	private PdfImage image;
	private AffineTransform transform;
	
	public ImageCommand(PdfImage image, float pageHeight, GraphicsState g) {
		this.image = image;
		
		// Flips y for a page whose origin is at the bottom: page y=0 maps to pageHeight and
		// y=pageHeight maps to 0.
		transform = new AffineTransform(1.0f,  0.0f, 0.0f,  -1.0f, 0.0f, pageHeight);
		transform.concatenate(g.getTransform());
		// With the translate below, pixel (px, py) goes to (px/w, 1 - py/h): pixel (0,0) lands at
		// (0,1) and (w,h) at (1,0), so the image fills the unit square with its rows flipped.
		transform.scale(1.0/image.getWidth(), -1.0/image.getHeight());
		transform.translate(0.0, -image.getHeight());
	}
	
	public void apply(RenderContext rc) {
		image.draw(rc, transform);
	}
}
