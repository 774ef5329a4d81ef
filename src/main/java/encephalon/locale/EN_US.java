/*
 * Fills in the English label strings inherited from LocaleBase. The constructor assigns all
 * eighteen of them, so none keeps its bracketed placeholder and the class needs no fields of its
 * own.
 */
package main.java.encephalon.locale;

public class EN_US extends LocaleBase{
	public EN_US() {
		SERVER_TITLE = "Encephalon";
		KV_KEY = "Key";
		KV_VALUE= "Value";
		REQUEST_PROTOCOL = "Protocol";
		REQUEST_CONTEXTPATH = "Context Path";
		REQUEST_SCHEME = "Scheme";
		REQUEST_QUERYSTRING = "QueryString";
		REQUEST_REQUEST_URL = "Request URL";
		REQUEST_METHOD = "Method";
		REQUEST_LOCAL_NAME = "Local Name";
		REQUEST_PATH_TRANSLATED = "Path Translated";
		REQUEST_REMOTE_HOST = "Remote Host";
		REQUEST_REMOTE_ADDR = "Remote Address";
		REQUEST_LOCAL_PORT = "Local Port";
		REQUEST_SERVER_NAME = "Server Name";
		REQUEST_CONTENT_LENGTH = "Content Length";
		REQUEST_PATH_INFO = "Path Info";
		REQUEST_HEADER = "Header";
	}
}
