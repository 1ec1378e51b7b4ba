/*
 * Base type for page annotations. It holds the geometry (bounds and view bounds), the border style
 * and width, the line width, the colour, a bitmask of flags, an attached Swing view, an optional
 * popup and a random hex id. Subclasses supply createView, paintContent, updateShape and
 * getSubtype. The final paint and print methods decide from the flags whether paintContent runs at
 * all. drawScaled draws the FormGroup held by the drawing model, scaled from that group's own
 * bounds to this annotation's bounds. Every setter stores the reference it is given as-is.
 */
package com.solvalio.pdf.annotation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.action.ActionVisitor;
import com.solvalio.action.AnnotationActions;
import com.solvalio.render.ops.RenderContext;
import com.solvalio.render.FormGroup;
import com.solvalio.annotation.widget.ValueHolder;

public abstract class Annotation {

    /**
     * Border styles are single-character codes, and borderStyle starts as BORDER_SOLID.
     */
    public static final char BORDER_SOLID = 'S';
    public static final char BORDER_DASHED = 'D';
    public static final char BORDER_BEVELED = 'B';
    public static final char BORDER_INSET = 'I';
    public static final char BORDER_UNDERLINE = 'U';

    /**
     * Each flag is a distinct power of two, so several can be combined with | in one int and
     * tested one at a time with &.
     */
    public final static int FLAG_INVISIBLE = 1;
    public final static int FLAG_HIDDEN = 2;
    public final static int FLAG_PRINT = 4;
    public final static int FLAG_NO_ZOOM = 8;
    public final static int FLAG_NO_ROTATE = 16;
    public final static int FLAG_NO_VIEW = 32;
    public final static int FLAG_READ_ONLY = 64;
    public final static int FLAG_LOCKED = 128;

    /**
     * Both rectangles start as empty zero-size rectangles rather than null, so getBounds and
     * getViewBounds return an object until a setter replaces it.
     */
    protected Rectangle2D viewBounds = new Rectangle2D.Double();
    protected Rectangle2D bounds = new Rectangle2D.Double();
    protected Vector values;
    protected AnnotationActions appearance;

    protected double lineWidth = 0.0;
    protected char borderStyle = BORDER_SOLID;
    private int flags = 0;
    
    private float borderWidth = 1.0f;

    protected Color color = Color.black;
    private ValueHolder drawingModel;

    private JComponent view;
    private String uniqueId;
    private PopupAnnotation popup = null;

    public Annotation() {
	// A new annotation starts with only the Print bit set, so it can be printed and every other
	// flag is clear.
	flags = FLAG_PRINT;
	// The id is the hex form of random bytes from PdfUtil2, and setUniqueId can overwrite it
	// later.
	uniqueId = PdfUtil2.toHexString(PdfUtil2.randomBytes());
    }

    public abstract JComponent createView(ActionVisitor actionVisitor);

    protected abstract void paintContent(Graphics g, boolean forDisplay);

    /**
     * Drawing on screen is skipped when either Hidden or NoView is set, and forDisplay is passed
     * through unchanged.
     */
    public final void paint(Graphics g, boolean forDisplay) {
	if (!isHidden() && !isNoView())
	    paintContent(g, forDisplay);
    }
    
    /**
     * Printing ignores NoView but needs the Print bit, and it always passes forDisplay as false.
     * For example, flags 36 (Print plus NoView) draw nothing in paint but do draw in print.
     */
    public final void print(Graphics g) {
	if (!isHidden() && isPrintable())
	    paintContent(g, false);
    }

    public abstract void updateShape();

    public abstract String getSubtype();

    public Rectangle2D getBounds() {
	return bounds;
    }

    public void setBounds(Rectangle2D bounds) {
	this.bounds = bounds;
    }

    public double getLineWidth() {
	return lineWidth;
    }

    public void setLineWidth(double lw) {
	lineWidth = lw;
    }

    public char getBorderStyle() {
	return borderStyle;
    }

    public void setBorderStyle(char borderStyle) {
	this.borderStyle = borderStyle;
    }

    public Vector getValues() {
	return values;
    }

    public void setValues(Vector vect) {
	this.values = vect;
    }

    /**
     * A view must be attached with setView first, because getView returns the stored field
     * directly.
     */
    public void setViewVisible(boolean b) {
	getView().setVisible(b);
    }

    ////////////////////////////////////////////////////////////////////////////
    ///// DICTIONARY FLAGS

    public void setFlags(int flagbits) {
	// The whole mask is replaced, so the default Print bit is lost unless flagbits includes it.
	this.flags = flagbits;
    }

    public int getFlags() {
	return flags;
    }

    public boolean isInvisible() {
	// Each isX test checks one bit, whatever the other bits are.
	if ((flags & FLAG_INVISIBLE) != 0) {
	    return true;
	}
	return false;
    }

    public void setInvisible(boolean invisible) {
	if (invisible) {
	    // Each setX sets or clears only its own bit and leaves the other flags as they were.
	    flags |= FLAG_INVISIBLE;
	} else {
	    flags &= ~FLAG_INVISIBLE;
	}
    }

