/*
 * Action carrying a URI string, reported with the type URI.
 */
package com.solvalio.action;

public class URIAction extends Action {
	private String uri;

	public URIAction(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public String getType() {
		return "URI";
	}
}
