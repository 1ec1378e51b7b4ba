/*
 * Builds a small Swing toolbar with a hand button and a select button. The constructor adds each
 * once, and each is created lazily by its getter and cached in its field. Both buttons share one
 * static font and one zero-inset margin.
 */
package com.solvalio.toolbar;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class SelectionToolBar extends JToolBar {
	private JButton handButton = null;
	/**
	 * Static, so a single Font and a single Insets object serve every instance; Insets is mutable,
	 * so changing its fields would alter the margins of every button that uses it.
	 */
	private static final Font buttonFont = new Font("Lucida Sans Bright", Font.PLAIN, 11);
	private static final Insets buttonMargin = new Insets(0, 0, 0, 0);
	private JButton selectButton = null;

	public SelectionToolBar() {
		super();
		layoutButtons();
	}

	/**
	 * Adds the hand and select buttons to this toolbar.
	 */
	private void layoutButtons() {
		add(getHandButton());
		add(getSelectButton());
	}

	/**
	 * This method initializes handButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getHandButton() {
		if (handButton == null) {
			handButton = new JButton();
			handButton.setIcon(new ImageIcon(getClass().getResource(
					"/images/hand.gif")));
			handButton.setPreferredSize(new java.awt.Dimension(23, 21));
			handButton.setMaximumSize(new java.awt.Dimension(23, 21));
			handButton.setMinimumSize(new java.awt.Dimension(23, 21));
			handButton.setFocusPainted(false);
			handButton.setFont(buttonFont);
			handButton.setMargin(buttonMargin);
		}
		return handButton;
	}

	/**
	 * This method initializes selectButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getSelectButton() {
		if (selectButton == null) {
			selectButton = new JButton();
			// 55 pixels wide, against the hand button's 23, to leave room for the "Select" text
			// beside the icon; equal minimum, preferred and maximum sizes keep that width fixed.
			selectButton.setPreferredSize(new java.awt.Dimension(55, 21));
			selectButton.setMinimumSize(new java.awt.Dimension(55, 21));
			selectButton.setMaximumSize(new java.awt.Dimension(55, 21));
			selectButton.setFocusPainted(false);
			selectButton.setIcon(new ImageIcon(getClass().getResource(
					"/images/tselect.gif")));
			selectButton.setFont(buttonFont);
			selectButton.setMargin(buttonMargin);
			selectButton.setText("Select");
			selectButton.setToolTipText("Select Text"); //$NON-NLS-1$
		}
		return selectButton;
	}

}
