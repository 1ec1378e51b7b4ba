/*
 * Text selection built from a set of text runs. Runs on one line with the same height and baseline
 * that lie close together are merged, runs that repeat the previous text at nearly the same start
 * are dropped, and each run kept becomes one outline in the selection shape and one line of the
 * selected text.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.TextSelection;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.Set;
import java.util.Vector;

public class MergedTextSelection implements TextSelection {
	private GeneralPath path;
	private Vector segments;

	/**
	 * runs must hold at least one element, as mergeSegments reads element 0; the shape is shifted
	 * by -xOff, -yOff.
	 */
	public MergedTextSelection(Set runs, double xOff, double yOff) {
		segments = mergeSegments(new Vector(runs));
		path = new GeneralPath();
		for (int i = 0; i < segments.size(); i++) {
			TextRun tr = (TextRun) segments.get(i);
			path.append(tr.toShape(), false);
		}
		path.transform(AffineTransform.getTranslateInstance(-xOff, -yOff));
	}

	/**
	 * Each run is compared only with the run kept before it, so the set's iteration order decides
	 * which runs can merge.
	 */
	private Vector mergeSegments(Vector v) {
		TextRun s = (TextRun) v.get(0);
		Vector runs = new Vector();
		runs.add(s);
		for (int j = 1; j < v.size(); j++) {
			TextRun s2 = (TextRun) v.get(j);
			if (TextRun.sameLine(s, s2)) {
				Line2D t1 = s2.getBaseline();
				Line2D t2 = s.getBaseline();
				if (PdfUtil2.equalsText(s2.getText(), s.getText())
						&& t1.getP1().distance(t2.getP1()) <= (s.getWidth() * .15)) {
					// same text starting within 15% of the previous run's width:
					// a duplicate run, left out
					s2 = s;
				}
				else if (Math.abs(s2.getHeight() - s.getHeight()) > 0.1*s.getHeight())
					runs.add(s2);
				else if (t2.ptLineDist(t1.getP1()) > 0.1*s2.getHeight()) {
					runs.add(s2);
				}
				else {
					// With a previous width of 100, a gap up to 130 merges; a gap over 30 first
					// appends a space and shortens the gap by 1.
					double dist = t2.getP2().distance(t1.getP1());
					if (dist <= s.getWidth()*1.3) {
						if (dist > s.getWidth()*0.3) {
							s.appendSpace();
							dist -= 1.0;
						}
						s.mergeWith(s2, dist);
						s2 = s;
					}
					else
						runs.add(s2);
				}
			} else {
				runs.add(s2);
			}
			
			s = s2;
		}
		return runs;
	}

	public Shape getSelectionShape() {
		return path;
	}

	public String getText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < segments.size(); i++) {
			if (i > 0)
				sb.append('\n');
			TextRun r = (TextRun) segments.get(i);
			sb.append(r.getText());
		}
		return sb.toString();
	}	

	public Vector getQuadrilaterals() {
		Vector v = new Vector();
		for (int i = 0; i < segments.size(); i++) {
			TextRun r = (TextRun) segments.get(i);
			v.add(r.getCorners());
		}
		return v;
	}
}
