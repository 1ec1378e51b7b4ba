/*
 * Stamp annotation that draws a supplied image or one of fourteen standard labels into its bounds.
 * Painting takes the first available source: a drawing model, then the image, then a label found
 * by matching the stamp name against the plain and SB-prefixed names. drawStamp lays each label
 * out in a fixed base box, 56 high with a per-label width, then scales that box to the bounds, so
 * text and border keep their proportions. The custom text only feeds getValueText.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.IconPopupWidget;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

public class StampAnnotation extends Annotation {
	private String stampName;

	/**
	 * Standard names matched in paintContent; each has an SB-prefixed twin below that draws the
	 * same label.
	 */
	public static final String STAMP_AS_IS = "AsIs"; //$NON-NLS-1$
	public static final String STAMP_APPROVED = "Approved"; //$NON-NLS-1$
	public static final String STAMP_CONFIDENTIAL = "Confidential"; //$NON-NLS-1$
	public static final String STAMP_DEPARTMENTAL = "Departmental"; //$NON-NLS-1$
	public static final String STAMP_DRAFT = "Draft"; //$NON-NLS-1$
	public static final String STAMP_EXPERIMENTAL = "Experimental"; //$NON-NLS-1$
	public static final String STAMP_EXPIRED = "Expired"; //$NON-NLS-1$
	public static final String STAMP_FINAL = "Final"; //$NON-NLS-1$
	public static final String STAMP_FOR_COMMENT = "ForComment"; //$NON-NLS-1$
	public static final String STAMP_FOR_PUBLIC_RELEASE = "ForPublicRelease"; //$NON-NLS-1$
	public static final String STAMP_NOT_APPROVED = "NotApproved"; //$NON-NLS-1$
	public static final String STAMP_NOT_FOR_PUBLIC_RELEASE = "NotForPublicRelease"; //$NON-NLS-1$
	public static final String STAMP_SOLD = "Sold"; //$NON-NLS-1$
	public static final String STAMP_TOP_SECRET = "TopSecret"; //$NON-NLS-1$
	
	public static final String STAMP_SB_AS_IS = "SBAsIs"; //$NON-NLS-1$
	public static final String STAMP_SB_APPROVED = "SBApproved"; //$NON-NLS-1$
	public static final String STAMP_SB_CONFIDENTIAL = "SBConfidential"; //$NON-NLS-1$
	public static final String STAMP_SB_DEPARTMENTAL = "SBDepartmental"; //$NON-NLS-1$
	public static final String STAMP_SB_DRAFT = "SBDraft"; //$NON-NLS-1$
	public static final String STAMP_SB_EXPERIMENTAL = "SBExperimental"; //$NON-NLS-1$
	public static final String STAMP_SB_EXPIRED = "SBExpired"; //$NON-NLS-1$
	public static final String STAMP_SB_FINAL = "SBFinal"; //$NON-NLS-1$
	public static final String STAMP_SB_FOR_COMMENT = "SBForComment"; //$NON-NLS-1$
	public static final String STAMP_SB_FOR_PUBLIC_RELEASE = "SBForPublicRelease"; //$NON-NLS-1$
	public static final String STAMP_SB_NOT_APPROVED = "SBNotApproved"; //$NON-NLS-1$
	public static final String STAMP_SB_NOT_FOR_PUBLIC_RELEASE = "SBNotForPublicRelease"; //$NON-NLS-1$
	public static final String STAMP_SB_SOLD = "SBSold"; //$NON-NLS-1$
	public static final String STAMP_SB_TOP_SECRET = "SBTopSecret"; //$NON-NLS-1$
	
	/**
	 * Shared palette; each label colour below aliases one of these three, so changing one
	 * recolours every stamp mapped to it.
	 */
	private static final Color GREEN = new Color(64, 174, 73);
	private static final Color RED = new Color(239, 63, 35);
	private static final Color BLUE = new Color(0, 114, 188);
	
	/**
	 * Drawn first, offset, beneath each label as a shadow.
	 */
	private static final Color SHADOW_COLOR = new Color(217, 217, 217);
	
	private static final Color AS_IS_COLOR = RED;
	private static final Color CONFIDENTIAL_COLOR = RED;
	private static final Color APPROVED_COLOR = GREEN;
	private static final Color DEPARTMENTAL_COLOR = BLUE;
	private static final Color DRAFT_COLOR = RED;
	private static final Color EXPERIMENTAL_COLOR = BLUE;
	private static final Color EXPIRED_COLOR = RED;
	private static final Color FINAL_COLOR = RED;
	private static final Color FOR_COMMENT_COLOR = GREEN;
	private static final Color FOR_PUBLIC_RELEASE_COLOR = GREEN;
	private static final Color NOT_APPROVED_COLOR = RED;
	private static final Color NOT_FOR_PUBLIC_RELEASE_COLOR = RED;
	private static final Color SOLD_COLOR = BLUE;
	private static final Color TOP_SECRET_COLOR = RED;

	/**
	 * Returned by getValueText and not used when painting.
	 */
	private String customText;	
	

	/**
	 * This images will be used instead of the name
	 */
	private Image image;
	
	/**
	 * Stamps are printable by default; the built-in labels take their colours from the constants
	 * above rather than this red.
	 */
	public StampAnnotation() {
		setColor(Color.red);
		setPrintable(true);
	}

	/**
	 * Chains to the default constructor so colour and printable flag are set before the name.
	 */
	public StampAnnotation(String stampName) {
		this();

		setStampName(stampName);
	}

	/**
	 * An image stamp has no name; the image is drawn whenever no drawing model exists.
	 */
	public StampAnnotation(Image image) {
		this();
		this.image = image;
		
	}

	@Override
	public String getSubtype() {
		return "Stamp"; //$NON-NLS-1$
	}
	
	@Override
	public JComponent createView(ActionVisitor cnt) {
		return new IconPopupWidget(this, cnt);
	}

	@Override
	public void paintContent(Graphics g, boolean forDisplay) {
		Graphics2D g2 = (Graphics2D) g;

		// A drawing model, when present, takes precedence over both the image and the named label.
		if (getDrawingModel() != null) {
			drawScaled(g2);
		} else {
			if (image != null) {
				double width = getBounds().getWidth();
				double height = getBounds().getHeight();

				int imageWidth = image.getWidth(null);
				int imageHeight = image.getHeight(null);

				// Skips drawing for empty bounds, or while Image.getWidth or getHeight still
				// return -1 because the size is not yet known.
				if (width > 0 && height > 0 && imageWidth > 0 && imageHeight > 0) {
					// The image is stretched to the bounds without keeping its aspect ratio, e.g.
					// a 100x50 image in 200x200 bounds is drawn 200x200.
					g2.drawImage(image, 0, 0, (int) width, (int) height, null);
				}
			} else {
				// Set the transparency.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getBorderWidth()));
				// A name matching no branch draws nothing, but the composite just set on g2 stays
				// in place.
				if (PdfUtil2.equalsText(getStampName(), STAMP_APPROVED) || PdfUtil2.equalsText(getStampName(), STAMP_SB_APPROVED)) {
					// Each branch passes its own base width with base height 56, e.g. APPROVED
					// uses 215 by 56, which drawStamp scales to the bounds.
					drawStamp(g2, "APPROVED", getBounds().getWidth(), getBounds().getHeight(), 215, 56, APPROVED_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_AS_IS) || PdfUtil2.equalsText(getStampName(), STAMP_SB_AS_IS)) {
					drawStamp(g2, "AS IS", getBounds().getWidth(), getBounds().getHeight(), 105, 56, AS_IS_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_CONFIDENTIAL) || PdfUtil2.equalsText(getStampName(), STAMP_SB_CONFIDENTIAL)) {
					drawStamp(g2, "CONFIDENTIAL", getBounds().getWidth(), getBounds().getHeight(), 290, 56, CONFIDENTIAL_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_DRAFT) || PdfUtil2.equalsText(getStampName(), STAMP_SB_DRAFT)) {
					drawStamp(g2, "DRAFT", getBounds().getWidth(), getBounds().getHeight(), 135, 56, DRAFT_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_DEPARTMENTAL) || PdfUtil2.equalsText(getStampName(), STAMP_SB_DEPARTMENTAL)) {
					drawStamp(g2, "DEPARTMENTAL", getBounds().getWidth(), getBounds().getHeight(), 330, 56, DEPARTMENTAL_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_DRAFT) || PdfUtil2.equalsText(getStampName(), STAMP_SB_DRAFT)) {
					drawStamp(g2, "DRAFT", getBounds().getWidth(), getBounds().getHeight(), 135, 56, DRAFT_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_EXPERIMENTAL) || PdfUtil2.equalsText(getStampName(), STAMP_SB_EXPERIMENTAL)) {
					drawStamp(g2, "EXPERIMENTAL", getBounds().getWidth(), getBounds().getHeight(), 310, 56, EXPERIMENTAL_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_EXPIRED) || PdfUtil2.equalsText(getStampName(), STAMP_SB_EXPIRED)) {
					drawStamp(g2, "EXPIRED", getBounds().getWidth(), getBounds().getHeight(), 175, 56, EXPIRED_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_FINAL) || PdfUtil2.equalsText(getStampName(), STAMP_SB_FINAL)) {
					drawStamp(g2, "FINAL", getBounds().getWidth(), getBounds().getHeight(), 120, 56, FINAL_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_FOR_COMMENT) || PdfUtil2.equalsText(getStampName(), STAMP_SB_FOR_COMMENT)) {
					drawStamp(g2, "FOR COMMENT", getBounds().getWidth(), getBounds().getHeight(), 300, 56, FOR_COMMENT_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_FOR_PUBLIC_RELEASE) || PdfUtil2.equalsText(getStampName(), STAMP_SB_FOR_PUBLIC_RELEASE)) {
					drawStamp(g2, "FOR PUBLIC RELEASE", getBounds().getWidth(), getBounds().getHeight(), 440, 56, FOR_PUBLIC_RELEASE_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_NOT_APPROVED) || PdfUtil2.equalsText(getStampName(), STAMP_SB_NOT_APPROVED)) {
					drawStamp(g2, "NOT APPROVED", getBounds().getWidth(), getBounds().getHeight(), 315, 56, NOT_APPROVED_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_NOT_FOR_PUBLIC_RELEASE) || PdfUtil2.equalsText(getStampName(), STAMP_SB_NOT_FOR_PUBLIC_RELEASE)) {
					// The widest base box, 530; for the same bounds a wider box gives a smaller
					// horizontal scale.
					drawStamp(g2, "NOT FOR PUBLIC RELEASE", getBounds().getWidth(), getBounds().getHeight(), 530, 56, NOT_FOR_PUBLIC_RELEASE_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_SOLD) || PdfUtil2.equalsText(getStampName(), STAMP_SB_SOLD)) {
					drawStamp(g2, "SOLD", getBounds().getWidth(), getBounds().getHeight(), 115, 56, SOLD_COLOR); //$NON-NLS-1$
				} else if (PdfUtil2.equalsText(getStampName(), STAMP_TOP_SECRET) || PdfUtil2.equalsText(getStampName(), STAMP_SB_TOP_SECRET)) {
					drawStamp(g2, "TOP SECRET", getBounds().getWidth(), getBounds().getHeight(), 255, 56, TOP_SECRET_COLOR); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Example: bounds 430 by 112 with base 215 by 56 give a scale of 2 on both axes, so the
	 * 32-point text is drawn 64 points high; afterwards the font, stroke, colour and
	 * fractional-metrics hint stay changed on g2.
	 */
	public void drawStamp(Graphics2D g2, String stampString, double width, double height, double baseWidth, double baseHeight, Color color) {
		// The negated test also rejects NaN, since any comparison with NaN is false, and it
		// returns before g2 is touched.
		if (!(width > 0 && height > 0)) {
			return;
		}

		// Saved so the scale applied below can be undone at the end.
		AffineTransform transform = g2.getTransform();

		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		g2.setFont(new Font("Arial", Font.BOLD, 32)); //$NON-NLS-1$

		g2.setStroke(new BasicStroke(4));

		// Scaling after the font and stroke are set scales them too, so the 4-unit border and the
		// text grow with the bounds.
		g2.scale(width / baseWidth, height / baseHeight);

		g2.setColor(SHADOW_COLOR);
		
		// Text starts a tenth of the base width in, with its baseline at 11/15 of the base height,
		// e.g. 21.5 and about 41.07 for 215 by 56, truncated to 21 and 41.
		double x = baseWidth / 10.;
		double y = 11. * baseHeight / 15.;
		// The shadow is offset 3 right and 1 down in base units and drawn first, so the coloured
		// text covers most of it.
		g2.drawString(stampString, ((int) x + 3), ((int) y + 1));

		g2.setColor(color);

		g2.drawString(stampString, ((int) x), ((int) y));

		// Inset by 2 on each side so the 4-wide stroke, centred on the path, stays inside the base
		// box; corner arcs are 25 base units.
		g2.drawRoundRect(2, 2, ((int) (baseWidth - 4)), ((int) (baseHeight - 4)), 25, 25);

		// Only the transform is restored, so later drawing on g2 is unscaled.
		g2.setTransform(transform);
	}

	@Override
	public void updateShape() {
		// noop
	}

	public String getStampName() {
		return stampName;
	}

	
	@Override
	public String getValueText() {
		// Gives the custom text, not the stamp name; null until setCustomText is called.
		return customText;
	}

	public void setCustomText(String text) {
		this.customText = text;
	}
	
	/**
	 * Takes effect on the next paint; the name is not checked against the known stamp names here.
	 */
	public void setStampName(String stampName) {
		this.stampName = stampName;
	}

	public Image getImage() {
		return image;
	}

	/**
	 * A non-null image replaces the named label in paintContent unless a drawing model exists.
	 */
	public void setImage(Image image) {
		this.image = image;
	}

}
