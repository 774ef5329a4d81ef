package main.java.encephalon.writers;

import static org.junit.Assert.assertTrue;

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
}
