package com.solvalio.pdf.parser;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * This class provides a dialog for entering a password.
 */
public class PasswordDialog extends JDialog {

	private JPanel contentPanel = null;

	private JLabel messageLabel = null;

	private JPasswordField passwordField = null;

	private JButton okButton = null;

	private JButton cancelButton = null;

	/**
	 * Stays null unless OK is pressed with non-empty text.
	 */
	private byte[] password;

	/**
	 * This constructor initializes the dialog with the specified parent. The
	 * password that is entered in the <code>JPasswordField</code> can be
	 * retrieved as a byte array using the <code>getPassword2</code> method.
	 * 
	 * @param parent
	 *            A <code>Frame</code> that is to be the parent window of the
	 *            dialog. Can be null.
	 */
	public PasswordDialog(Frame parent) {
		super(parent);
		initialize();
	}

	/**
	 * This method initializes this dialog.
	 */
	private void initialize() {
		// Modal, so showing the dialog blocks until OK or Cancel disposes it; read getPassword2
		// afterwards.
		this.setModal(true);
		this.setTitle("Enter Password"); //$NON-NLS-1$
		this.setContentPane(getContentPanel());
		this.setSize(260, 167);
		// Pressing Enter acts as OK.
		this.getRootPane().setDefaultButton(getOkButton());
	}

	/**
	 * This method initializes the content panel.
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			messageLabel = new JLabel();
			contentPanel = new JPanel();
			// Absolute layout: every child is placed by explicit bounds that fit the 260 x 167
			// window.
			contentPanel.setLayout(null);
			messageLabel.setBounds(15, 20, 221, 20);
			messageLabel.setText("Please enter password:"); //$NON-NLS-1$
			messageLabel.setFont(new java.awt.Font("Dialog",
					java.awt.Font.PLAIN, 12));
			contentPanel.add(messageLabel, null);
			contentPanel.add(getPasswordField(), null);
			contentPanel.add(getOkButton(), null);
			contentPanel.add(getCancelButton(), null);
		}
		return contentPanel;
	}

	/**
	 * This method initializes the password field.
	 */
	private JPasswordField getPasswordField() {
		if (passwordField == null) {
			passwordField = new JPasswordField();
			passwordField.setBounds(15, 43, 221, 20);
		}
		return passwordField;
	}

	/**
	 * Returns the password that has been set on the dialog.
	 * 
	 * @return the password byte array.
	 */
	public byte[] getPassword2() {
		// Returns null after Cancel, after closing the window, or when the field was left empty.
		return password;
	}

	/**
	 * This method initializes the okButton.
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setBounds(40, 80, 70, 25);
			okButton.setText("Ok");
			okButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN,
					12));
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Characters become bytes using the platform default charset.
					password = new String(getPasswordField().getPassword())
							.getBytes();
					// An empty entry is reported as null, the same as Cancel, so callers cannot
					// tell the two apart.
					if (password.length == 0) {
						password = null;
					}
					dispose();
				}
			});
		}
		return okButton;
	}

	/**
	 * This method initializes the cancelButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setBounds(133, 80, 70, 25);
			cancelButton.setText("Cancel");
			cancelButton.setFont(new java.awt.Font("Dialog",
					java.awt.Font.PLAIN, 12));
			cancelButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Cancel clears any password from an earlier OK.
					password = null;
					dispose();
				}
			});
		}
		return cancelButton;
	}
}
