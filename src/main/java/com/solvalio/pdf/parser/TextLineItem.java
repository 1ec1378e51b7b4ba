package com.solvalio.pdf.parser;

import java.awt.geom.Line2D;

/**
 * Orders items top to bottom, then left to right within a line.
 */
public class TextLineItem implements Comparable {

	private String text;
	private int sequence;
	private String tag;
	public double tolerance = 1;
	private Line2D line;
	private double ascent = 0;

	public TextLineItem(String text, int sequence, Line2D line, double ascent, String tag) {
		super();
		this.text = text;
		this.sequence = sequence;
		this.ascent = ascent;
		this.line = line;
		this.tag = tag;
	}

	public int compareTo(Object o) {
		TextLineItem item = (TextLineItem) o;
		double compareY = item.line.getY1();
		double compareX = item.line.getX1();
		
		// Items whose start y differs by less than tolerance (1 by default) count as one line and
		// are ordered by x, and items at the same x by sequence.
		if (Math.abs(line.getY1() - compareY) < tolerance) {
			if (line.getX1() == compareX) {
				return Integer.compare(sequence, item.sequence);
			} else if (line.getX1() > compareX) {
				return 1;
			} else
			{
				return -1;	
			}
		} else {
			if (line.getY1() > compareY) {
				return 1;
			} else
			{
				return -1;	
			}
		}		
	}

	/**
	 * @return the tag;
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * @return the sequence
	 */
	public int getSequence() {
		return sequence;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param t String
	 */
	public void setText(String t) {
		text = t;
	}
	
	public String toString() {
		return sequence + ", " + line.getX1() + ", " + line.getY1() + ": " + text;
	}

	public Line2D getLine() {
		return line;
	}

	public double getLineWidth() {
		return ascent;
	}


}
