/*
 * Holds a run of text with the starting offset of each character along the baseline and the total
 * length, built up by appendChar and append. hitTest maps each character's test box through the
 * transform and returns the contiguous run that meets a clip rectangle. setTransform must
 * therefore be called before hitTest.
 */
package com.solvalio.pdf.parser;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class TextPath
{
	private String text;
	private Vector offsets;
	private double length;
	private AffineTransform transform;
	private double ascent;
	private double descent;
	private double fontSize;

	public TextPath(String text, double length, Vector offsets, double ascent, double descent, double fontSize)
	{
		this.text = text;
		this.length = length;
		this.ascent = ascent;
		this.descent = descent;
		this.fontSize = fontSize;

		// Copies the given offsets so that later appends leave the caller's Vector unchanged.
		this.offsets = new Vector (offsets);
	}

	public String getText()
	{
		return text;
	}

	public void setText(String txt)
	{
		this.text = txt;
	}

	public void setTransform(AffineTransform transform)
	{
		this.transform = transform;
	}

	public void appendChar(char c, double w)
	{
		offsets.add(new Double(length));
		length += w;

		text += c;
	}

	public void append(TextPath other)
	{
		for (int i = 0; i < other.offsets.size(); i++)
		{
			double offset = ((Double)other.offsets.get(i)).doubleValue();

			// Shifts each of other's offsets by this path's current length. Example: a length of
			// 10 and other offsets of 0 and 4 give 10 and 14.
			offsets.add(new Double(offset + length));
		}

		length += other.length;
		text += other.text;
	}

	public void extend(double x)
	{
		length += x;
	}

	public TextRun hitTest(Rectangle2D clip)
	{
		Rectangle2D.Double charRect = new Rectangle2D.Double();

		double begin = -1;
		double end=-1;

		int s = -1, e = -1;

		for (int i=0; i < offsets.size(); i++)
		{
			double offset = ((Double)offsets.get(i)).doubleValue();

			// The last character extends to length; every other character extends to the next
			// offset.
			double charWidth = length - offset;

			if (i < offsets.size() - 1)
				charWidth = ((Double)offsets.get(i+1)).doubleValue() - offset;

			// test only the middle third of the character
			charRect.x = offset + charWidth/3.0;
			charRect.width = charWidth/3.0;
			// The box spans from the baseline up to half the ascent, with y negative above the
			// baseline.
			charRect.y = -ascent * 0.5;
			charRect.height = -charRect.y;

			boolean hasInter = transform.createTransformedShape(charRect).intersects(clip);

			if (begin == -1)
			{
				if (hasInter)
				{
					begin = offset;
					s = i;
				}
			} else if (!hasInter)
			{
				// The run ends at the first miss after a hit, and any later hits are ignored.
				end = offset;

				e = i;
				break;
			}
		}

		if (begin == -1)
			return null;

		if (end == -1)
		{
			end = length;
			e = text.length();
		}

		Rectangle2D.Double bounds = new Rectangle2D.Double(begin, -ascent, end-begin, descent + ascent);

		return new TextRun(text.substring(s, e), bounds, transform, fontSize);
	}

	public double getLength()
	{
		return length;
	}
}
