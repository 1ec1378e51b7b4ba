package com.solvalio.render;

import java.util.Stack;

/**
 * This manages a stack of <code>GraphicsState</code>s.
 *
 */
public class GraphicsStateStack {
	
	/** The state. */
	private GraphicsState state;
	
	/** The state stack. */
	private Stack stateStack;
	
	/**
	 * Create a new <code>GraphicsStateStack</code> initializing its default 
	 * <code>GraphicsState</code> with <b>initialState</b>.
	 *
	 * @param initialState The initial <code>GraphicsState</code> for this stack.
	 */
	public GraphicsStateStack(GraphicsState initialState) {
		// The initial state is cloned, so the stack never alters the caller's object.
		stateStack = new Stack();
		if (initialState == null) {
			state = new GraphicsState();
		} else {
			state = (GraphicsState)initialState.clone();
		}
	}

	/**
	 * Save the current Graphics state to the stack.
	 */
	public void saveState() {
		// A clone is pushed, so later changes to the current state do not reach the saved copy.
		stateStack.push(state.clone());
	}
	
	/**
	 * Restore the graphics state from the top of the stack.
	 */
	public void restoreState() {
		// Restoring more often than saving falls back to a default state instead of throwing.
		if (stateStack.size() > 0) {
			state = (GraphicsState)stateStack.pop();
		} else {
			state = new GraphicsState();
		}
	}
	
	public GraphicsState getState() {
		return state;
	}
}
