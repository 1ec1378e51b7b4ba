/*
 * Base type for recorded drawing steps, each replayed by calling apply with a render context.
 */
package com.solvalio.render.ops;

public abstract class GraphicsCommand {
	public abstract void apply(RenderContext rc);
}
