package main.java.encephalon.sample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

import main.java.encephalon.API.scope.Scope;
import main.java.encephalon.server.DefaultHandler;
import main.java.encephalon.server.EncephalonServer;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;

/**
 * Starts EncephalonServer once for the whole test run, joined as StartServer joins it, with one
 * plain HTTP connector named after each Scope entry on a free port, and sends HTTP/1.0 requests to
 * it from a chosen loopback address (sessions are kept per address, and 127.0.0.1 is left out of
 * lastrequest).
 */
public class TestServer {
	public static final Map<Scope, Integer> PORTS = new EnumMap<>(Scope.class);
	public static File resourceFolder;

	public static synchronized void start() throws Exception {
		// A non-empty PORTS means the server is already running; the method is synchronized so
		// concurrent first callers start it only once.
		if (!PORTS.isEmpty()) {
			return;
		}
		resourceFolder = Files.createTempDirectory("encephalon").toFile();
		System.setProperty("aftermath.map.resource", resourceFolder.getPath());
		EncephalonServer server = EncephalonServer.getInstance();
		GzipHandler gzipHandler = new GzipHandler();
		gzipHandler.setHandler(new DefaultHandler());
		server.setHandler(gzipHandler);
		StartServer.registerEncephalonHandlers(server);
		for (Scope scope : new Scope[] { Scope.publicPort, Scope.privatePort, Scope.debugPort, Scope.publicSSLPort }) {
			ServerConnector connector = new ServerConnector(server);
			connector.setName(scope.name());
			// Binding port 0 picks a free port; the socket is closed so the connector can bind
			// that port itself.
			try (ServerSocket free = new ServerSocket(0)) {
				connector.setPort(free.getLocalPort());
			}
			server.addConnector(connector);
			PORTS.put(scope, connector.getPort());
		}
		server.start();
	}

	/**
	 * Sends "METHOD /path" with the given header lines, and a text body when body is not null;
	 * returns the whole response, status line first.
	 */
	public static String send(String from, Scope scope, String request, String body, String... headers) throws Exception {
		start();
		// Binding the local end to from makes the server see that address as the client; local
		// port 0 lets the OS choose.
		try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), PORTS.get(scope), InetAddress.getByName(from), 0)) {
			// HTTP/1.0 makes the server close the connection after replying, which is what lets
			// transferTo reach end of stream.
			StringBuilder sb = new StringBuilder(request).append(" HTTP/1.0\r\n");
			for (String header : headers) {
				sb.append(header).append("\r\n");
			}
			// Content-Length counts UTF-8 bytes, not chars: "é" gives 2.
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			if (body != null) {
				sb.append("Content-Type: text/plain\r\nContent-Length: ").append(bytes.length).append("\r\n");
			}
			OutputStream out = socket.getOutputStream();
			out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.write(bytes);
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			in.transferTo(response);
			return response.toString(StandardCharsets.UTF_8);
		}
	}

	/** A GET in en-us on the public port from 127.0.0.2. */
	public static String get(String path) throws Exception {
		return send("127.0.0.2", Scope.publicPort, "GET " + path, null, "Accept-Language: en-us");
	}

	public static int status(String response) {
		// Characters 9-11 of "HTTP/1.1 200 OK" are the status code, 200.
		return Integer.parseInt(response.substring(9, 12));
	}

	public static String header(String response, String name) {
		// Only the header block is searched, up to the first blank line. Names match
		// case-sensitively, and the first match wins.
		for (String line : response.substring(0, response.indexOf("\r\n\r\n")).split("\r\n")) {
			if (line.startsWith(name + ": ")) {
				return line.substring(name.length() + 2);
			}
		}
		return null;
	}
}
