/*
 * Pairs a name with a graphics state copied when built; applying it leaves the render context
 * unchanged.
 */
package com.solvalio.render.ops;

import com.solvalio.render.GraphicsState;

public class NamedStateCommand extends GraphicsCommand {
	private String name;
	private GraphicsState state;
	
	public NamedStateCommand(String name, GraphicsState state) {
		this.name = name;
		// Stores a clone, not the caller's state object.
		this.state = (GraphicsState)state.clone();
	}
	
	public void apply(RenderContext rc) {
		
	}
	
	public String getName() {
		return name;
	}
	
	public GraphicsState getState() {
		return state;
	}
}
