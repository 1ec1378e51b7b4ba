/*
 * Forwards mouse drag events to the viewer's panByMouse, which scrolls the page view by the
 * distance dragged.
 */
package com.solvalio.toolbar;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class DragPanListener extends MouseMotionAdapter {
	final DocumentViewer viewer;
	DragPanListener(DocumentViewer viewer)
	{
		this.viewer = viewer;
	}
	public void mouseDragged(MouseEvent evt) {viewer.panByMouse(evt);}
}
