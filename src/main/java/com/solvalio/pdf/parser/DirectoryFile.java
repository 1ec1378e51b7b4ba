package com.solvalio.pdf.parser;

import java.io.File;

/**
 * A dummy <class>File</class> object to mark the object as a directory
 */
public class DirectoryFile extends File {

	public DirectoryFile(File parent) {
		super(parent, "");
	}

	public DirectoryFile(String name) {
		super(name);
	}

	public DirectoryFile(String parent, String name) {
		super(parent, name);
	}

	/**
	 * Always reports a directory, whatever exists on disk at this path.
	 */
	public boolean isDirectory() {		
		return true;
	}
}
