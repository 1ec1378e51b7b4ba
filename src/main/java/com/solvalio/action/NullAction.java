/*
 * Action with no data, whose type string is Null.
 */
package com.solvalio.action;

public class NullAction extends Action {

	public String getType() {
		return "Null";
	}
}
