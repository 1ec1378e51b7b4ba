/*
 * Stand-in for the XML tree library's parse exception, which can't be had.
 */
package xml;

import java.io.IOException;

public class XmlParseException extends IOException {

	public XmlParseException(String message) {
		super(message);
	}
}
