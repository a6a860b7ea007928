package com.pelviza.stubs.rci;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a device's RCI web service: {@code POST /UE/rci} with a text/xml
 * {@code <rci_request>} body and Basic authentication (401 with a Basic challenge when the
 * credentials are wrong); the body is answered by an {@link RciDevice}. RCIHandler reaches it with
 * the host string {@code 127.0.0.1:PORT}.
 */
public class RciHttpServer implements AutoCloseable {

	private final HttpServer server;

	private RciHttpServer(HttpServer server) {
		this.server = server;
	}

	/**
	 * Starts the service.
	 *
	 * @param host the address to listen on (127.0.0.1).
	 * @param port the port, 0 for a free one.
	 * @param user the user name the device accepts.
	 * @param password its password (empty for none).
	 * @param device the device that answers the requests.
	 * @return the running service; {@link #close()} stops it.
	 * @throws IOException if the port cannot be bound.
	 */
	public static RciHttpServer start(String host, int port, String user, String password, RciDevice device)
			throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/UE/rci", exchange -> {
			try {
				if (!"POST".equals(exchange.getRequestMethod())) {
					send(exchange, 405, "");
				} else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), user, password)) {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"RCI\"");
					send(exchange, 401, "");
				} else {
					String request;
					try (InputStream in = exchange.getRequestBody()) {
						request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
					exchange.getResponseHeaders().set("Content-Type", "text/xml");
					send(exchange, 200, device.reply(request));
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		return new RciHttpServer(server);
	}

	/**
	 * Checks a Basic authorization header; a client that sends the user alone (no colon) is
	 * accepted when the password is empty.
	 */
	static boolean authorized(String header, String user, String password) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return credentials.equals(user + ":" + password) || password.isEmpty() && credentials.equals(user);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
	}

	/**
	 * @return the port the service listens on.
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops the service. */
	@Override
	public void close() {
		server.stop(0);
	}

	/**
	 * Starts a device on 127.0.0.1.
	 *
	 * @param args [port [user [password [folder]]]], defaults 8080, admin, admin, a temporary folder.
	 * @throws IOException if the port cannot be bound.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String user = args.length > 1 ? args[1] : "admin";
		String password = args.length > 2 ? args[2] : "admin";
		Path folder = args.length > 3 ? Path.of(args[3]) : Files.createTempDirectory("rci-device");
		RciHttpServer server = start("127.0.0.1", port, user, password, new RciDevice(folder));
		System.out.println("RCI device on 127.0.0.1:" + server.getPort() + " (files in " + folder + ")");
	}
}
