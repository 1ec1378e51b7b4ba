/*
 * Holds a layer's name and a visibility flag that callers may toggle after creation.
 */
package com.solvalio.pdf;

/**
 * An optional content group of a document, shown or hidden as a whole.
 */
public class Layer {
	private String name;
	private boolean visible;

	/**
	 * @param visibility 0 for hidden, anything else for visible
	 */
	public Layer(String name, int visibility) {
		this.name = name;
		// Any nonzero value, such as 2 or -1, means visible.
		this.visible = visibility != 0;
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
