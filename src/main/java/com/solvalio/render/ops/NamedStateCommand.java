package com.solvalio.render.ops;

import com.solvalio.render.state.ContentState;

public class NamedStateCommand extends GraphicsCommand {
	private String text;
	private ContentState state;
	
	public NamedStateCommand(String name, ContentState state) {
		this.text = name;
		this.state = (ContentState)state.clone();
	}
	
	/**
	 * Draws nothing. The command only carries a name and the state held from construction.
	 */
	public void apply(RenderContext rc) {
		
	}
	
	public String getName() {
		return text;
	}
	
	public ContentState getState() {
		return state;
	}
}
