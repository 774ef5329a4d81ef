/*
 * Tests each route with one request through TestServer's helpers: get sends a plain request, and
 * send picks the client address, scope port, request line, body and headers. status and header
 * read the raw response. Each test checks a status and a telling piece of the body, such as
 * request data shown escaped, session ids in X-SID, or stack frames that appear on the private
 * port and not on the public one.
 */
package main.java.encephalon.sample;

import static main.java.encephalon.sample.TestServer.get;
import static main.java.encephalon.sample.TestServer.header;
import static main.java.encephalon.sample.TestServer.send;
import static main.java.encephalon.sample.TestServer.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.java.encephalon.API.scope.Scope;

import org.junit.Test;

/**
 * One request a route, through the server joined as StartServer joins it.
 */
public class RoutesTest {
	/**
	 * Accept-Language naming en-us, one of the listed locales, for requests made with send.
	 */
	private static final String EN = "Accept-Language: en-us";

	/**
	 * Strips all whitespace so table rows match however the writer indents or breaks them.
	 */
	private static String flat(String response) {
		return response.replaceAll("\\s", "");
	}

	@Test
	public void rootIsAnEmptyPlaceholder() throws Exception {
		assertEquals(204, status(get("/")));
	}

	@Test
	public void robotsAreToldToStayAway() throws Exception {
		// The body after the blank line that ends the headers is exactly the two robots lines.
		assertTrue(get("/robots.txt").endsWith("\r\n\r\nUser-Agent: *\r\nDisallow: /\r\n"));
	}

	@Test
	public void faviconIsEmptyAndCachedADay() throws Exception {
		String response = get("/favicon.ico");
		assertEquals(204, status(response));
		// 86400 seconds is one day.
		assertEquals("public, max-age=86400", header(response, "Cache-Control"));
	}

	@Test
	public void resourceGivesTheFileFromTheResourceFolder() throws Exception {
		TestServer.start();
		Files.write(new File(TestServer.resourceFolder, "hello.txt").toPath(), "hello world".getBytes());
		String response = get("/resource/hello.txt");
		assertEquals(200, status(response));
		// The file's bytes follow the header block unchanged.
		assertTrue(response.endsWith("\r\n\r\nhello world"));
	}

	@Test
	public void healthCheck() throws Exception {
		String response = get("/debug/healthCheck");
		assertEquals(200, status(response));
		assertTrue(response.contains("Encephalon<br/>"));
	}

	@Test
	public void typedHealthCheckWritesTheTypeEscaped() throws Exception {
		// %3Cb%3E decodes to <b> as the type segment, which must come back HTML-escaped.
		String response = get("/debug/%3Cb%3E/healthCheck");
		assertEquals(200, status(response));
		assertTrue(response.contains("&lt;b&gt;<br/>"));
	}

	@Test
	public void debugShowsTheRequestOnTheSslScope() throws Exception {
		String response = send("127.0.0.2", Scope.publicSSLPort, "GET /system/debug?q=1", null, EN);
		assertEquals(200, status(response));
		assertTrue(response.contains("<td>Request URL</td>") && response.contains("<td>q=1</td>"));
	}

	@Test
	public void debugPostShowsTheBodyAndHeadersEscaped() throws Exception {
		// The markup in the body and in a header both come back escaped, and the raw header value
		// must not appear.
		String response = send("127.0.0.2", Scope.publicPort, "POST /system/debug", "<b>ping</b>", EN, "X-Mark: <i>m</i>");
		assertEquals(200, status(response));
		assertTrue(flat(response).contains("<td>Body</td><td>&lt;b&gt;ping&lt;/b&gt;</td>"));
		assertTrue(response.contains("<td>&lt;i&gt;m&lt;/i&gt;</td>") && !response.contains("<i>m</i>"));
	}

	@Test
	public void debugLocaleListsTheLocales() throws Exception {
		String response = get("/system/debug/locale");
		assertTrue(response.contains("<td>ja</td>") && response.contains("<td>en-us</td>"));
	}

	@Test
	public void sessionNewGivesANewSessionOnThePrivatePort() throws Exception {
		String old = header(get("/robots.txt"), "X-SID");
		// A request on the private port gets an X-SID different from the one an earlier request
		// received.
		String response = send("127.0.0.2", Scope.privatePort, "GET /system/session/new", null);
		assertEquals(200, status(response));
		assertFalse(old.equals(header(response, "X-SID")));
	}

	@Test
	public void sessionListsSessionsAsJson() throws Exception {
		String sid = header(get("/robots.txt"), "X-SID");
		String response = get("/system/session");
		assertEquals("application/json", header(response, "Content-Type"));
		// The JSON keys sessions by id, and each session carries its own uuid.
		assertTrue(response.contains("\"" + sid + "\":{") && response.contains("\"uuid\":\"" + sid + "\""));
	}

