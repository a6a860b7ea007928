package com.pelviza.workbench.application;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The notification center, its bar and its preference pages in the running workbench. A
 * plain HTTP server on 127.0.0.1 serves the examples' news file and a keys_description file.
 */
class DigiBarIT {

	@Test
	void notificationCenterBarAndPages() throws Exception {
		Path files = Files.createTempDirectory("digibar"); //$NON-NLS-1$
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); //$NON-NLS-1$
		server.createContext("/", exchange -> { //$NON-NLS-1$
			Path file = files.resolve(exchange.getRequestURI().getPath().substring(1));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// no news seen yet
			Files.deleteIfExists(Path.of(System.getProperty("app.dir", "target/app"), //$NON-NLS-1$ //$NON-NLS-2$
					"plugins/com.pelviza.support.digiBar.store/Notification.bin")); //$NON-NLS-1$
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
			Files.writeString(files.resolve("news.txt"), "2026-01-01 10:00|First news|" + url + "item1.html|The first item.\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Files.writeString(files.resolve("item2.html"), "<html><body>Second item</body></html>"); //$NON-NLS-1$ //$NON-NLS-2$
			Files.writeString(files.resolve("keys_description"), "# features\nshortcut ** FeaTuR2\n" //$NON-NLS-1$ //$NON-NLS-2$
					+ "minidescription ** Gold Packages\ndescription ** The gold packages.\n#\n"); //$NON-NLS-1$
			String checks = "NotificationCheck,NotificationPreferencesCheck,KeysCheck,RepositoriesCheck"; //$NON-NLS-1$
			String output = WorkbenchRun.run(checks, List.of("-Dpelviza.news.url=" + url + "news.txt", //$NON-NLS-1$ //$NON-NLS-2$
					"-Dpelviza.test.news=" + files.resolve("news.txt"), "-Dpelviza.test.keys=" + url)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			WorkbenchRun.assertPassed(output, checks.split(",")); //$NON-NLS-1$
		} finally {
			server.stop(0);
		}
	}
}
