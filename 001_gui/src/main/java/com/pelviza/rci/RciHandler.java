package com.pelviza.rci;

import com.pelviza.addp.devices.IpAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A plain RCI call ({@code POST http://<ip>/UE/rci} with Basic authentication) for code that runs
 * without the workbench. The system property {@value #RCI_PORT_PROPERTY} names another HTTP port,
 * so a run can point it at a device on this machine.
 */
public class RciHandler {

	public static final String RCI_PORT_PROPERTY = "com.pelviza.device.rci.port"; //$NON-NLS-1$

	private RciHandler() {
	}

	/**
	 * Sends an RCI request to a device.
	 * 
	 * @param ip The device address.
	 * @param user The device user.
	 * @param password The user's password.
	 * @param xml The {@code <rci_request>} document.
	 * @return An empty text when the device took the request, else its {@code <rci_reply>}
	 *         document with the errors.
	 * @throws IOException if the device cannot be reached or refuses the credentials.
	 */
	public static String rciRequest(IpAddress ip, String user, byte[] password, String xml) throws IOException {
		String port = System.getProperty(RCI_PORT_PROPERTY);
		URL url = new URL("http://" + ip + (port == null ? "" : ":" + port) + "/UE/rci"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST"); //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Content-Type", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$
			String credentials = user + ":" + new String(password, StandardCharsets.UTF_8); //$NON-NLS-1$
			connection.setRequestProperty("Authorization", "Basic " //$NON-NLS-1$ //$NON-NLS-2$
					+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			try (OutputStream out = connection.getOutputStream()) {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("RCI request refused: HTTP " + connection.getResponseCode()); //$NON-NLS-1$
			String reply;
			try (InputStream in = connection.getInputStream()) {
				reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			return reply.contains("<error") ? reply : ""; //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			connection.disconnect();
		}
	}
}