    public boolean isHidden() {
	if ((flags & FLAG_HIDDEN) != 0) {
	    return true;
	}
	return false;
    }

    public void setHidden(boolean hidden) {
	if (hidden) {
	    flags |= FLAG_HIDDEN;
	} else {
	    flags &= ~FLAG_HIDDEN;
	}
    }

    public boolean isPrintable() {
	if ((flags & FLAG_PRINT) != 0) {
	    return true;
	}
	return false;
    }

    public void setPrintable(boolean printable) {
	if (printable) {
	    flags |= FLAG_PRINT;
	} else {
	    flags &= ~FLAG_PRINT;
	}
    }

    public boolean isNoZoom() {
	if ((flags & FLAG_NO_ZOOM) != 0) {
	    return true;
	}
	return false;
    }

    public void setNoZoom(boolean noZoom) {
	if (noZoom) {
	    flags |= FLAG_NO_ZOOM;
	} else {
	    flags &= ~FLAG_NO_ZOOM;
	}
    }

    public boolean isNoRotate() {
	if ((flags & FLAG_NO_ROTATE) != 0) {
	    return true;
	}
	return false;
    }

    public void setNoRotate(boolean noRotate) {
	if (noRotate) {
	    flags |= FLAG_NO_ROTATE;
	} else {
	    flags &= ~FLAG_NO_ROTATE;
	}
    }

    public boolean isNoView() {
	if ((flags & FLAG_NO_VIEW) != 0) {
	    return true;
	}
	return false;
    }

    public void setNoView(boolean noView) {
	if (noView) {
	    flags |= FLAG_NO_VIEW;
	} else {
	    flags &= ~FLAG_NO_VIEW;
	}
    }

    public boolean isReadOnly() {
	if ((flags & FLAG_READ_ONLY) != 0) {
	    return true;
	}
	return false;
    }

    public void setReadOnly(boolean readOnly) {
	if (readOnly) {
	    flags |= FLAG_READ_ONLY;
	} else {
	    flags &= ~FLAG_READ_ONLY;
	}
    }

    public boolean isLocked() {
	if ((flags & FLAG_LOCKED) != 0) {
	    return true;
	}
	return false;
    }

    public void setLocked(boolean locked) {
	if (locked) {
	    flags |= FLAG_LOCKED;
	} else {
	    flags &= ~FLAG_LOCKED;
	}
    }

    //////////////////////////////////////////////////////////////////////////
    ///// END OF DICTIONARY FLAGS

    public Color getColor() {
	return color;
    }

    public void setColor(Color color) {
	this.color = color;
    }

    public void drawScaled(Graphics2D g2d) {
	// The drawing model's original value must be a FormGroup, because it is cast directly.
	FormGroup f = (FormGroup) getDrawingModel().getOriginalValue();

	Rectangle2D boxorig = f.getTransformedBounds();
	// The method draws nothing when the group's transformed width or height is effectively zero,
	// which keeps the divisions below from dividing by zero.
	if (!(Math.abs(boxorig.getMinX() - boxorig.getMaxX()) >= 0.0000000000000001 && Math.abs(boxorig.getMinY() - boxorig.getMaxY()) >= 0.0000000000000001)) {
	    return;
	}

	Rectangle2D box = getBounds();
	// Both differences are min minus max, so the signs cancel and the factors are the plain ratios
	// of current size to original size. For example, bounds of 200x50 over a 100x100 group give
	// per 2 and per2 0.5.
	double per = (box.getMinX() - box.getMaxX()) / (boxorig.getMinX() - boxorig.getMaxX());
	double per2 = (box.getMinY() - box.getMaxY()) / (boxorig.getMinY() - boxorig.getMaxY());

	// The transform only scales, with no translation, and the box height is handed to draw
	// alongside it.
	AffineTransform at = new AffineTransform(per, 0, 0, per2, 0, 0);
	f.draw(new RenderContext(g2d), box.getHeight(), at);
    }

    public ValueHolder getDrawingModel() {
	return drawingModel;
    }

    public void setDrawingModel(ValueHolder model) {
	this.drawingModel = model;
    }

    public JComponent getView() {
	return view;
    }

    public void setView(JComponent component) {
	this.view = component;
    }

    public AnnotationActions getAppearance() {
        return appearance;
    }

    public void setAppearance(AnnotationActions appearance) {
        this.appearance = appearance;
    }
    
    public Rectangle2D getViewBounds() {
        return viewBounds;
    }

    public void setViewBounds(Rectangle2D viewBounds) {
        this.viewBounds = viewBounds;
    }

    public String getValueText() {
	// The base class has no text value, and subclasses override this to supply one.
	return null;
    }

    public String getUniqueId() {
	return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
	this.uniqueId = uniqueId;
    }

    public PopupAnnotation getPopup() {
	return popup;
    }

    public void setPopup(PopupAnnotation popup) {
	this.popup = popup;
    }

    /**
     * @return the borderWidth
     */
    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * @param borderWidth the borderWidth to set
     */
    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }
    
}
