package com.solvalio.render.ops;

/**
 * A no-op command does nothing at all.
 */
public class NoOpCommand extends GraphicsCommand {

	/**
	 * Leaves both the Graphics2D and the RenderContext unchanged.
	 */
	public void apply(RenderContext rc) {
	}

}
