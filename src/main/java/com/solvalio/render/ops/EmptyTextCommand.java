/*
 * Does nothing when applied, whether for drawing or through applyText.
 */
package com.solvalio.render.ops;

import java.util.Vector;

public class EmptyTextCommand extends GraphicsCommand {
	public void apply(RenderContext rc) {}
	public void applyText(RenderContext rc, int id, Vector v) {}
}
