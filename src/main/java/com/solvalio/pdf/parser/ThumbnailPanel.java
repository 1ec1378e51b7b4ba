/*
 * Thumbnail cell for a page list: a fixed-size image label over a small gap and a centred page
 * number label, in a transparent vertically stacked panel. paint draws an outline around both
 * labels, blue and 2 px when selected and black and 1 px otherwise, before the children paint. The
 * preferred size is fixed when the panel is built.
 */
package com.solvalio.pdf.parser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ThumbnailPanel extends JPanel {

	private Image image;
	private JLabel imageLabel;
	private JLabel indexLabel;
	private int itemHeight;
	private int itemWidth;
	private boolean selected;
	
	private Dimension preferredSize;
	
	public ThumbnailPanel(Dimension size) {
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setOpaque(false);
		this.setBorder(new EmptyBorder(15, 5, 5, 0));
		
		int width = (int)size.getWidth();
		int height = (int)size.getHeight();
		// The border adds 5 px horizontally and 20 px vertically; the preferred size stays at
		// these values even after setItemWidth or setItemHeight.
		preferredSize = new Dimension(width+20, height+38);
		itemWidth = width;
		itemHeight = height;
		
		// add the image
		imageLabel = new JLabel();	
		imageLabel.setSize(new Dimension(width, height));
		imageLabel.setMinimumSize(new Dimension(width, height));
		imageLabel.setMaximumSize(new Dimension(width, height));
		imageLabel.setPreferredSize(new Dimension(width, height));
		imageLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		this.add(imageLabel);

		// add spacing
		this.add(Box.createRigidArea(new Dimension(5,5)));
		
		// add the page number
		indexLabel = new JLabel();
		indexLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		this.add(indexLabel);
	}
	
	/**
	 * The outlines are drawn before super.paint, and with the panel not opaque no background fill
	 * covers them; the selected outline sits 2 px outside each label, the normal one 1 px.
	 */
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		
		if (selected) {
			g2d.setColor(Color.blue);
			g2d.setStroke(new BasicStroke(2));
			g2d.drawRect(indexLabel.getX()-2, indexLabel.getY()-2, indexLabel.getWidth()+4, indexLabel.getHeight()+4);
			g2d.drawRect(imageLabel.getX()-2, imageLabel.getY()-2, imageLabel.getWidth()+4, imageLabel.getHeight()+4);
		} else {
			g2d.setColor(Color.black);
			g2d.setStroke(new BasicStroke(1));
			g2d.drawRect(indexLabel.getX()-1, indexLabel.getY()-1, indexLabel.getWidth()+1, indexLabel.getHeight()+1);
			g2d.drawRect(imageLabel.getX()-1, imageLabel.getY()-1, imageLabel.getWidth()+1, imageLabel.getHeight()+1);
		}
		
		super.paint(g2d);
	}
	
	public Dimension getPreferredSize() {
		return preferredSize;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		this.repaint();
	}

	public boolean isSelected() {
		return selected;
	}
	
	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		// The label keeps the size set in the constructor whatever the image size.
		imageLabel.setIcon(new ImageIcon(image));
		this.repaint();
	}

	public int getItemHeight() {
		return itemHeight;
	}

	/**
	 * Only stores the value; the labels and preferred size keep their sizes.
	 */
	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}

	public int getItemWidth() {
		return itemWidth;
	}

	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
	}

	public void setIndex(int index) {
		// The zero-based index is shown one-based with padding, so 0 shows "  1  ".
		indexLabel.setText("  " + Integer.toString(index+1) + "  ");
	}	
}
