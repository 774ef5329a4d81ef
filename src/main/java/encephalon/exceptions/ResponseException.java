/*
 * Checked exception whose message is "HTTP Error: ", the status code and a CRLF, followed by the
 * given text.
 */
package main.java.encephalon.exceptions;

public class ResponseException extends Exception {
	private static final long serialVersionUID = 5769187545767368982L;

	public ResponseException(int code, String message) {
		super("HTTP Error: " + code + "\r\n" + message);
	}

	public ResponseException(int code, String message, Throwable cause) {
		super("HTTP Error: " + code + "\r\n" + message, cause);
	}
}
