/*
 * Stand-in for the message server (not rebuilt here). It keeps the messages' times per account
 * and answers get_last_expire_message?account=... with the newest time held for that account
 * ("0" when none). It listens on 127.0.0.1 and is reached as the JVM's HTTP proxy
 * (http.proxyHost / http.proxyPort), so the SDK's own URL stays as it is.
 */
package com.talvora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageServer {
	private final Map<String, Long> mNewest = new ConcurrentHashMap<String, Long>();
	private final HttpServer mServer;

	public MessageServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				int status = 404;
				String body = "";
				if (exchange.getRequestURI().getPath().endsWith("/get_last_expire_message")
						&& query != null && query.startsWith("account=")) {
					Long newest = mNewest.get(query.substring("account=".length()));
					status = 200;
					body = newest == null ? "0" : String.valueOf(newest);
				}
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		});
		mServer.start();
	}

	/** Keeps a message for the account, sent at the given time (seconds). */
	public void addMessage(String account, long time) {
		mNewest.merge(account, time, Math::max);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}
}
