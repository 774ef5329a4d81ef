/*
 * Tests the rules the server applies to every route. Methods bound to a scope answer 404 on other
 * ports, and path and query arguments either convert or take their defaults. Unknown paths get the
 * 404 page, and concurrent requests each reach their own route. Sessions are tied to both their id
 * and the client address, the locale comes from Accept-Language or the locale query, and resources
 * must stay inside the resource folder.
 */
package main.java.encephalon.sample;

import static main.java.encephalon.sample.TestServer.get;
import static main.java.encephalon.sample.TestServer.header;
import static main.java.encephalon.sample.TestServer.send;
import static main.java.encephalon.sample.TestServer.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import main.java.encephalon.API.scope.Scope;
import main.java.encephalon.server.EncephalonServer;

import org.eclipse.jetty.server.Request;
import org.junit.Test;

/**
 * The rules that every route rests on: scopes, arguments, errors, sessions, locales and the
 * resource folder.
 */
public class RulesTest {

	@Test
	public void scopedMethodsAnswerOnlyOnTheirPorts() throws Exception {
		// Plain get requests reach none of these three, and each answers 404 with the scope
		// message.
		for (String path : new String[] { "/system/session/new", "/system/debug", "/system/lastrequest" }) {
			String response = get(path);
			assertEquals(404, status(response));
			assertTrue(response.contains("(scope) Not Found"));
		}
		// lastrequest is not served on the debug port either.
		assertEquals(404, status(send("127.0.0.2", Scope.debugPort, "GET /system/lastrequest", null)));
	}

	@Test
	public void pathParameterThatDoesNotConvertGivesTheErrorPage() throws Exception {
		// notANumber cannot become the requestId argument, so the request fails with 404 and the
		// error page.
		String response = get("/system/task/throwable/notANumber");
		assertEquals(404, status(response));
		assertTrue(response.contains("Error while building param list"));
	}

	@Test
	public void queryStringArgumentTakesItsDefault() throws Exception {
		String response = get("/system/method");
		assertEquals(200, status(response));
		assertTrue(response.contains("<h1>QueryString Params</h1>") && !response.contains("<td>method</td>"));
		// A key with no value counts as absent.
		assertEquals(200, status(get("/system/method?method&x=1")));
		// This Request's query string is fixed at a&b=1, so the parser can be tested directly: a
		// has no value and takes the default, while b gives 1.
		Request request = new Request(null, null) {
			@Override
			public String getQueryString() {
				return "a&b=1";
			}
		};
		assertEquals("none", EncephalonServer.getOptionalQueryParamString(request, "a", "none"));
		assertEquals("1", EncephalonServer.getOptionalQueryParamString(request, "b", "none"));
	}

	@Test
	public void pathOutsideTheUriTreeGivesThe404Page() throws Exception {
		// /system is only a prefix of routes, and it still gives 404.
		for (String path : new String[] { "/nowhere", "/system/nowhere/deeper", "/system" }) {
			String response = get(path);
			assertEquals(404, status(response));
			assertTrue(response.contains("The requested URI: " + path + " was not found."));
		}
	}

	@Test
	public void concurrentRequestsEachReachTheirOwnRoute() throws Exception {
		// Each route is paired with text that only its own response contains; the eight threads
		// give two per route, and each thread makes 150 requests.
		String[][] routes = { { "/robots.txt", "Disallow" }, { "/system/debug/locale", "<td>ja</td>" },
				{ "/debug/x/healthCheck", "x<br/>" }, { "/system/connectors", "publicPort" } };
		AtomicInteger wrong = new AtomicInteger();
		Thread[] threads = new Thread[8];
		for (int n = 0; n < threads.length; n++) {
			String[] route = routes[n % routes.length];
			threads[n] = new Thread(() -> {
				for (int i = 0; i < 150; i++) {
					try {
						// A response missing its own marker, or a request that throws, counts as
						// wrong.
						if (!get(route[0]).contains(route[1])) {
							wrong.incrementAndGet();
						}
					} catch (Exception e) {
						wrong.incrementAndGet();
					}
				}
			});
			threads[n].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(0, wrong.get());
	}

	@Test
	public void sessionIsKeptByItsIdFromItsOwnAddressOnly() throws Exception {
		String sid = header(send("127.0.0.5", Scope.publicPort, "GET /robots.txt", null), "X-SID");
		// A second request from the same address with no id keeps the same session.
		assertEquals(sid, header(send("127.0.0.5", Scope.publicPort, "GET /robots.txt", null), "X-SID"));
		assertEquals(sid, header(send("127.0.0.5", Scope.publicPort, "GET /system/session/promote", null, "X-SID: " + sid), "X-SID"));
		// A promoted session is replaced for requests without its id, and still kept with it.
		assertNotEquals(sid, header(send("127.0.0.5", Scope.publicPort, "GET /robots.txt", null), "X-SID"));
		assertEquals(sid, header(send("127.0.0.5", Scope.publicPort, "GET /robots.txt", null, "X-SID: " + sid), "X-SID"));
		// The right id sent from another address gets a new session.
		assertNotEquals(sid, header(send("127.0.0.6", Scope.publicPort, "GET /robots.txt", null, "X-SID: " + sid), "X-SID"));
	}

	@Test
	public void localeComesFromTheHeaderOrTheQuery() throws Exception {
		// With ja first in Accept-Language the title is ENCEPHALON, and the locale query below
		// gives the same.
		String ja = send("127.0.0.2", Scope.publicPort, "GET /system/debug/locale", null, "Accept-Language: ja,en-US;q=0.9");
		assertTrue(ja.contains("<title>\r\nENCEPHALON\r\n</title>"));
		assertTrue(get("/system/debug/locale?locale=ja").contains("<title>\r\nENCEPHALON\r\n</title>"));
		String unknown = send("127.0.0.2", Scope.publicPort, "GET /system/debug/locale", null, "Accept-Language: fr");
		// A language with no Localizer fails with 500.
		assertEquals(500, status(unknown));
		assertTrue(unknown.contains("Message: Unable to find Localizer"));
	}

	@Test
	public void resourceOutsideTheFolderIsForbidden() throws Exception {
		TestServer.start();
		File outside = File.createTempFile("outside", ".txt");
		// A symbolic link inside the folder points at a temp file outside it, and serving it gives
		// 403.
		Files.createSymbolicLink(new File(TestServer.resourceFolder, "away").toPath(), outside.toPath());
		assertEquals(403, status(get("/resource/away")));
	}
}
