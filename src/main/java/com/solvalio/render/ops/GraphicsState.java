/*
 * Holds the clip, fill and stroke composites and paints that a render context saves and restores;
 * a new state has no clip, source-over composites and black paints.
 */
package com.solvalio.render.ops;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Paint;
import java.awt.Shape;

public class GraphicsState implements Cloneable {
	public Shape clipShape;
	public Composite fillComposite = AlphaComposite.SrcOver;
	public Composite strokeComposite = AlphaComposite.SrcOver;
	public Paint fillPaint = Color.black;
	public Paint strokePaint = Color.black;

	
	public Object clone() {
		// The copy shares the clip, composite and paint objects, but reassigning a field in one
		// state leaves the other unchanged, which is what saving a state relies on.
		GraphicsState gs = new GraphicsState();
		gs.clipShape = clipShape;
		gs.fillComposite = fillComposite;
		gs.strokeComposite = strokeComposite;
		gs.fillPaint = fillPaint;
		gs.strokePaint = strokePaint;
		return gs;
	}
}
