/*
 * Swing chooser filter that lets through directories and files whose lowercased extension is in a
 * list, and describes itself as a list of patterns.
 */
package com.solvalio.pdf.parser;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

	Vector extensions;

	public ExtensionFileFilter(String[] extensions) 
	{
		this.extensions = new Vector();
		if (extensions != null) {
			for (int i = 0; i < extensions.length; i++) {
				this.extensions.add(extensions[i]);
			}
		}
	}

	public ExtensionFileFilter(Vector extensions) 
	{
		this.extensions = extensions;
	}

	// Accept all directories and all files with one of the listed extensions.
	public boolean accept(File f) 
	{
		if (f.isDirectory()) {
			return true;
		}
		
		if (f != null) {	
			// Entries are matched exactly, so they must be lowercase and carry no dot, for example
			// "pdf".
			return extensions.contains(FileDialogs.getLowerCaseExtension(f));
		}

		return true;
	}

	public String getDescription() {
		// For {"pdf", "txt"} this gives "*.pdf, *.txt"; an empty list gives "".
		StringBuffer ext = new StringBuffer();

		if (extensions != null) {
			for (int j = 0; j < extensions.size(); j++) {
				ext.append("*."); //$NON-NLS-1$
				ext.append(extensions.get(j));
	
				if (j != extensions.size() - 1) {
					ext.append(", "); //$NON-NLS-1$
				}
			}
		}

		return ext.toString();
	}
}
