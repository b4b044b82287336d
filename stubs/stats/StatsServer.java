/*
 * Stand-in for the stats server behind UrlConfig.URL_PAY_LOG: a small local server on 127.0.0.1
 * and a free port. It answers each POST to /Log/GpPayStatNew with 200, prints the body and keeps
 * it in bodies. Point UrlConfig.URL_PAY_LOG at payLogUrl().
 */
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StatsServer {
	public final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
	private final HttpServer server;

	public StatsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/Log/GpPayStatNew", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				boolean post = "POST".equals(exchange.getRequestMethod());
				exchange.sendResponseHeaders(post ? 200 : 405, -1);
				exchange.close();
				if (post) {
					System.out.println("stats server received " + body);
					bodies.add(body);
				}
			}
		});
		server.start();
	}

	public String payLogUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/Log/GpPayStatNew";
	}

	public void stop() {
		server.stop(0);
	}
}
