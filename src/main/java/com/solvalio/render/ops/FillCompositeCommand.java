/*
 * Sets the fill composite in the context's state, which also puts it on the graphics at once.
 */
package com.solvalio.render.ops;

import java.awt.Composite;

public class FillCompositeCommand extends GraphicsCommand {
	private Composite composite;
	
	public FillCompositeCommand(Composite c) {
		composite = c;
	}
	
	public void apply(RenderContext rc) {
		rc.setFillComposite(composite);
	}
}
