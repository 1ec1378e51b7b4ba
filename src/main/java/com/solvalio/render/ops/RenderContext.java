/*
 * Wraps a Graphics2D with a stack of saved states so that fill and stroke can carry separate
 * paints and composites. Commands change the current state through the setters, and fillShape,
 * strokeShape and drawGlyphs put the matching paint and composite on the graphics just before
 * drawing. saveState and restoreState are meant to be paired, and the clip is read from the
 * graphics on save and written back to it on restore.
 */
package com.solvalio.render.ops;

import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.util.Stack;

public class RenderContext {
	/**
	 * Target of all drawing; clip, path and text commands also use it directly.
	 */
	public Graphics2D graphics;
	
	/**
	 * State that restoreState falls back to when the stack is empty.
	 */
	private GraphicsState initialState;
	private GraphicsState state;
	/**
	 * Saved states, with the most recent on top.
	 */
	private Stack stateStack;
	
	public RenderContext() {
		initialState = new GraphicsState();
		state = new GraphicsState();
		
		stateStack = new Stack();
	}
	
	/**
	 * Takes the starting clip from g and puts a 1-unit butt-cap, miter-join stroke on it.
	 */
	public RenderContext(Graphics2D g) {
		this();
		graphics = g;
		state.clipShape = g.getClip();
		graphics.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
	}
	
	/**
	 * Draws into a copy made by create, so transform and clip changes here leave rc's graphics
	 * alone; the current and initial states both start as clones of rc's current state, and the
	 * stack starts empty.
	 */
	public RenderContext(RenderContext rc) {
		graphics = (Graphics2D)rc.graphics.create();
		state = (GraphicsState)rc.state.clone();
		initialState = (GraphicsState)rc.state.clone();
		stateStack = new Stack();
	}
	
	public void setFillComposite(Composite c) {
		state.fillComposite = c;
		// Also goes to the graphics at once, so whichever composite was set last stays active
		// until fillShape or strokeShape sets its own.
		graphics.setComposite(c);
	}
	
	public void setStrokeComposite(Composite c) {
		state.strokeComposite = c;
		graphics.setComposite(c);
	}

	public void setFillPaint(Paint p) {
		// Kept in the state only; fillShape and drawGlyphs hand it to the graphics.
		state.fillPaint = p;
	}
	
	public Paint getFillPaint() {
		return state.fillPaint;
	}
	
	public void setStrokePaint(Paint p) {
		state.strokePaint = p;
	}
	
	public void saveState() {
		if (graphics != null) {
			// Clips are applied straight to the graphics, so the clip in force is read back from
			// it at save time.
			state.clipShape = graphics.getClip();
		}
		// The pushed object is kept and work continues on a clone; the setters only reassign
		// fields of the current state, so the saved one stays as it was.
		stateStack.push(state);
		state = (GraphicsState)state.clone();
	}
	
	public void restoreState() {
		if (stateStack.size() > 0) {
			// Puts the saved clip back on the graphics; paints and composites return with the
			// state and reach the graphics at the next draw.
			state = (GraphicsState)stateStack.pop();
			if (graphics != null) {
				graphics.setClip(state.clipShape);
			}
		} else {
			// A restore with nothing saved resets to a copy of the initial state and leaves the
			// graphics clip untouched.
			state = (GraphicsState)initialState.clone();
		}
	}
	
	public void fillShape(Shape s) {
		graphics.setComposite(state.fillComposite);
		graphics.setPaint(state.fillPaint);
		graphics.fill(s);
	}
	
	public void drawGlyphs(GlyphVector gv, float x, float y) {
		// Glyphs use the fill paint with whatever composite the graphics already has.
		graphics.setPaint(state.fillPaint);
		graphics.drawGlyphVector(gv, x, y);
	}
	
	public void strokeShape(Shape s) {
		graphics.setComposite(state.strokeComposite);
		graphics.setPaint(state.strokePaint);
		graphics.draw(s);
	}
}
