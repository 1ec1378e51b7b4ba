/*
 * Node subclass whose accept hands itself to the FontProgram's visit method.
 */
package com.solvalio.font.type1.support;

public class Leaf extends Node {
	Leaf() {
		super();
	}

	@Override
	void accept(FontProgram fontVisitor) {
		fontVisitor.visit(this);
	}
}
