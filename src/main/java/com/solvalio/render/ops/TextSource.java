package com.solvalio.render.ops;

import com.solvalio.pdf.parser.LineItem;

import java.util.Vector;

public interface TextSource {
	/**
	 * Return a LineItem for the contents of this command.
	 */
	public LineItem getTextLayout();
	
	/**
	 * Appends this command's text runs to runs, tagging each with id.
	 */
	public void collectRuns(int id, Vector runs);
}
