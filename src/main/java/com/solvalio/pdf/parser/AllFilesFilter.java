/*
 * Returns true for every file and directory, under a label for all files.
 */
package com.solvalio.pdf.parser;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts every file.
 */
public class AllFilesFilter extends FileFilter {

	public boolean accept(File f) {
		return true;
	}

	public String getDescription() {
		return "All Files (*.*)";
	}
}
