/*
 * Action holding a target page index, reported with the type GoTo.
 */
package com.solvalio.action;

public class GoToAction extends Action {
	private int pageIndex;

	public GoToAction(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}
	
	public String getType() {
		return "GoTo";
	}
}
