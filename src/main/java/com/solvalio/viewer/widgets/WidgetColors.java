package com.solvalio.viewer.widgets;

import java.awt.Color;

/**
 * Colours that the form widgets use for selected items, in the views and in the appearance
 * streams they write.
 */
public class WidgetColors
{
	/** The same colour as the "0.1922 0.4157 0.7725 rg" bar behind a selected list row. */
	public static Color selectionBackground = new Color(49, 106, 197);

	/** The colour of the text on a selected row. */
	public static Color selectionForeground = Color.white;
}
