/*
 * Holds the public, mutable label strings that a locale exposes. Subclasses assign them in their
 * constructors. Any field a subclass leaves alone keeps its bracketed placeholder, so a missing
 * label can be told apart from a real one by that text.
 */
package main.java.encephalon.locale;

public class LocaleBase {
	/**
	 * Unlike every other field, the title does not default to the undefined marker.
	 */
	public String SERVER_TITLE = "[*ENCEPHALON*]";
	public String KV_KEY = "[*UNDEFINED*]";
	public String KV_VALUE= "[*UNDEFINED*]";
	public String REQUEST_CONTEXTPATH = "[*UNDEFINED*]";
	public String REQUEST_SCHEME = "[*UNDEFINED*]";
	public String REQUEST_PROTOCOL = "[*UNDEFINED*]";
	public String REQUEST_QUERYSTRING = "[*UNDEFINED*]";
	public String REQUEST_REQUEST_URL = "[*UNDEFINED*]";
	public String REQUEST_METHOD = "[*UNDEFINED*]";
	public String REQUEST_LOCAL_NAME = "[*UNDEFINED*]";
	public String REQUEST_PATH_TRANSLATED = "[*UNDEFINED*]";
	public String REQUEST_REMOTE_HOST = "[*UNDEFINED*]";
	public String REQUEST_REMOTE_ADDR = "[*UNDEFINED*]";
	public String REQUEST_LOCAL_PORT = "[*UNDEFINED*]";
	public String REQUEST_SERVER_NAME = "[*UNDEFINED*]";
	public String REQUEST_CONTENT_LENGTH = "[*UNDEFINED*]";
	public String REQUEST_PATH_INFO = "[*UNDEFINED*]";
	public String REQUEST_HEADER = "[*UNDEFINED*]";
	
	
}
