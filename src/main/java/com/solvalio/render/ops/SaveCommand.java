/*
 * Pushes the render context's current state, both when drawing and through applyText; a later
 * restore pops it.
 */
package com.solvalio.render.ops;

import java.util.Vector;

public class SaveCommand extends GraphicsCommand {
	public void apply(RenderContext rc){
		rc.saveState();
	}
	
	public void applyText(RenderContext rc, int id, Vector v) {
		rc.saveState();
	}
}
