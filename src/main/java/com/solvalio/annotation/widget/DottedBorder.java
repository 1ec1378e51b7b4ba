/*
 * Paints a one-pixel dashed rectangle in a fixed colour around a Swing component and reserves one
 * pixel of insets on each side. Each dash and each gap is stepX long on the horizontal edges and
 * stepY long on the vertical ones.
 */
package com.solvalio.annotation.widget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

class DottedBorder implements Border
{
	int thickness = 1;
	int stepX = 4;
	int stepY = 4;
	Color color;

	//----------------------------------------------------------------------------------------------

	public DottedBorder()
	{
		this(Color.black);
	}

	//----------------------------------------------------------------------------------------------

	public DottedBorder(Color col)
	{
		color = col;
	}

	//----------------------------------------------------------------------------------------------

	public Insets getBorderInsets(Component c)
	{
		return new Insets(thickness, thickness, thickness, thickness);
	}

	//----------------------------------------------------------------------------------------------

	public boolean isBorderOpaque()
	{
		// Not opaque, so the gaps show what lies behind the border.
		return false;
	}

	//----------------------------------------------------------------------------------------------

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Insets insets = getBorderInsets(c);

		g.setColor(color);

		// Integer division truncates the count: for width 22 and stepX 4, countX is 5, so the loop
		// runs for i = 0, 2, 4 and draws dashes at x offsets 0, 8 and 16, each 4 wide.
		int countX = Math.round(width / stepX);
		int countY = Math.round(height / stepY);

		for (int i = 0; i <= countX; i += 2)
		{
			int currX = x + stepX * i;
			g.fillRect(currX, y, stepX, thickness);
			g.fillRect(currX, y + height - insets.bottom, stepX, thickness);
		}

		for (int i = 0; i <= countY; i += 2)
		{
			int currY = y + stepY * i;
			g.fillRect(x, currY, thickness, stepY);
			g.fillRect(x + width - insets.right, currY, thickness, stepY);
		}
	}
}
