package com.solvalio.pdf.drawing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Base class for components that can be scaled/rotated. 
 * 
 */
public abstract class ScalableComponent extends JComponent {
	/**
	 * The amount of scale we are at. 
	 */
	protected double scale = 1.0;
	
	/**
	 * How much angle we are rotated. 
	 */
	protected double rotation = 0;
	
	/**
	 * Transform used to apply scaling and rotation of this component. 
	 */
	private AffineTransform transform;
	
	/**
	 * Base bounds used for transformation.
	 */
	private Rectangle2D baseBounds;
	
	/**
	 * Creates a new scalable component instance.
	 */
	public ScalableComponent() {
		transform = new AffineTransform();
	}
	
	/**
	 * Sets scale and all sub-components.
	 */
	public void setScale(double newScale) {
		// Without zoom, the scale is capped at 1; smaller values still apply.
		if(!isZoomAllowed() && newScale > 1) {
			newScale = 1;
		}
		
		// The transform is rebuilt first because the children and the size both read it.
		this.scale = newScale;
		
		//update transform.
		updateTransform();
		
		//update components 
		updateChildren();
		
		//update ourself.
		
		updateSize();
	}

	
	/**
	 * Sets scale and rotation of components.
	 */
	private void updateChildren() {
		for(int i = 0; i < getComponentCount(); i++) {
			Component comp = getComponent(i);
			if(comp instanceof ScalableComponent) {
				positionChild((ScalableComponent) comp);
			}
		}
	}

	/**
	 * Scales and rotates a child and positions it.
	 */
	private void positionChild(ScalableComponent comp) {
		comp.setScale(scale);
		comp.setRotation(rotation);
		
		// The child's base bounds mapped through this transform give its pixel location inside
		// this component.
		Rectangle bounds  = transform.createTransformedShape(comp.getBaseBounds()).getBounds();
		comp.setLocation(bounds.x, bounds.y);
	}
	
	public void addChild(ScalableComponent comp, int index) {
		positionChild(comp);
		
		//now add it.
		add(comp, index);
		
		//repaint it in us.
		repaint(comp.getX(), comp.getY(), comp.getWidth(), comp.getHeight());
	}
	
	/**
	 * Returns base bounds
	 */
	protected Rectangle2D getBaseBounds() {
		return (Rectangle2D)baseBounds.clone();
	}
	
	/**
	 * Sets base-bounds.
	 * @param bb
	 */
	protected void setBaseBounds(Rectangle2D bb) {
		// Must run before setScale, setRotation or placeAt, which all read baseBounds. The
		// rectangle is copied here and in getBaseBounds, so it is never shared with callers.
		baseBounds = (Rectangle2D)bb.clone();
	}
	
	/**
	 * Positions the base of transformation at given rectangle.
	 * @param rectangle
	 */
	public void placeAt(Rectangle rectangle) {
		setBounds(rectangle);

		AffineTransform transform = null;
		// The parent's inverse maps the pixel rectangle back into base space. An identity inverse
		// is skipped.
		if(getParent() != null && getParent() instanceof ScalableComponent) {
			transform = ((ScalableComponent)getParent()).getInverseTransform();
			if(transform.isIdentity()) {
				transform = null;
			}
		}
		
		if(transform == null)
			baseBounds.setRect(rectangle);
		else {
			Rectangle2D newBase = transform.createTransformedShape(rectangle).getBounds2D();
			baseBounds.setFrame(newBase);
		
			updateTransform();
		}
	}
	
	/**
	 * Shifts the component's base by given dx,dy pixels.
	 * @param dx
	 * @param dy
	 */
	protected void shift(int dx, int dy) {
		AffineTransform transform = null;
		if(getParent() != null && getParent() instanceof ScalableComponent) {
			transform = ((ScalableComponent)getParent()).getInverseTransform();
			if(transform.isIdentity())
				transform = null;
		}

		if(transform == null)
			baseBounds.setRect(baseBounds.getX() + dx, baseBounds.getY() + dy, baseBounds.getWidth(), baseBounds.getHeight());
		else {
			// deltaTransform drops translation, so only the parent's scale and rotation affect the
			// shift. At parent scale 2, dx = 10 moves the base by 5.
			Point2D delta = transform.deltaTransform(new Point2D.Double(dx, dy), null);
			baseBounds.setRect(baseBounds.getX() + delta.getX(), baseBounds.getY() + delta.getY(), baseBounds.getWidth(), baseBounds.getHeight());
		}

	}
	
	/**
	 * Returns the inverse transformation.
	 */
	public AffineTransform getInverseTransform() {
		try{
			return transform.createInverse();
		} catch(NoninvertibleTransformException e) {
			// A non-invertible transform, such as scale 0, yields identity, so coordinates pass
			// through unchanged.
			return new AffineTransform();
		}
	}
	
	/**
	 * Updates size of the component.
	 */
	private void updateSize() {
		Insets insets = getInsets();
		int widthInset = insets.left + insets.right;
		int heightInset = insets.top + insets.bottom;
		
		// Size is the integer width and height of the transformed base's bounding box plus insets.
		Rectangle bounds = transform.createTransformedShape(baseBounds).getBounds();
		
		//resize.
		Dimension size = new Dimension((int)bounds.getWidth() + widthInset, (int)bounds.getHeight() + heightInset);
		setPreferredSize(size);
		setSize(size);
	}
	
	/**
	 * Sets rotation.
	 */
	public void setRotation(double newAngle) {
		if(isRotationAllowed()) {
			this.rotation = newAngle;
			
			//update transform.
			updateTransform();

			//update components 
			updateChildren();
			
			//update ourself.
			updateSize();
		}
	}
	
	/**
	 * Returns rotation in radians.
	 */
	public double getRotation() {
		return rotation;
	}
	
	/**
	 * Returns scale.
	 */
	public double getScale() {
		return scale;
	}
	
	/**
	 * Returns true if zoom of this component is allowed.
	 */
	protected boolean isZoomAllowed(){
		return true;
	}
	
	/**
	 * Returns true if rotation is allowed
	 */
	protected boolean isRotationAllowed(){
		return true;
	}
	
	/**
	 * Returns transform.
	 */
	public AffineTransform getTransform() {
		// Returns the stored instance, not a copy.
		return transform;
	}
	
	/**
	 * Updates transform.
	 */
	private void updateTransform() {
		//update transform.
		transform = AffineTransform.getRotateInstance(rotation);
		transform.scale(scale, scale);
		
		//now figure out the translation based on the rotation..
		Point2D p = new Point2D.Double(baseBounds.getWidth(), baseBounds.getHeight());
		AffineTransform.getRotateInstance(-rotation).transform(p, p);
		// For quarter turns this shifts the rotated base back into non-negative coordinates. A
		// 100x50 base at rotation π/2 and scale 2 ends up covering x 0..100 and y 0..200.
		if(p.getX() < 0)
			transform.translate(-baseBounds.getWidth(), 0);
		if(p.getY() < 0)
			transform.translate(0, -baseBounds.getHeight());
	}
}
