package com.solvalio.render.ops;

import com.solvalio.pdf.parser.TextPath;

import java.util.Vector;

public interface TextSource {
	/**
	 * Return a TextPath for the contents of this command.
	 */
	public TextPath getTextLayout();
	
	/**
	 * Appends this command's text runs to runs, tagging each with id.
	 */
	public void collectRuns(int id, Vector runs);
}
