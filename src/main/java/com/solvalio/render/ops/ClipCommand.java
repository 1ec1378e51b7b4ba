/*
 * Clips the render context's graphics to a path whose fill rule is set from the clipping operator
 * when the command is built.
 */
package com.solvalio.render.ops;

import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.geom.GeneralPath;

public class ClipCommand extends GraphicsCommand {
	private GeneralPath clipPath;
	
	public ClipCommand(GeneralPath path, String op) {
		clipPath = path;
		// Exactly "W" gives the nonzero rule, and any other operator text gives even-odd; the rule
		// is set on the caller's path object itself.
		if (PdfUtil2.equalsText(op, "W")) {
			clipPath.setWindingRule(GeneralPath.WIND_NON_ZERO);
		} else {
			clipPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
	}
	
	public void apply(RenderContext rc) {
		rc.graphics.clip(clipPath);
	}
}
