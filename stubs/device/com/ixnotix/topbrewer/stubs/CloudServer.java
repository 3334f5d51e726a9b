/*
 * Stand-in for the cloud the app posts a machine's channel-4 events to (the code's fixed
 * https://cloud.example, which the test JVM's hosts file maps to 127.0.0.1). Plain: HTTPS on
 * 127.0.0.1 port 443 with the key store named by the system property KEY_STORE_PROPERTY (made at
 * build time by keytool, certificate for dns:cloud.example, which the test JVM's trust store
 * trusts), password in KEY_STORE_PASSWORD_PROPERTY. POST /rest/events/<type> records the type and
 * the JSON body and answers 200 with a JSON body naming the type and the bytes received. Told to
 * by failNext, it answers the next requests 500 with a JSON error body instead, as a failing
 * server does, so the app's retry and give-up run (failNextWithoutBody: with no body at all).
 * Requests are served one at a time, and a body over MAX_BODY bytes is refused (413).
 */
package com.ixnotix.topbrewer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer implements Closeable {

	public static final String KEY_STORE_PROPERTY = "topbrewer.cloud.keyStore";
	public static final String KEY_STORE_PASSWORD_PROPERTY = "topbrewer.cloud.keyStorePassword";
	public static final int PORT = 443;
	public static final String EVENTS_PATH = "/rest/events/";
	public static final int MAX_BODY = 64 * 1024;

	/** One request to /rest/events/<type>: its type, its body and the status answered. */
	public static final class Event {
		public final String type;
		public final String body;
		public final int status;

		Event(String type, String body, int status) {
			this.type = type;
			this.body = body;
			this.status = status;
		}

		@Override
		public String toString() {
			return status + " " + type + " " + body;
		}
	}

	private static CloudServer running;

	private final HttpsServer server;
	private final List<Event> events = new ArrayList<>();
	private int failures;
	private int failureStatus;
	private boolean failureWithoutBody;

	/** Starts the server, or returns the one already running in this JVM. */
	public static synchronized CloudServer start() throws IOException, GeneralSecurityException {
		if (running == null) {
			running = new CloudServer();
		}
		return running;
	}

	private CloudServer() throws IOException, GeneralSecurityException {
		char[] password = System.getProperty(KEY_STORE_PASSWORD_PROPERTY, "").toCharArray();
		KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty(KEY_STORE_PROPERTY)), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		// TLS of the first provider: under Robolectric that is Conscrypt, whose EC parameters leave
		// the JDK's own TLS unable to start in the same JVM.
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext(EVENTS_PATH, this::handle);
		server.start();
	}

	/** The requests to /rest/events/ so far, in order, failed ones included. */
	public List<Event> events() {
		synchronized (events) {
			return new ArrayList<>(events);
		}
	}

	/** Answers the next count requests with the given status (500, say) instead of success. */
	public void failNext(int count, int status) {
		synchronized (events) {
			failures = count;
			failureStatus = status;
			failureWithoutBody = false;
		}
	}

	/** As failNext, but the failing answers carry no body. */
	public void failNextWithoutBody(int count, int status) {
		synchronized (events) {
			failNext(count, status);
			failureWithoutBody = true;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String type = exchange.getRequestURI().getPath().substring(EVENTS_PATH.length());
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, 405, "{\"error\":\"POST only\"}");
				return;
			}
			if (!type.matches("[A-Za-z0-9_-]+")) {
				answer(exchange, 404, "{\"error\":\"no such event type\"}");
				return;
			}
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readNBytes(MAX_BODY + 1);
			}
			if (body.length > MAX_BODY) {
				answer(exchange, 413, "{\"error\":\"body over " + MAX_BODY + " bytes\"}");
				return;
			}
			int status;
			boolean withoutBody;
			synchronized (events) {
				status = failures > 0 ? failureStatus : 200;
				withoutBody = failureWithoutBody;
				if (failures > 0) {
					failures--;
				}
				events.add(new Event(type, new String(body, StandardCharsets.UTF_8), status));
			}
			if (status == 200) {
				answer(exchange, 200, "{\"type\":\"" + type + "\",\"received\":" + body.length + "}");
			} else if (withoutBody) {
				exchange.sendResponseHeaders(status, -1);
			} else {
				answer(exchange, status, "{\"error\":\"event " + type + " not stored\"}");
			}
		} finally {
			exchange.close();
		}
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Stops the server. */
	@Override
	public void close() {
		synchronized (CloudServer.class) {
			if (running == this) {
				running = null;
			}
		}
		server.stop(0);
	}
}
