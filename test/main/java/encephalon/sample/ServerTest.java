/*
 * Checks that the server starts and renders a page through its template: the JVM page answers 200
 * with the Encephalon title, a link to lastrequest and its free memory line.
 */
package main.java.encephalon.sample;

import static main.java.encephalon.sample.TestServer.get;
import static main.java.encephalon.sample.TestServer.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerTest {

	@Test
	public void startsAndRendersAPageThroughTheTemplate() throws Exception {
		String response = get("/system/jvm");
		assertEquals(200, status(response));
		assertTrue(response.contains("<title>\r\nEncephalon\r\n</title>"));
		assertTrue(response.contains("href=\"/system/lastrequest\""));
		assertTrue(response.contains("Free: ("));
	}
}
