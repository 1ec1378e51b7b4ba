/*
 * Base type whose accept lets a FontProgram visit each parsed part.
 */
package com.solvalio.font.type1.support;

/**
 * A part of a parsed font program that hands itself to the FontProgram visiting it.
 */
abstract class Node {
	abstract void accept(FontProgram fontVisitor);
}
