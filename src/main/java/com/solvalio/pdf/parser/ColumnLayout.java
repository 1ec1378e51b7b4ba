/*
 * Lays out a container's visible components in one vertical column, each at its preferred size,
 * with vgap between neighbours and hgap and vgap as outer margins. The two size methods add up
 * component heights and gaps and take the widest width, then add the insets and the outer margins.
 * layoutContainer walks the components in order and advances y after each one. It centers each
 * component horizontally, except that ALIGN_LEFT pins it to the left margin.
 */
package com.solvalio.pdf.parser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class ColumnLayout implements LayoutManager
{
	public final static int ALIGN_CENTER = 0;
	public final static int ALIGN_TOP = 1;
	public final static int ALIGN_BOTTOM = 2;
	public final static int ALIGN_LEFT = 3;
	public final static int ALIGN_RIGHT = 4;
	
	/**
	 * Holds one of the ALIGN_ constants; layoutContainer only checks for ALIGN_LEFT, and every
	 * other value centers.
	 */
	int alignment;
	int hgap;
	int vgap;
	
	public ColumnLayout() {
		this(ALIGN_TOP, 5, 5);
	}
	
	public ColumnLayout(int align) {
		this(align, 5, 5);
	}
	
	public ColumnLayout(int align, int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
		setAlignment(align);
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getHgap() {
		return hgap;
	}

	public void setHgap(int hgap) {
		this.hgap = hgap;
	}

	public int getVgap() {
		return vgap;
	}

	public void setVgap(int vgap) {
		this.vgap = vgap;
	}

	public void addLayoutComponent(String name, Component comp) {
		
	}

	public void removeLayoutComponent(Component comp) {
		
	}

	public Dimension preferredLayoutSize(Container parent) {
        // Holds the AWT tree lock so the component list cannot change while it is measured.
        synchronized (parent.getTreeLock()) {
            Dimension dim = new Dimension(0, 0);
            int n = parent.getComponentCount();
            boolean first = true;

            for (int i = 0 ; i < n ; i++) {
                Component c = parent.getComponent(i);
                if (c.isVisible()) {
                    Dimension d = c.getPreferredSize();
                    dim.width = Math.max(dim.width, d.width);
                    // vgap is added only between visible components, and first skips it before the
                    // first one. Example: heights 20 and 30 with vgap 5 give 55, then insets and
                    // 2*vgap are added.
                    if (first)
                        first = false;
                    else
                        dim.height += vgap;
                    dim.height += d.height;
                }
            }
            Insets insets = parent.getInsets();
            dim.width += insets.left + insets.right + hgap*2;
            dim.height += insets.top + insets.bottom + vgap*2;
            return dim;
        }		
	}

	public Dimension minimumLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Dimension dim = new Dimension(0, 0);
            int n = parent.getComponentCount();

            for (int i = 0 ; i < n ; i++) {
                Component c = parent.getComponent(i);
                if (c.isVisible()) {
                    Dimension d = c.getMinimumSize();
                    dim.height += d.height;
                    dim.width = Math.max(dim.width, d.width);
                    if (i > 0)
                        dim.height += vgap;
                }
            }
            Insets insets = parent.getInsets();
            dim.width += insets.left + insets.right + hgap*2;
            dim.height += insets.top + insets.bottom + vgap*2;
            return dim;
        }
	}

	public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int y = insets.top + vgap;

            for (int i = 0 ; i < parent.getComponentCount() ; i++) {
                Component c = parent.getComponent(i);
                if (c.isVisible()) {
                    Dimension d = c.getPreferredSize();

                    // Centers the component on the parent's width but never lets it start left of
                    // the margin, so a component wider than the parent overflows to the right.
                    // Example: parent width 200, component width 80, hgap 5 and no insets give x =
                    // max(5, 60) = 60.
                    int x = Math.max(hgap + insets.left, parent.getWidth()/2 - d.width/2);
                    if (alignment == ALIGN_LEFT)
                    {
                    	x = hgap + insets.left;
                    }
                    c.setSize(d.width, d.height);
                    c.setLocation(x, y);
                    // The next component starts below this one's preferred height plus vgap.
                    y += d.height + vgap;
                }
            }
        }
	}

}
