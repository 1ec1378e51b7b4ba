/*
 * Calculator-style function: the stream body is parsed into nested procedures at construction,
 * then run on a stack for each evaluation. The constructor feeds tokens to parseToken, which
 * tracks the procedure being filled: braces open and close nested procedures, words become
 * operators, and numbers or booleans become operands. evaluate pushes the clamped inputs, runs the
 * program, and pops the stack back into clipped outputs.
 */
package com.solvalio.function;

import com.solvalio.core.postscript.PostScriptOperand;
import com.solvalio.core.postscript.PostScriptOperator;
import com.solvalio.core.postscript.PostScriptProcedure;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.LookaheadReader;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.parser.Tokenizer;

import java.io.ByteArrayInputStream;
import java.util.Stack;

public class PostScriptFunction extends Function {

	private PostScriptProcedure program;
	
	public PostScriptFunction(PdfStream stream) throws PDFException {
		super(stream);
		
		// This is only a parent holder; the first opening brace creates the real top-level
		// procedure as its child, and that child becomes program.
		PostScriptProcedure current = new PostScriptProcedure(null);
		
		LookaheadReader reader = new LookaheadReader(new ByteArrayInputStream(stream.decodeData()));
		Tokenizer tokenizer = new Tokenizer();
		Object token = tokenizer.nextToken(reader);
		
		while (!(token instanceof Tokenizer.EndOfStream)) {
			current = parseToken(token, current);
			
			// The first procedure produced holds the whole program
			if (program == null) {
				program = current;
			}
			
			token = tokenizer.nextToken(reader);
		}
	}
	
	public float[] evaluate(float[] input) throws PDFException {
		float[] clamped = new float[input.length];
		
		for (int i = 0; i < input.length; i++) {
			clamped[i] = Math.min(Math.max(input[i], domain[i][0]), domain[i][1]);
		}
		
		Stack stack = new Stack();
		
		for (int i = 0; i < input.length; i++) {
			// Inputs are pushed in order, so the last input is on top when the program starts.
			stack.push(new Double(clamped[i]));
		}
		
		program.execute(stack);
		
		float[] result = new float[stack.size()];
		
		// Popping from the top fills result from the last index down, so the bottom of the stack
		// becomes output 0; for example a stack of [0.2, 0.7] gives {0.2, 0.7}.
		for (int i = result.length-1; stack.size() > 0; i--) {
			result[i] = PdfUtil2.toFloat(stack.pop());
			// Range must have at least as many pairs as there are values left on the stack.
			result[i] = Math.min(Math.max(result[i], range[i][0]), range[i][1]);
		}
		
		return result;
	}
	
	public PostScriptProcedure parseToken(Object token, PostScriptProcedure current) throws PDFException {
		if (token instanceof String) {

			if (PdfUtil2.equalsText(token, "{")) {
				return new PostScriptProcedure(current);
			} else if (PdfUtil2.equalsText(token, "}")) {
				// A closing brace adds the finished procedure to its parent as an operand and
				// makes the parent current again.
				if (current.getParent() != null) {
					current.getParent().addOperand(new PostScriptOperand(current));
				}
				return current.getParent();
			} else {
			
				// Any other word must name a known operator; otherwise parsing stops with
				// PDFException.
				PostScriptOperator operator = PostScriptOperator.getOperator((String)token);
				if (operator != null) {
					current.addOperator(operator);
					return current;
				}
				else {
					throw new PDFException("Unrecognized postscript command: " + token);
				}
			}
		}
		else if (token instanceof Integer || token instanceof Double || token instanceof Boolean) {
			current.addOperand(new PostScriptOperand(token));
			return current;
		}
		else {
			throw new PDFException("Unrecognized postscript token: " + token);
		}
	}
}
