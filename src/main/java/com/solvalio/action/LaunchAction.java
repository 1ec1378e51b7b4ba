/*
 * Action holding the name of a file to launch, reported with the type Launch.
 */
package com.solvalio.action;

public class LaunchAction extends Action {
	private String fileName;
	
	public LaunchAction(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getType() {
		return "Launch";
	}
}
