/*
 * Holds an ordered list of commands and applies each to the same render context in insertion
 * order, so state set by an earlier child is in effect for later ones.
 */
package com.solvalio.render.ops;

import java.util.Vector;

public class CommandGroup extends GraphicsCommand {
	private Vector children = new Vector();
	
	public CommandGroup() {
		
	}
	
	public void apply(RenderContext rc) {
		// A child may itself be a group, so nested groups are applied depth-first.
		for (int i = 0; i < children.size(); i++) {
			GraphicsCommand gc = (GraphicsCommand)children.get(i);
			gc.apply(rc);
		}
	}
	
	public void add(GraphicsCommand c) {
		children.add(c);
	}
	
	public void remove(int i) {
		children.remove(i);
	}
	
	public GraphicsCommand get(int i) {
		return (GraphicsCommand)(children.get(i));
	}
	
	public int size() {
		return children.size();
	}
}
