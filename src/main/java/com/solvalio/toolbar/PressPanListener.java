/*
 * Forwards mouse presses and releases to the viewer's panByMouse, which starts a drag-to-pan on a
 * left-button press and ends it on release.
 */
package com.solvalio.toolbar;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PressPanListener extends MouseAdapter {
	final DocumentViewer viewer;
	PressPanListener(DocumentViewer viewer)
	{
		this.viewer = viewer;
	}
	public void mousePressed(MouseEvent evt) {viewer.panByMouse(evt);}
	public void mouseReleased(MouseEvent evt) {viewer.panByMouse(evt);}
}
