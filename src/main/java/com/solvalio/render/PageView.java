package com.solvalio.render;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.FormWidget;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.FileAttachmentAnnotation;
import com.solvalio.pdf.drawing.ScalableComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.border.LineBorder;

/**
 * Component that implements the document page. It provides the settings for the page's size and location.
 */
public class PageView extends ScalableComponent {
	/**
	 * A grouping of PDF objects and the methods used to draw them to a page.
	 */
	protected PageRenderer page;
	
	/**
	 * Annotation views are added before rotation is set.
	 */
	public PageView(ActionVisitor actionVisitor, PageRenderer page, IDocumentListener docListener) {	
		super();
		
		this.page = page;
		setBorder(new LineBorder(Color.black, 1));
		setBaseBounds(new Rectangle(0, 0, (int)this.page.getScale(), (int)this.page.getZoom()));

        try {
            addAnnotations( page.getTextRuns(), actionVisitor, docListener );
        } catch ( PDFException e ) {
        	// the page is shown without annotation views
        }

        setRotation(Math.toRadians(page.getRotation()));
	}
	
	/**
	 * Paints the graphics associated with a page.
	 * @param g The graphics context.
	 */
	final public void paint(Graphics g) {
		paintBorder(g);
		// Inset by one pixel on each side so the page does not paint over the one-pixel border,
		// e.g. a 102 by 142 component gets a 100 by 140 area.
		Graphics2D g2d = (Graphics2D)((Graphics2D)g).create(1, 1, getWidth()-2, getHeight()-2);
		
		g2d.transform(getTransform());

		page.paintPage(g2d);
		// Children are painted on the original graphics, outside the page transform.
		paintChildren(g);
	}
	
	public void clearAnnotationViews() {
		Component[] components = getComponents();
		if (components == null)
			return;
		
		Component c;
		// Loops over the array taken from getComponents, so removing a widget does not shift the
		// loop.
		for (int i = 0; i < components.length; ++i) {
			c = components[i];
			if (c instanceof FormWidget) 
				remove(c);
		}		
	}
	
	public void refreshAnnotationViews() {
		Component[] components = getComponents();
		if (components == null)
			return;		
				
		Component c;
		for (int i = 0; i < components.length; ++i) {
			c = components[i];
			if (c instanceof FormWidget) 
				((FormWidget)c).deactivate();				
		}		
	}	
	
	/**
	 * Adds annotations to the page.
	 * @param annotations The annotations that currently exist.
	 * @param actionVisitor The page action visitor.
	 * @param docListener The document listener.
	 */
	public void addAnnotations(Vector annotations, ActionVisitor actionVisitor, IDocumentListener docListener) {
		if (annotations == null)
			return;        	
		
		for ( int i = 0; i < annotations.size(); ++i ) {
			Annotation annot = (Annotation)annotations.get( i );
			// File attachments get no view here.
			if (annot instanceof FileAttachmentAnnotation)
				continue;
			annot.setView( annot.createView( actionVisitor ) );
			// Index 0 puts each new view in front, so later annotations overlap earlier ones.
			// Scalable views are scaled and placed as they are added.
			if (annot.getView() instanceof ScalableComponent)
				addChild((ScalableComponent) annot.getView(), 0);
			else
				add( annot.getView(), 0);
        }				
	}
}
