/*
 * Stand-in for the XML tree library's tree exception, which can't be had.
 */
package xml;

public class StructTreeException extends XmlParseException {

	public StructTreeException(String message) {
		super(message);
	}
}
