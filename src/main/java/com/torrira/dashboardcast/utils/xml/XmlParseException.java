/*
 * Checked exception for failures in reading or loading XML input.
 */
package com.torrira.dashboardcast.utils.xml;

public final class XmlParseException extends Exception {

	public XmlParseException() {
		super();
	}

	public XmlParseException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