	@Test
	public void sessionPromoteMarksTheSessionAuthorative() throws Exception {
		String response = send("127.0.0.7", Scope.publicPort, "GET /system/session/promote", null);
		// The promoted session shows the authorative flag, the address the request came from, and
		// the same id as its X-SID header.
		assertTrue(response.contains("\"authorative\":true,\"ipAddress\":\"127.0.0.7\",\"uuid\":\"" + header(response, "X-SID")));
	}

	@Test
	public void connectorsAreListedByName() throws Exception {
		String response = get("/system/connectors");
		for (Scope scope : TestServer.PORTS.keySet()) {
			assertTrue(response.contains(scope.name()));
		}
	}

	@Test
	public void threadInfoListsThreads() throws Exception {
		String response = get("/system/threadinfo");
		assertEquals(200, status(response));
		assertTrue(response.contains("<th>Stacktrace</th>") && response.contains("RUNNABLE"));
	}

	@Test
	public void historicalProfilesRenderAfterRequests() throws Exception {
		get("/system/jvm");
		String response = get("/system/historicalprofiles");
		assertEquals(200, status(response));
		// The /system/jvm request made just before is profiled under its method and path, beside
		// the HttpServer.Handle task.
		assertTrue(response.contains("<td>GET /system/jvm</td>") && response.contains("<td>HttpServer.Handle</td>"));
	}

	@Test
	public void methodsListsEveryRoute() throws Exception {
		String response = get("/system/methods");
		assertTrue(response.contains(">GET /system/task/throwable/(requestId)</a>"));
		assertTrue(response.contains(">DELETE /system/debug/echo</a>"));
	}

	@Test
	public void methodShowsQueryStringParametersWithDefaults() throws Exception {
		// %20 is a space, so the method named is GET /system/method; after flat, its method
		// parameter's default GET / reads GET/.
		String response = get("/system/method?method=GET%20/system/method");
		assertTrue(flat(response).contains("<td>method</td><td>String</td><td>GET/</td>"));
	}

	@Test
	public void countMetersShowRequestsInFlight() throws Exception {
		// The request that asks for the meters is itself being served, and the test expects
		// HttpServer.Use to read 1.
		assertTrue(flat(get("/system/countmeters")).contains("<td>HttpServer.Use</td><td>1</td>"));
	}

	@Test
	public void throwGivesThe500PageWithTheStackOnInternalPortsOnly() throws Exception {
		// On the public port the 500 page shows the message but no stack frames, and an unknown
		// path shows none either; the private port request below does show them.
		String response = get("/system/throw");
		assertEquals(500, status(response));
		assertTrue(response.contains("Message: Throw API Called"));
		assertFalse(response.contains("EncephalonSystemHandler.throwException("));
		assertFalse(get("/nope").contains("EncephalonServer.invokeMethod("));
		String internal = send("127.0.0.2", Scope.privatePort, "GET /system/throw", null, EN);
		assertTrue(internal.contains("EncephalonSystemHandler.throwException("));
	}

	@Test
	public void lastRequestLinksEachRowToItsOwnThrowable() throws Exception {
		// A request carrying markup in its query and User-Agent, then a thrown request, so
		// lastrequest has rows to escape and a throwable to link.
		send("127.0.0.2", Scope.publicPort, "GET /robots.txt?q=<s>", null, "User-Agent: <u>agent</u>");
		get("/system/throw");
		String response = send("127.0.0.2", Scope.privatePort, "GET /system/lastrequest", null, EN);
		assertEquals(200, status(response));
		assertTrue(response.contains("<td>&lt;u&gt;agent&lt;/u&gt;</td>") && response.contains("<td>q=&lt;s&gt;</td>"));
		// Each link to a task's throwable carries that task's message as its text, and following
		// the link must show the same text.
		Matcher link = Pattern.compile("<a href=\"(/system/task/throwable/\\d+)\">([^<]*)</a>").matcher(response);
		String newest = null;
		while (link.find()) {
			String throwable = get(link.group(1));
			assertEquals(200, status(throwable));
			assertTrue(throwable.contains("<td>" + link.group(2) + "</td>"));
			newest = link.group(2);
		}
		// After the loop, newest holds the text of the last link, which must be the thrown
		// request's message.
		assertEquals("Throw API Called", newest);
	}

	@Test
	public void echoAnswersEveryMethodWithTheRequest() throws Exception {
		// GET goes without a body; each other method sends one that must be echoed back in a cell.
		for (String method : new String[] { "GET", "POST", "PUT", "DELETE" }) {
			String body = method.equals("GET") ? null : "body-of-" + method;
			String response = send("127.0.0.2", Scope.publicPort, method + " /system/debug/echo?x=1", body, EN, "X-Echo: yes");
			assertEquals(200, status(response));
			assertTrue(flat(response).contains("<td>Method</td><td>" + method + "</td>"));
			assertTrue(response.contains("<td>x=1</td>") && response.contains("X-Echo</td>"));
			assertTrue(body == null || response.contains("<td>" + body + "</td>"));
		}
	}
}
