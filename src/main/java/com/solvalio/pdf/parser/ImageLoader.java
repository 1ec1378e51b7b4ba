/*
 * Loads icons and cursors by resource name and caches each in a static table keyed by that name,
 * so repeat calls return the same object. loadCursor builds on loadIcon and draws the icon into an
 * image of the toolkit's best cursor size.
 */
package com.solvalio.pdf.parser;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class ImageLoader {
	private static Hashtable icons = new Hashtable();
	private static Hashtable cursors = new Hashtable();

	/**
	 * Resolved on first use and then reused as the anchor for resource lookups.
	 */
	static Class pdfExceptionClass;

	public static ImageIcon loadIcon(String iconName) {
		ImageIcon icon = (ImageIcon) icons.get(iconName);
		if (icon == null) {
			Class cls = pdfExceptionClass;
			if (cls == null) {
				try {
					cls = Class.forName("com.solvalio.pdf.PDFException");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				pdfExceptionClass = cls;
			}
			// The name resolves relative to the com.solvalio.pdf package of PDFException unless it
			// starts with "/".
			URL url = cls.getResource(iconName);
			// A missing resource yields null and is not cached, so later calls look it up again.
			if (url != null) {
				icon = new ImageIcon(url);
				icons.put(iconName, icon);
			}
		}
		return icon;
	}

	public static Cursor loadCursor(String iconName, Point hotspot) {
		Cursor cursor = (Cursor) cursors.get(iconName);
		if (cursor == null) {
			ImageIcon icon = loadIcon(iconName);
			Dimension size = Toolkit.getDefaultToolkit().getBestCursorSize(
					icon.getIconWidth(), icon.getIconHeight());
			// The image takes the size the toolkit prefers rather than the icon's size. The icon
			// is drawn at the top-left, and any area it leaves uncovered stays transparent in
			// ARGB.
			BufferedImage image = new BufferedImage((int) size.getWidth(),
					(int) size.getHeight(), BufferedImage.TYPE_INT_ARGB);
			image.createGraphics().drawImage(icon.getImage(), 0, 0, null);
			cursor = Toolkit.getDefaultToolkit().createCustomCursor(image,
					hotspot, iconName);
			cursors.put(iconName, cursor);
		}
		return cursor;
	}
}
