/*
 * Link annotation drawn as an optional rectangular border. updateShape builds a BasicStroke from
 * the line width when that width is positive and clears it otherwise. paintContent draws only when
 * a stroke exists, so updateShape must run after the line width changes.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.ActionAreaWidget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Vector;

import javax.swing.JComponent;

public class LinkAnnotation extends Annotation {

    private BasicStroke borderStroke;
    
    public LinkAnnotation() {
	// A new link starts with an empty values Vector, black colour and line width 1, but it has no
	// stroke until updateShape runs.
	setValues(new Vector());
	setColor(Color.black);
	setLineWidth(1);
    }

    public String getSubtype() {
	return "Link";
    }

    public JComponent createView(ActionVisitor actionVisitor) {
	return new ActionAreaWidget(this, actionVisitor);
    }

    public void updateShape() {
	if (getLineWidth() > 0) {
	    borderStroke = new BasicStroke((float) lineWidth);
	} else {
	    borderStroke = null;
	}
    }

    public void paintContent(Graphics g, boolean underMouse) {
	if (borderStroke != null) {
	    Graphics2D g2 = ((Graphics2D) g);
	    g2.setColor(getColor());
	    g2.setStroke(borderStroke);

	    // The rectangle is inset by half the stroke width so that the stroke stays inside the
	    // bounds. For example, width 2 with 100x40 bounds gives drawRect(1, 1, 98, 38).
	    double halfWidth = lineWidth / 2;

	    g2.drawRect((int) halfWidth, (int) halfWidth, (int) (getBounds().getWidth() - 2 * halfWidth), (int) (getBounds().getHeight() - 2 * halfWidth));
	}
    }
}
