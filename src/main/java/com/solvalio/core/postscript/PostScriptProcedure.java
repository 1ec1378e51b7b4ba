/*
 * A procedure body that holds operands and operators in source order and runs them one after
 * another against one shared stack. getParent returns the procedure given at construction.
 */
package com.solvalio.core.postscript;

import com.solvalio.pdf.PDFException;

import java.util.Stack;
import java.util.Vector;

/**
 * A brace-delimited procedure of a PostScript calculator program (type 4 function). Its operands
 * and operators run in order; a nested procedure is pushed as an operand and run by if / ifelse.
 */
public class PostScriptProcedure {
	private PostScriptProcedure parent;
	private Vector items = new Vector();

	public PostScriptProcedure(PostScriptProcedure parent) {
		this.parent = parent;
	}

	public PostScriptProcedure getParent() {
		return parent;
	}

	public void addOperand(PostScriptOperand operand) {
		items.add(operand);
	}

	public void addOperator(PostScriptOperator operator) {
		items.add(operator);
	}

	/**
	 * Items run strictly in order. The first failing operator throws and leaves the stack as it
	 * stood at that point.
	 */
	public void execute(Stack stack) throws PDFException {
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof PostScriptOperand)
				((PostScriptOperand) item).execute(stack);
			else
				((PostScriptOperator) item).execute(stack);
		}
	}
}
