/*
 * Builds a Swing toolbar with open and print buttons, page navigation, page-sizing, zoom and
 * rotation controls, using fixed-size spacer panels and vertical separators between the groups.
 * The constructor calls layoutButtons once. Each component comes from a getter that creates it on
 * first call, stores it in its field and returns that same instance on every later call. The
 * public getters hand out the very components that sit in the toolbar, while spacers and
 * separators are reachable only inside the class. Every component sets equal minimum, preferred
 * and maximum sizes, all 21 pixels high, so the toolbar's layout keeps each control at its set
 * width.
 */
package com.solvalio.toolbar;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class PageNavigationToolBar extends JToolBar {
	/**
	 * Each field stays null until its getter first runs; layoutButtons calls every getter, so all
	 * of them are set once the constructor returns.
	 */
	private JComboBox zoomComboBox = null;
	private JButton openButton = null;
	private JButton printButton = null;
	private JButton zoomInButton = null;
	private JButton zoomOutButton = null;
	private JTextField pageNumberField = null;
	private JButton nextPageButton = null;
	private JButton previousPageButton = null;
	private JPanel spacer1 = null;
	private JButton lastPageButton = null;
	private JButton firstPageButton = null;
	private JTextField pageCountLabel = null;
	private JSeparator separator1 = null;
	private JSeparator separator2 = null;
	private JPanel spacer2 = null;
	private JPanel spacer3 = null;
	private JButton rotateCounterClockwiseButton = null;
	private JButton rotateClockwiseButton = null;
	private JSeparator separator3 = null;
	private JPanel spacer4 = null;
	private JButton actualSizeButton = null;
	private JButton fitHeightButton = null;
	private JButton fitWidthButton = null;
	private JSeparator separator4 = null;
	private JPanel spacer5 = null;

	/**
	 * Because the toolbar is filled here, every public getter returns a component that is already
	 * added to this toolbar rather than a detached new one.
	 */
	public PageNavigationToolBar() {
		super();
		layoutButtons();
	}

	/**
	 * Adds the toolbar components in display order.
	 */
	private void layoutButtons() {
		// The groups are open/print, page navigation, page sizing, zoom and rotation. Each
		// boundary is a 7-pixel spacer followed by a 9-pixel vertical separator, and a final
		// spacer closes the row. The digits in the spacer and separator names do not follow their
		// position: spacer2 and separator2 come first. A second call would re-add the cached
		// instances, which Swing moves to the end of the row rather than duplicating.
		add(getOpenButton());
		add(getPrintButton());
		
		add(createSpacer2());
		add(createSeparator2());

		// The editable page number field and the read-only count field sit between the previous
		// and next buttons, so the count reads right after the typed number.
		add(getFirstPageButton());
		add(getPreviousPageButton());
		add(getPageNumberField());
		add(getPageCountLabel());
		add(getNextPageButton());
		add(getLastPageButton());
		
		add(createSpacer3());
		add(createSeparator1());
		
		// Actual size, fit height and fit width form one group of page-sizing buttons, each 23
		// pixels wide.
		add(getActualSizeButton());
		add(getFitHeightButton());
		add(getFitWidthButton());
		
		add(createSpacer4());
		add(createSeparator4());
		
		// The zoom combo box sits between zoom out and zoom in, with nothing else in its group.
		add(getZoomOutButton());
		add(getZoomComboBox());
		add(getZoomInButton());
		
		add(createSpacer1());
		add(createSeparator3());

		add(getRotateClockwiseButton());
		add(getRotateCounterClockwiseButton());
		
		// The trailing spacer leaves a 7-pixel gap after the rotation buttons.
		add(createSpacer5());
	}

	/**
	 * This method initializes zoomComboBox
	 * 
	 * @return javax.swing.JComboBox
	 */
	public JComboBox getZoomComboBox() {
		// Editable, so a value can be typed as well as picked; no items are added here, so the
		// list starts empty. The box is pinned at 75×21. If the named font family is not
		// installed, Java substitutes a default family instead of failing.
		if (zoomComboBox == null) {
			zoomComboBox = new JComboBox();
			zoomComboBox.setPreferredSize(new java.awt.Dimension(75, 21));
			zoomComboBox.setEditable(true);
			zoomComboBox.setFont(new Font("Lucida Sans", Font.PLAIN, 11));
			zoomComboBox.setMinimumSize(new java.awt.Dimension(75, 21));
			zoomComboBox.setMaximumSize(new java.awt.Dimension(75, 21));
		}
		return zoomComboBox;
	}

	/**
	 * This method initializes openButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getOpenButton() {
		// The leading slash resolves the image from the classpath root. If the file is missing,
		// getResource returns null and the ImageIcon constructor throws a NullPointerException.
		// Since the constructor calls every getter, this makes the whole toolbar fail to build.
		// Equal minimum, preferred and maximum sizes pin the button at 24×21, and disabling focus
		// painting stops a focus rectangle from being drawn over the icon.
		if (openButton == null) {
			openButton = new JButton();
			openButton.setIcon(new ImageIcon(getClass().getResource("/images/open.gif")));
			openButton.setPreferredSize(new java.awt.Dimension(24, 21));
			openButton.setMaximumSize(new java.awt.Dimension(24, 21));
			openButton.setMinimumSize(new java.awt.Dimension(24, 21));
			openButton.setToolTipText("Open"); //$NON-NLS-1$
			openButton.setFocusPainted(false);
		}
		return openButton;
	}

	/**
	 * This method initializes printButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getPrintButton() {
		// Built like the open button, with the same 24×21 size, the same classpath icon rule and
		// no focus rectangle.
		if (printButton == null) {
			printButton = new JButton();
			printButton.setIcon(new ImageIcon(getClass().getResource("/images/print.gif")));
			printButton.setPreferredSize(new java.awt.Dimension(24, 21));
			printButton.setMaximumSize(new java.awt.Dimension(24, 21));
			printButton.setMinimumSize(new java.awt.Dimension(24, 21));
			printButton.setToolTipText("Print"); //$NON-NLS-1$
			printButton.setFocusPainted(false);
		}
		return printButton;
	}

	/**
	 * This method initializes zoomInButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getZoomInButton() {
		// Zoom buttons are 23 pixels wide, one less than the open and navigation buttons. They use
		// a 2-pixel margin on every side, which keeps the padding around the icon small inside
		// that box. Empty text leaves the button icon-only.
		if (zoomInButton == null) {
			zoomInButton = new JButton();
			zoomInButton.setText("");
			zoomInButton.setPreferredSize(new java.awt.Dimension(23, 21));
			zoomInButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
			zoomInButton.setMaximumSize(new java.awt.Dimension(23, 21));
			zoomInButton.setMinimumSize(new java.awt.Dimension(23, 21));
			zoomInButton.setIcon(new ImageIcon(getClass().getResource("/images/magmore.gif")));
			zoomInButton.setFocusPainted(false);
		}
		return zoomInButton;
	}

	/**
	 * This method initializes zoomOutButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getZoomOutButton() {
		// Mirrors the zoom-in button and differs only in its icon file.
		if (zoomOutButton == null) {
			zoomOutButton = new JButton();
			zoomOutButton.setText("");
			zoomOutButton.setPreferredSize(new java.awt.Dimension(23, 21));
			zoomOutButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
			zoomOutButton.setMaximumSize(new java.awt.Dimension(23, 21));
			zoomOutButton.setMinimumSize(new java.awt.Dimension(23, 21));
			zoomOutButton.setIcon(new ImageIcon(getClass().getResource("/images/magless.gif")));
			zoomOutButton.setFocusPainted(false);
		}
		return zoomOutButton;
	}

	/**
	 * This method initializes pageNumberField
	 * 
	 * @return javax.swing.JTextField
	 */
	public JTextField getPageNumberField() {
		// A 45×21 editable field with 2-pixel margins on the left and right. It accepts any text,
		// since nothing here parses the input or checks its range.
		if (pageNumberField == null) {
			pageNumberField = new JTextField();
			pageNumberField.setFont(new Font("Lucida Sans", Font.PLAIN, 11));
			pageNumberField.setPreferredSize(new java.awt.Dimension(45, 21));
			pageNumberField.setMinimumSize(new java.awt.Dimension(45, 21));
			pageNumberField.setMaximumSize(new java.awt.Dimension(45, 21));
			pageNumberField.setMargin(new java.awt.Insets(0, 2, 0, 2));
		}
		return pageNumberField;
	}

	/**
	 * This method initializes nextPageButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getNextPageButton() {
		// The tooltip carries the only label, since the text is empty. The NON-NLS marker tells
		// Eclipse's string externalization to leave the literal untranslated.
		if (nextPageButton == null) {
			nextPageButton = new JButton();
			nextPageButton.setText("");
			nextPageButton.setFont(new Font("Lucida Sans", Font.PLAIN, 11));
			nextPageButton.setIcon(new ImageIcon(getClass().getResource("/images/pmore.gif")));
			nextPageButton.setPreferredSize(new java.awt.Dimension(24, 21));
			nextPageButton.setMaximumSize(new java.awt.Dimension(24, 21));
			nextPageButton.setMinimumSize(new java.awt.Dimension(24, 21));
			nextPageButton.setToolTipText("Next Page"); //$NON-NLS-1$
			nextPageButton.setFocusPainted(false);
		}
		return nextPageButton;
	}

	/**
	 * This method initializes previousPageButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getPreviousPageButton() {
		// Same construction as the next page button, differing only in its icon and tooltip.
		if (previousPageButton == null) {
			previousPageButton = new JButton();
			previousPageButton.setText("");
			previousPageButton.setFont(new Font("Lucida Sans", Font.PLAIN, 11));
			previousPageButton.setIcon(new ImageIcon(getClass().getResource("/images/pless.gif")));
			previousPageButton.setPreferredSize(new java.awt.Dimension(24, 21));
			previousPageButton.setMaximumSize(new java.awt.Dimension(24, 21));
			previousPageButton.setMinimumSize(new java.awt.Dimension(24, 21));
			previousPageButton.setToolTipText("Previous Page"); //$NON-NLS-1$
			previousPageButton.setFocusPainted(false);
		}
		return previousPageButton;
	}

	/**
	 * This method initializes spacer1
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel createSpacer1() {
		// An empty JPanel used only as a 7-pixel gap; it sits just before separator3, ahead of the
		// rotation buttons.
		if (spacer1 == null) {
			spacer1 = new JPanel();
			spacer1.setMinimumSize(new java.awt.Dimension(7, 21));
			spacer1.setMaximumSize(new java.awt.Dimension(7, 21));
			spacer1.setPreferredSize(new java.awt.Dimension(7, 21));
		}
		return spacer1;
	}

	/**
	 * This method initializes lastPageButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getLastPageButton() {
		// Same 24×21 icon button shape as the first page button, placed at the end of the
		// navigation group.
		if (lastPageButton == null) {
			lastPageButton = new JButton();
			lastPageButton.setIcon(new ImageIcon(getClass().getResource("/images/plast.gif")));
			lastPageButton.setPreferredSize(new java.awt.Dimension(24, 21));
			lastPageButton.setMaximumSize(new java.awt.Dimension(24, 21));
			lastPageButton.setMinimumSize(new java.awt.Dimension(24, 21));
			lastPageButton.setToolTipText("Last Page"); //$NON-NLS-1$
			lastPageButton.setFocusPainted(false);
		}
		return lastPageButton;
	}

	/**
	 * This method initializes firstPageButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getFirstPageButton() {
		// Starts the navigation group, directly after separator2.
		if (firstPageButton == null) {
			firstPageButton = new JButton();
			firstPageButton.setIcon(new ImageIcon(getClass().getResource("/images/pfirst.gif")));
			firstPageButton.setPreferredSize(new java.awt.Dimension(24, 21));
			firstPageButton.setMaximumSize(new java.awt.Dimension(24, 21));
			firstPageButton.setMinimumSize(new java.awt.Dimension(24, 21));
			firstPageButton.setToolTipText("First Page"); //$NON-NLS-1$
			firstPageButton.setFocusPainted(false);
		}
		return firstPageButton;
	}

	/**
	 * This method initializes pageCountLabel
	 * 
	 * @return javax.swing.JTextField
	 */
	public JTextField getPageCountLabel() {
		// A non-editable, disabled text field made to look like a label. Turning off opacity lets
		// the toolbar background show through, and the empty border removes the usual field frame.
		// Disabling it keeps it out of focus and input, and the black disabled text color replaces
		// the gray that Swing normally uses for disabled text. The text starts empty, and the
		// field is pinned at 30×21.
		if (pageCountLabel == null) {
			pageCountLabel = new JTextField();
			pageCountLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			pageCountLabel.setOpaque(false);
			pageCountLabel.setText("");
			pageCountLabel.setEditable(false);
			pageCountLabel.setEnabled(false);
			pageCountLabel.setDisabledTextColor(Color.black);
			pageCountLabel.setPreferredSize(new java.awt.Dimension(30, 21));
			pageCountLabel.setMinimumSize(new java.awt.Dimension(30, 21));
			pageCountLabel.setMaximumSize(new java.awt.Dimension(30, 21));
		}
		return pageCountLabel;
	}

	/**
	 * This method initializes separator1
	 * 
	 * @return javax.swing.JSeparator
	 */
	private JSeparator createSeparator1() {
		// Vertical orientation makes the separator draw an upright line, pinned at 9×21. It
		// follows spacer3, between the navigation and page-sizing groups.
		if (separator1 == null) {
			separator1 = new JSeparator();
			separator1.setOrientation(SwingConstants.VERTICAL);
			separator1.setPreferredSize(new java.awt.Dimension(9, 21));
			separator1.setMinimumSize(new java.awt.Dimension(9, 21));
			separator1.setMaximumSize(new java.awt.Dimension(9, 21));
		}
		return separator1;
	}

	/**
	 * This method initializes separator2
	 * 
	 * @return javax.swing.JSeparator
	 */
	private JSeparator createSeparator2() {
		// The first separator in the row, after the open and print buttons; setting orientation
		// last makes no difference to the result.
		if (separator2 == null) {
			separator2 = new JSeparator();
			separator2.setMinimumSize(new java.awt.Dimension(9, 21));
			separator2.setPreferredSize(new java.awt.Dimension(9, 21));
			separator2.setMaximumSize(new java.awt.Dimension(9, 21));
			separator2.setOrientation(SwingConstants.VERTICAL);
		}
		return separator2;
	}

	/**
	 * This method initializes spacer2
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel createSpacer2() {
		// The first gap in the row, placed right after the print button.
		if (spacer2 == null) {
			spacer2 = new JPanel();
			spacer2.setMinimumSize(new java.awt.Dimension(7, 21));
			spacer2.setPreferredSize(new java.awt.Dimension(7, 21));
			spacer2.setMaximumSize(new java.awt.Dimension(7, 21));
		}
		return spacer2;
	}

	/**
	 * This method initializes spacer3
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel createSpacer3() {
		// The gap after the last page button, ahead of separator1.
		if (spacer3 == null) {
			spacer3 = new JPanel();
			spacer3.setMinimumSize(new java.awt.Dimension(7, 21));
			spacer3.setPreferredSize(new java.awt.Dimension(7, 21));
			spacer3.setMaximumSize(new java.awt.Dimension(7, 21));
		}
		return spacer3;
	}

	/**
	 * This method initializes rotateCounterClockwiseButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getRotateCounterClockwiseButton() {
		// Pinned at 23×21 like the zoom buttons. In layoutButtons it is added after the clockwise
		// button, so it is the last control before the trailing spacer.
		if (rotateCounterClockwiseButton == null) {
			rotateCounterClockwiseButton = new JButton();
			rotateCounterClockwiseButton.setMaximumSize(new java.awt.Dimension(23, 21));
			rotateCounterClockwiseButton.setMinimumSize(new java.awt.Dimension(23, 21));
			rotateCounterClockwiseButton.setPreferredSize(new java.awt.Dimension(23, 21));
			rotateCounterClockwiseButton.setIcon(new ImageIcon(getClass().getResource("/images/rotccw.gif")));
			rotateCounterClockwiseButton.setToolTipText("Rotate Counter-Clockwise"); //$NON-NLS-1$
		}
		return rotateCounterClockwiseButton;
	}

	/**
	 * This method initializes rotateClockwiseButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getRotateClockwiseButton() {
		// The first of the two rotation buttons in the row, after separator3.
		if (rotateClockwiseButton == null) {
			rotateClockwiseButton = new JButton();
			rotateClockwiseButton.setPreferredSize(new java.awt.Dimension(23, 21));
			rotateClockwiseButton.setMaximumSize(new java.awt.Dimension(23, 21));
			rotateClockwiseButton.setMinimumSize(new java.awt.Dimension(23, 21));
			rotateClockwiseButton.setIcon(new ImageIcon(getClass().getResource("/images/rotcw.gif")));
			rotateClockwiseButton.setToolTipText("Rotate Clockwise"); //$NON-NLS-1$
		}
		return rotateClockwiseButton;
	}

	/**
	 * This method initializes separator3
	 * 
	 * @return javax.swing.JSeparator
	 */
	private JSeparator createSeparator3() {
		// Separates the zoom group from the rotation buttons.
		if (separator3 == null) {
			separator3 = new JSeparator();
			separator3.setMinimumSize(new java.awt.Dimension(9, 21));
			separator3.setMaximumSize(new java.awt.Dimension(9, 21));
			separator3.setPreferredSize(new java.awt.Dimension(9, 21));
			separator3.setOrientation(SwingConstants.VERTICAL);
		}
		return separator3;
	}

	/**
	 * This method initializes spacer4
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel createSpacer4() {
		// The gap after the fit width button, ahead of separator4.
		if (spacer4 == null) {
			spacer4 = new JPanel();
			spacer4.setMinimumSize(new java.awt.Dimension(7, 21));
			spacer4.setMaximumSize(new java.awt.Dimension(7, 21));
			spacer4.setPreferredSize(new java.awt.Dimension(7, 21));
		}
		return spacer4;
	}

	/**
	 * This method initializes actualSizeButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getActualSizeButton() {
		// Shares the zoom buttons' shape, with a 23×21 size, 2-pixel margins and empty text, so
		// the page-sizing and zoom groups line up visually.
		if (actualSizeButton == null) {
			actualSizeButton = new JButton();
			actualSizeButton.setMaximumSize(new java.awt.Dimension(23, 21));
			actualSizeButton.setPreferredSize(new java.awt.Dimension(23, 21));
			actualSizeButton.setFocusPainted(false);
			actualSizeButton.setIcon(new ImageIcon(getClass().getResource("/images/magactual.gif")));
			actualSizeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
			actualSizeButton.setText("");
			actualSizeButton.setToolTipText("Actual Size"); //$NON-NLS-1$
			actualSizeButton.setMinimumSize(new java.awt.Dimension(23, 21));
		}
		return actualSizeButton;
	}

	/**
	 * This method initializes fitHeightButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getFitHeightButton() {
		// The same shape as the actual size button, with its own icon and tooltip.
		if (fitHeightButton == null) {
			fitHeightButton = new JButton();
			fitHeightButton.setMaximumSize(new java.awt.Dimension(23, 21));
			fitHeightButton.setPreferredSize(new java.awt.Dimension(23, 21));
			fitHeightButton.setFocusPainted(false);
			fitHeightButton.setIcon(new ImageIcon(getClass().getResource("/images/magheight.gif")));
			fitHeightButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
			fitHeightButton.setText("");
			fitHeightButton.setToolTipText("Fit Height"); //$NON-NLS-1$
			fitHeightButton.setMinimumSize(new java.awt.Dimension(23, 21));
		}
		return fitHeightButton;
	}

	/**
	 * This method initializes fitWidthButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getFitWidthButton() {
		// The last button of the page-sizing group, before spacer4.
		if (fitWidthButton == null) {
			fitWidthButton = new JButton();
			fitWidthButton.setMaximumSize(new java.awt.Dimension(23, 21));
			fitWidthButton.setPreferredSize(new java.awt.Dimension(23, 21));
			fitWidthButton.setFocusPainted(false);
			fitWidthButton.setIcon(new ImageIcon(getClass().getResource("/images/magwidth.gif")));
			fitWidthButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
			fitWidthButton.setText("");
			fitWidthButton.setToolTipText("Fit Width"); //$NON-NLS-1$
			fitWidthButton.setMinimumSize(new java.awt.Dimension(23, 21));
		}
		return fitWidthButton;
	}

	/**
	 * This method initializes separator4
	 * 
	 * @return javax.swing.JSeparator
	 */
	private JSeparator createSeparator4() {
		// Separates the page-sizing group from the zoom group.
		if (separator4 == null) {
			separator4 = new JSeparator();
			separator4.setMaximumSize(new java.awt.Dimension(9, 21));
			separator4.setPreferredSize(new java.awt.Dimension(9, 21));
			separator4.setOrientation(SwingConstants.VERTICAL);
			separator4.setMinimumSize(new java.awt.Dimension(9, 21));
		}
		return separator4;
	}

	/**
	 * This method initializes spacer5
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel createSpacer5() {
		// The final gap, added last by layoutButtons.
		if (spacer5 == null) {
			spacer5 = new JPanel();
			spacer5.setMaximumSize(new java.awt.Dimension(7, 21));
			spacer5.setPreferredSize(new java.awt.Dimension(7, 21));
			spacer5.setMinimumSize(new java.awt.Dimension(7, 21));
		}
		return spacer5;
	}


}
