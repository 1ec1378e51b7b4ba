/*
 * Returns the render context to its last saved state, both when drawing and through applyText.
 */
package com.solvalio.render.ops;

import java.util.Vector;

public class RestoreCommand extends GraphicsCommand {
	public void apply(RenderContext rc){
		rc.restoreState();
	}
	
	public void applyText(RenderContext rc, int id, Vector v) {
		rc.restoreState();
	}
}
