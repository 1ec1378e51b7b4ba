/*
 * Base type for actions; every subclass reports a fixed type string through getType.
 */
package com.solvalio.action;

public abstract class Action {
	
	public abstract String getType();

}
