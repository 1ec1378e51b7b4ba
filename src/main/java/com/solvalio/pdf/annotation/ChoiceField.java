/*
 * Paints a choice-style form widget by picking one appearance group from the drawing model and
 * drawing it. paintContent uses the view's pressed and hovered flags to choose the value. It
 * resolves that value to a group, either directly or from a table keyed by getAppearanceState(),
 * and can add a dashed selection frame.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.render.ops.RenderContext;
import com.solvalio.render.FormGroup;
import com.solvalio.annotation.widget.ClickableWidget;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

public abstract class ChoiceField extends FormWidget {
	/**
	 * Only stored and returned through getValue2 and setValue2; paintContent reads
	 * getAppearanceState() instead.
	 */
	private String onState;

	public ChoiceField(FormField field, Dictionary widgetDict, boolean saveDict) {
		super(field, widgetDict, saveDict);
	}

	public String getValue2() {
		return onState;
	}

	public void setValue2(String onState) {
		this.onState = onState;
	}

	public void paintContent(Graphics g, boolean bSelected) {
		FormGroup drw = null;
		Object drawValue = null;
		
		ClickableWidget cb = (ClickableWidget) getView();

		// With no drawing model nothing is painted, not even the selection frame.
		if (getDrawingModel() != null) {
			if (cb != null && cb.isPressed()) {
				drawValue = getDrawingModel().getPendingValue();
			} else if (cb != null && cb.isHovered()) {
				drawValue = getDrawingModel().getValue();
			} else {
				drawValue = getDrawingModel().getOriginalValue();
			}

			if ( drawValue instanceof FormGroup) {
				drw = (FormGroup) drawValue;
			} else if (drawValue instanceof Hashtable && getAppearanceState() != null ) {
				drw = (FormGroup)((Hashtable) drawValue).get(getAppearanceState());
			}
			if ( drw != null) {
				drw.draw(new RenderContext((Graphics2D) g), getBounds().getHeight(), null);
			}

			if (bSelected) {
				Graphics2D g2d = (Graphics2D) g;

				Stroke stroke = g2d.getStroke();
				float dash[] = { 0.25f, 0.5f, 0.25f, 0.5f };
				g2d.setStroke(new BasicStroke(0.25f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1.0f, dash, 0.0f));

				Rectangle2D bounds = getBounds();
				g2d.setColor(getSelectionColor());
				// The frame sits 2 units outside the bounds on each side, so a 20x10 widget gets a
				// 24x14 frame starting at (-2,-2).
				java.awt.geom.Rectangle2D.Double rect2 = new java.awt.geom.Rectangle2D.Double(-2, -2,
						bounds.getWidth() + 4, bounds.getHeight() + 4);
				Shape clip = g2d.getClip();
				// The clip is cleared so the frame can reach past the widget's edge; stroke and
				// clip are restored afterwards, but the colour set above is not.
				g2d.setClip(null);
				g2d.draw(rect2);
				g2d.setStroke(stroke);
				g2d.setClip(clip);
			}
		}

	}
}
