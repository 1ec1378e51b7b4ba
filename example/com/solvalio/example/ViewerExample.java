/*
 * Builds the example window on the Swing event thread: a DocumentViewer fills a 1000 by 800 frame,
 * and the file named by the first argument, if any, is loaded into it. A PDFException from loading
 * is shown in a message dialog over the frame instead of ending the program.
 */
package com.solvalio.example;

import com.solvalio.pdf.PDFException;
import com.solvalio.toolbar.DocumentViewer;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Example host program: opens a JFrame holding a DocumentViewer and loads the PDF named on the
 * command line.
 */
public class ViewerExample {

	public static void main(final String[] args) throws Exception {
		// invokeAndWait returns only once the whole setup has run; an exception thrown inside
		// reaches main wrapped by invokeAndWait, which is one reason main declares Exception.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocumentViewer viewer = new DocumentViewer();
				JFrame frame = new JFrame(DocumentViewer.getTitle());
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				// added before loading, so a password prompt has the frame as its parent
				frame.getContentPane().add(viewer, BorderLayout.CENTER);
				frame.setSize(1000, 800);
				frame.setVisible(true);
				// With no argument the viewer opens empty.
				if (args.length > 0) {
					try {
						viewer.loadFromPath(args[0]);
					} catch (PDFException e) {
						JOptionPane.showMessageDialog(frame, e.getMessage());
					}
				}
			}
		});
	}
}
