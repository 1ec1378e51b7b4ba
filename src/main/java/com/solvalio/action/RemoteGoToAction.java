/*
 * Action pointing at a page index inside the file named by fileName, reported with the type GoToR.
 */
package com.solvalio.action;

public class RemoteGoToAction extends Action {
	private String fileName;
	private int pageIndex;

	public RemoteGoToAction(String fileName, int pageIndex) {
		this.fileName = fileName;
		this.pageIndex = pageIndex;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getType() {
		return "GoToR";
	}
}
