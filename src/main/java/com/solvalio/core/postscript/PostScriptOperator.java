/*
 * Runs one calculator operator against the shared operand stack. getOperator turns a name into its
 * index in NAMES, and run switches on that index, so the cases and the list order must stay in
 * step: inserting a name shifts every later code. execute reports runtime failures as
 * PDFException, while a PDFException from copy, roll or a nested procedure passes through
 * unchanged.
 */
package com.solvalio.core.postscript;

import com.solvalio.pdf.PDFException;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * An operator of the PostScript calculator (PDF type 4 functions): arithmetic, relational,
 * boolean/bitwise, conditional and stack operators. Integers stay Integer where PostScript keeps
 * them integral; every other number is a Double.
 */
public class PostScriptOperator {
	private static final List NAMES = Arrays.asList(new String[] {
			"abs", "add", "atan", "ceiling", "cos", "cvi", "cvr", "div", "exp", "floor",
			"idiv", "ln", "log", "mod", "mul", "neg", "round", "sin", "sqrt", "sub", "truncate",
			"and", "bitshift", "eq", "ge", "gt", "le", "lt", "ne", "not", "or", "xor",
			"if", "ifelse", "copy", "dup", "exch", "index", "pop", "roll" });

	private final String name;
	private final int code;

	private PostScriptOperator(String name, int code) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Returns the operator of that name, or null when there is none.
	 */
	public static PostScriptOperator getOperator(String name) {
		int code = NAMES.indexOf(name);
		// Each call makes a new instance, and an unknown name gives null.
		return code < 0 ? null : new PostScriptOperator(name, code);
	}

	void execute(Stack stack) throws PDFException {
		try {
			run(stack);
		} catch (RuntimeException e) {
			// stack underflow or an operand of the wrong type
			throw new PDFException("PostScript error in " + name + ": " + e);
		}
	}

