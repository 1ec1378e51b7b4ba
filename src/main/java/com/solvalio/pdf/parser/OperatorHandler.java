/*
 * Callback contract for content-stream handling: process receives an Operator with the Stack
 * holding its operands, and may signal failure with PDFException.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Operator;

import java.util.Stack;

/**
 * Handles an operator together with its operand stack.  It is up to the implementing
 * class to provide functionality for the operator being encountered.
 *
 */
public interface OperatorHandler {
	public void process(Operator operator, Stack operands) throws PDFException;
}
