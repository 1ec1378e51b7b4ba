/*
 * Callback that receives an Action; implementers decide how to handle each kind.
 */
package com.solvalio.action;

public interface ActionVisitor {

	public void visit(Action action);
}
