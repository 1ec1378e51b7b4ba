/*
 * Sets the stroke composite in the context's state, which also puts it on the graphics at once.
 */
package com.solvalio.render.ops;

import java.awt.Composite;

public class StrokeCompositeCommand extends GraphicsCommand {
	private Composite composite;
	
	public StrokeCompositeCommand(Composite c) {
		composite = c;
	}
	
	public void apply(RenderContext rc) {
		rc.setStrokeComposite(composite);
	}
}
