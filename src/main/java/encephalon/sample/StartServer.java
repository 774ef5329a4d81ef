/*
 * Starts the server with gzip compression wrapped around a default handler and registers three
 * handlers under URI prefixes. It then opens four connectors named after Scope values: plain HTTP
 * on 8080, 8081 and 8082, and TLS on 8443. Keystore and truststore settings come from the standard
 * javax.net.ssl system properties. start followed by join blocks the main thread until the server
 * stops, and any failure is printed rather than rethrown.
 */
package main.java.encephalon.sample;

import main.java.encephalon.API.scope.Scope;
import main.java.encephalon.handlers.EncephalonCoreHandler;
import main.java.encephalon.handlers.EncephalonSystemHandler;
import main.java.encephalon.handlers.HealthCheckHandler;
import main.java.encephalon.server.DefaultHandler;
import main.java.encephalon.server.EncephalonServer;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class StartServer {
	public static void main(String[] args) throws Exception{
		try{
			EncephalonServer encephalon = EncephalonServer.getInstance();
			GzipHandler gzipHandler = new GzipHandler();
			gzipHandler.setHandler(new DefaultHandler());
			encephalon.setHandler(gzipHandler);
			
			
			//EncephalonHandlerのサーバへの登録
			registerEncephalonHandlers(encephalon);

			// STEP: ポート登録

			ServerConnector publicConnector = new ServerConnector(encephalon);
			publicConnector.setName(Scope.publicPort.name());
			publicConnector.setPort(8080);
			// The accept queue size is the backlog of pending connections held before new ones are
			// refused. The debug port gets a smaller backlog and the TLS port a much larger one.
			publicConnector.setAcceptQueueSize(50);
			encephalon.addConnector(publicConnector);

			ServerConnector privateConnector = new ServerConnector(encephalon);
			privateConnector.setName(Scope.privatePort.name());
			privateConnector.setPort(8081);
			privateConnector.setAcceptQueueSize(50);
			encephalon.addConnector(privateConnector);

			ServerConnector debugConnector = new ServerConnector(encephalon);
			debugConnector.setName(Scope.debugPort.name());
			debugConnector.setPort(8082);
			debugConnector.setAcceptQueueSize(20);
			encephalon.addConnector(debugConnector);
			
			// STEP: SSLポートを登録.
			String keyStorePath = System.getProperty("javax.net.ssl.keyStore");
			String keyStorePass = System.getProperty("javax.net.ssl.keyStorePassword");
			String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
			String trustStorePass = System.getProperty("javax.net.ssl.trustStorePassword");
			System.out.println("Trust Store Path: " + trustStorePath);
			// System.getProperty returns null for unset properties, so missing settings reach the
			// SSL factory as nulls.
			SslContextFactory sslContext = new SslContextFactory(keyStorePath);
			sslContext.setKeyStorePassword(keyStorePass);
			sslContext.setTrustStorePath(trustStorePath);
			sslContext.setTrustStorePassword(trustStorePass);
			
			ServerConnector sslConnector = new ServerConnector(encephalon, sslContext);
			sslConnector.setName(Scope.publicSSLPort.name());
			sslConnector.setPort(8443);
			sslConnector.setAcceptQueueSize(1000);
			encephalon.addConnector(sslConnector);

			encephalon.start();
			// join keeps main waiting for as long as the server runs, which keeps the process
			// alive.
			encephalon.join();
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	/**
	 * Handlers are registered before the connectors are added and before start, inside main's try
	 * block. The core handler takes the empty prefix.
	 */
	protected static void registerEncephalonHandlers(EncephalonServer server) throws Exception{
		server.registerUri("/system", "debug", new EncephalonSystemHandler(server));
		server.registerUri("", "core", new EncephalonCoreHandler(server));
		server.registerUri("/debug", "healthCheck", new HealthCheckHandler(server));
	}
}