	private void run(Stack s) throws PDFException {
		switch (code) {
		case 0: { Object a = s.pop(); s.push(a instanceof Integer ? (Object) Integer.valueOf(Math.abs(((Integer) a).intValue())) : num(Math.abs(d(a)))); break; }
		// Integer sums go through long, so an overflow becomes a Double: 2147483647 1 add pushes
		// 2147483648.0.
		case 1: { Object b = s.pop(), a = s.pop(); s.push(bothInt(a, b) ? intOrReal((long) i(a) + i(b)) : num(d(a) + d(b))); break; }
		// The angle is in degrees from 0 to 360: 1 -1 atan gives 135, and -1 1 atan gives -45 plus
		// 360, which is 315.
		case 2: { double den = d(s.pop()), n = d(s.pop()); double deg = Math.toDegrees(Math.atan2(n, den)); s.push(num(deg < 0 ? deg + 360 : deg)); break; }
		case 3: { Object a = s.pop(); s.push(a instanceof Integer ? a : num(Math.ceil(d(a)))); break; }
		case 4: s.push(num(Math.cos(Math.toRadians(d(s.pop()))))); break;
		case 5: s.push(Integer.valueOf((int) d(s.pop()))); break;
		case 6: s.push(num(d(s.pop()))); break;
		case 7: { double b = d(s.pop()), a = d(s.pop()); s.push(num(a / b)); break; }
		case 8: { double e = d(s.pop()), b = d(s.pop()); s.push(num(Math.pow(b, e))); break; }
		case 9: { Object a = s.pop(); s.push(a instanceof Integer ? a : num(Math.floor(d(a)))); break; }
		// idiv and mod need two Integers. A zero divisor throws ArithmeticException, which execute
		// reports as a PDFException.
		case 10: { int b = i(s.pop()), a = i(s.pop()); s.push(Integer.valueOf(a / b)); break; }
		case 11: s.push(num(Math.log(d(s.pop())))); break;
		case 12: s.push(num(Math.log10(d(s.pop())))); break;
		case 13: { int b = i(s.pop()), a = i(s.pop()); s.push(Integer.valueOf(a % b)); break; }
		case 14: { Object b = s.pop(), a = s.pop(); s.push(bothInt(a, b) ? intOrReal((long) i(a) * i(b)) : num(d(a) * d(b))); break; }
		case 15: { Object a = s.pop(); s.push(a instanceof Integer ? intOrReal(-(long) i(a)) : num(-d(a))); break; }
		// round adds 0.5 and floors, so -2.5 gives -2.0 and 2.5 gives 3.0; an Integer passes
		// through.
		case 16: { Object a = s.pop(); s.push(a instanceof Integer ? a : num(Math.floor(d(a) + 0.5))); break; }
		case 17: s.push(num(Math.sin(Math.toRadians(d(s.pop()))))); break;
		case 18: s.push(num(Math.sqrt(d(s.pop())))); break;
		case 19: { Object b = s.pop(), a = s.pop(); s.push(bothInt(a, b) ? intOrReal((long) i(a) - i(b)) : num(d(a) - d(b))); break; }
		// truncate drops the fraction toward zero through a long cast, so -2.7 gives -2.0.
		case 20: { Object a = s.pop(); s.push(a instanceof Integer ? a : num((double) (long) d(a))); break; }
		case 21: case 30: case 31: {
			Object b = s.pop(), a = s.pop();
			// The first operand decides the kind of result. A Boolean gives the logical result;
			// otherwise both operands must be Integer for the bitwise result, and mixing the two
			// kinds throws ClassCastException.
			if (a instanceof Boolean) {
				boolean x = ((Boolean) a).booleanValue(), y = ((Boolean) b).booleanValue();
				s.push(Boolean.valueOf(code == 21 ? x & y : code == 30 ? x | y : x ^ y));
			} else {
				int x = i(a), y = i(b);
				s.push(Integer.valueOf(code == 21 ? x & y : code == 30 ? x | y : x ^ y));
			}
			break;
		}
		// A positive shift moves left and a negative one moves right with zeros shifted in, so 8
		// -2 bitshift gives 2.
		case 22: { int shift = i(s.pop()), a = i(s.pop()); s.push(Integer.valueOf(shift >= 0 ? a << shift : a >>> -shift)); break; }
		case 23: case 28: {
			Object b = s.pop(), a = s.pop();
			// Numbers compare by value, so 1 eq 1.0 is true; a Boolean equals only the same
			// Boolean and never a number.
			boolean eq = (a instanceof Boolean || b instanceof Boolean) ? a.equals(b) : d(a) == d(b);
			s.push(Boolean.valueOf(code == 23 ? eq : !eq));
			break;
		}
		case 24: { double b = d(s.pop()), a = d(s.pop()); s.push(Boolean.valueOf(a >= b)); break; }
		case 25: { double b = d(s.pop()), a = d(s.pop()); s.push(Boolean.valueOf(a > b)); break; }
		case 26: { double b = d(s.pop()), a = d(s.pop()); s.push(Boolean.valueOf(a <= b)); break; }
		case 27: { double b = d(s.pop()), a = d(s.pop()); s.push(Boolean.valueOf(a < b)); break; }
		case 29: { Object a = s.pop(); s.push(a instanceof Boolean ? (Object) Boolean.valueOf(!((Boolean) a).booleanValue()) : Integer.valueOf(~i(a))); break; }
		// if pops the procedure and then the Boolean, and runs the procedure on the same stack
		// when the Boolean is true.
		case 32: { PostScriptProcedure p = (PostScriptProcedure) s.pop(); if (((Boolean) s.pop()).booleanValue()) p.execute(s); break; }
		case 33: {
			// ifelse pops the else procedure first, then the then procedure, then the condition.
			PostScriptProcedure p2 = (PostScriptProcedure) s.pop(), p1 = (PostScriptProcedure) s.pop();
			(((Boolean) s.pop()).booleanValue() ? p1 : p2).execute(s);
			break;
		}
		// copy duplicates the top n items in order. An n of 0 does nothing, and an n beyond the
		// stack size throws.
		case 34: { int n = i(s.pop()), base = s.size() - n; if (n < 0 || base < 0) throw new PDFException("copy: range"); for (int k = 0; k < n; k++) s.push(s.get(base + k)); break; }
		case 35: s.push(s.peek()); break;
		case 36: { Object b = s.pop(), a = s.pop(); s.push(b); s.push(a); break; }
		// 0 index behaves like dup.
		case 37: { int n = i(s.pop()); s.push(s.get(s.size() - 1 - n)); break; }
		case 38: s.pop(); break;
		case 39: {
			// Item k of the top n moves to position (k + j) mod n: a b c 3 1 roll gives c a b, and
			// a b c 3 -1 roll gives b c a.
			int j = i(s.pop()), n = i(s.pop()), base = s.size() - n;
			if (n < 0 || base < 0) throw new PDFException("roll: range");
			if (n > 0) {
				Object[] top = new Object[n];
				for (int k = 0; k < n; k++)
					top[k] = s.get(base + k);
				for (int k = 0; k < n; k++)
					s.set(base + Math.floorMod(k + j, n), top[k]);
			}
			break;
		}
		}
	}

	private static boolean bothInt(Object a, Object b) {
		return a instanceof Integer && b instanceof Integer;
	}

	/**
	 * Keeps the result an Integer when the long fits in an int, and makes it a Double otherwise.
	 */
	private static Object intOrReal(long v) {
		return (v == (int) v) ? (Object) Integer.valueOf((int) v) : num(v);
	}

	private static Object num(double v) {
		return Double.valueOf(v);
	}

	private static double d(Object o) {
		return ((Number) o).doubleValue();
	}

	/**
	 * Only an Integer passes; a Double such as 2.0 is refused with ClassCastException.
	 */
	private static int i(Object o) {
		if (!(o instanceof Integer))
			throw new ClassCastException("integer expected: " + o);
		return ((Integer) o).intValue();
	}
}
