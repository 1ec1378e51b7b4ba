/*
 * Supplies four shared vector icons, each drawn from an optional path that is filled and an
 * optional path that is stroked. The static initializer builds all paths before the icon constants
 * below it are created. paintIcon translates to the requested point and draws with a thin round
 * stroke, and each icon's size comes from the bounds of its paths.
 */
package com.solvalio.annotation.widget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

public class WidgetIcon
{
	/**
	 * Either path may be null, as fillPath is for bracketIcon; the constructor and paintIcon
	 * handle whichever one is missing.
	 */
	private GeneralPath fillPath, strokePath;
	private int width, height;

	private static GeneralPath speakerWavesPath;
	private static GeneralPath speakerBasePath = new GeneralPath();
	private static GeneralPath documentLinesPath;
	private static GeneralPath documentOutlinePath;
	private static GeneralPath tagLinesPath;
	private static GeneralPath tagOutlinePath;
	private static GeneralPath bracketPath;

	/**
	 * Static initializers run in textual order, so this block must stay above the icon constants;
	 * moved below them, the constructors would receive null paths and fail.
	 */
	static
	{
		speakerBasePath.moveTo(1,6);
		speakerBasePath.lineTo(5,6);
		speakerBasePath.lineTo(10,1);
		speakerBasePath.lineTo(10,15);
		speakerBasePath.lineTo(5,10);
		speakerBasePath.lineTo(1,10);
		speakerBasePath.lineTo(1,6);

		// Each detail path starts as a copy of its outline, so stroking draws the outline as well
		// as the inner lines, while the fill covers only the outline's area.
		speakerWavesPath = new GeneralPath(speakerBasePath);
		speakerWavesPath.moveTo(5,6);
		speakerWavesPath.lineTo(5,10);
		speakerWavesPath.moveTo(13,6);
		speakerWavesPath.quadTo(15,8,13,10);
		speakerWavesPath.moveTo(14,3.5f);
		speakerWavesPath.quadTo(18,8,14,12.5f);
		speakerWavesPath.moveTo(15,1);
		speakerWavesPath.quadTo(21,8,15,15);

		documentOutlinePath = new GeneralPath();
		documentOutlinePath.moveTo(1,1);
		documentOutlinePath.lineTo(17,1);
		documentOutlinePath.lineTo(17,15);
		documentOutlinePath.lineTo(12,20);
		documentOutlinePath.lineTo(1,20);
		documentOutlinePath.lineTo(1,1);
		
		documentLinesPath = new GeneralPath(documentOutlinePath);
		documentLinesPath.moveTo(4,5);
		documentLinesPath.lineTo(13,5);
		documentLinesPath.moveTo(4,9);
		documentLinesPath.lineTo(13,9);
		documentLinesPath.moveTo(4,13);
		documentLinesPath.lineTo(10,13);
		documentLinesPath.moveTo(17,15);
		documentLinesPath.lineTo(12,15);
		documentLinesPath.lineTo(12,20);
		
		tagOutlinePath = new GeneralPath();
		tagOutlinePath.moveTo(1,1);
		tagOutlinePath.lineTo(10,1);
		tagOutlinePath.lineTo(10,7);
		tagOutlinePath.lineTo(5,7);
		tagOutlinePath.lineTo(2,10);
		tagOutlinePath.lineTo(2,7);
		tagOutlinePath.lineTo(1,7);
		tagOutlinePath.lineTo(1,1);
		
		tagLinesPath = new GeneralPath(tagOutlinePath);
		tagLinesPath.moveTo(3,3);
		tagLinesPath.lineTo(8,3);
		tagLinesPath.moveTo(3,5);
		tagLinesPath.lineTo(6,5);

		bracketPath = new GeneralPath();
		bracketPath.moveTo(8,8);
		bracketPath.lineTo(8,17);
		bracketPath.curveTo(8,17,4,22,0,17);
		bracketPath.lineTo(0,4);
		bracketPath.curveTo(0,4,3,0,6,4);
		bracketPath.lineTo(6,16);
		bracketPath.curveTo(6,16,4,18,2,16);
		bracketPath.lineTo(2,8);
	}

	public final static WidgetIcon documentIcon = new WidgetIcon(documentOutlinePath, documentLinesPath);
	public final static WidgetIcon speakerIcon = new WidgetIcon(speakerBasePath, speakerWavesPath);
	public final static WidgetIcon tagIcon = new WidgetIcon(tagOutlinePath, tagLinesPath);
	public final static WidgetIcon bracketIcon = new WidgetIcon(null, bracketPath);

	private final static BasicStroke stroke = new BasicStroke(0.75f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	//----------------------------------------------------------------------------------------------

	private WidgetIcon(GeneralPath fillPath, GeneralPath strokePath)
	{
		this.fillPath = fillPath;
		this.strokePath = strokePath;

		// Size is measured from the path bounds, not from the origin: the tag outline spans x 1 to
		// 10 and y 1 to 10, giving width and height 9, so the one-unit margin at the top and left
		// is not counted.
		if (fillPath == null)
		{
			width = (int)strokePath.getBounds().getWidth();
			height = (int)strokePath.getBounds().getHeight();
		}
		else if (strokePath == null)
		{
			width = (int)fillPath.getBounds().getWidth();
			height = (int)fillPath.getBounds().getHeight();
		}
		else
		{
			// With both paths present, the larger width and the larger height are taken
			// separately.
			width = (int)Math.max(fillPath.getBounds().getWidth(), strokePath.getBounds().getWidth());
			height = (int)Math.max(fillPath.getBounds().getHeight(), strokePath.getBounds().getHeight());
		}
	}

	//----------------------------------------------------------------------------------------------

	public int getHeight2()
	{
		return height;
	}

	//----------------------------------------------------------------------------------------------

	public int getWidth2()
	{
		return width;
	}

	//----------------------------------------------------------------------------------------------

	public void paintIcon(Graphics g, int x, int y, Color fillColor, Color strokeColor, boolean bFadeColors)
	{
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setStroke(stroke);

		g2d.translate(x, y);
		
		// When bFadeColors is set the fill and stroke colours swap; IconPopupWidget passes its
		// focus state here.
		if (bFadeColors)
		{
			Color tmpColor = strokeColor;
			strokeColor = fillColor;
			fillColor = tmpColor;
		}
		
		if (fillPath != null)
		{
			g2d.setColor(fillColor);
			g2d.fill(fillPath);
		}

		if (strokePath != null)
		{
			g2d.setColor(strokeColor);
			g2d.draw(strokePath);
		}

		// Only the translation is undone; the stroke and rendering hints stay set on the caller's
		// Graphics.
		g2d.translate(-x, -y);
	}
}
