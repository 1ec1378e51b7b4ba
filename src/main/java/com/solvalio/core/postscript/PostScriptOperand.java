/*
 * Holds one literal of a calculator program. execute pushes it unchanged, so a nested procedure
 * lands on the stack for if or ifelse to pop.
 */
package com.solvalio.core.postscript;

import java.util.Stack;

/**
 * A value in a PostScript calculator program (type 4 function): an Integer, Double, Boolean or a
 * nested PostScriptProcedure. Running it pushes the value.
 */
public class PostScriptOperand {
	private Object value;

	public PostScriptOperand(Object value) {
		this.value = value;
	}

	void execute(Stack stack) {
		stack.push(value);
	}
}
