/*
 * Supplies the Japanese label set by overwriting, in its constructor, every placeholder string
 * inherited from LocaleBase. The key, value and protocol labels are written in Japanese.
 */
package main.java.encephalon.locale;

public class JP_JP extends LocaleBase{
	public JP_JP() {
		SERVER_TITLE = "ENCEPHALON";
		KV_KEY = "属性";
		KV_VALUE= "属性値";
		REQUEST_PROTOCOL = "プロトコル";
		REQUEST_CONTEXTPATH = "JContext Path";
		REQUEST_SCHEME = "JScheme";
		REQUEST_QUERYSTRING = "JQueryString";
		REQUEST_REQUEST_URL = "JRequest URL";
		REQUEST_METHOD = "JMethod";
		REQUEST_LOCAL_NAME = "JLocal Name";
		REQUEST_PATH_TRANSLATED = "JPath Translated";
		REQUEST_REMOTE_HOST = "JRemote Host";
		REQUEST_REMOTE_ADDR = "JRemote Address";
		REQUEST_LOCAL_PORT = "JLocal Port";
		REQUEST_SERVER_NAME = "JServer Name";
		REQUEST_CONTENT_LENGTH = "JContent Length";
		REQUEST_PATH_INFO = "JPath Info";
		REQUEST_HEADER = "JHeader";
		
	}
}
