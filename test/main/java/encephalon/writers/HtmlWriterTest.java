/*
 * Checks HtmlWriter pages against the shared EncephalonServer instance, covering the default title
 * and a menu set through static state before a page is built.
 */
package main.java.encephalon.writers;

import static org.junit.Assert.assertTrue;

import java.util.TreeMap;

import main.java.encephalon.server.EncephalonServer;

import org.junit.Test;

public class HtmlWriterTest {

	@Test
	public void pageWithoutALocaleIsWrittenInEnUs() throws Exception {
		HtmlWriter writer = new HtmlWriter(2, EncephalonServer.getInstance());
		writer.h1("Hello");
		String page = writer.getString();
		assertTrue(page.contains("<title>\r\nEncephalon\r\n</title>") && page.contains("<h1>Hello</h1>"));
	}

	@Test
	public void menuNodeWithItsOwnUrlAndChildrenLinksToItsUrl() throws Exception {
		TreeMap<String, String> menu = new TreeMap<>();
		menu.put("X", "/x");
		// "X/A" nests under "X", so the expected link text is only the last segment, "A".
		menu.put("X/A", "/x/a");
		// Runs before the writer is constructed, so the later page picks the menu up from shared
		// static state.
		HtmlWriter.generateMenu(menu);
		String page = new HtmlWriter(2, EncephalonServer.getInstance()).getString();
		assertTrue(page.contains("<a href=\"/x\">X</a>") && page.contains("<a href=\"/x/a\">A</a>"));
	}
}
