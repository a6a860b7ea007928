package com.pelviza.stubs.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.pelviza.stubs.addp.AddpStandIn;
import com.pelviza.stubs.rci.RciHttpServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ADDP applet, hosted as a page would host it (AppletHost with the LiveConnect
 * stand-in), discovers the ADDP device stand-ins and configures the first one's cloud server.
 */
class AddpAppletTest {

	@TempDir
	Path folder;

	@Test
	void discoversAndConfiguresDevicesForAPage() throws Exception {
		// the applet sends from this machine's non-loopback IPv4 addresses (to the loopback group)
		boolean sender = false;
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(nic.getInetAddresses()))
				sender |= address instanceof Inet4Address && !address.isLoopbackAddress();
		assumeTrue(sender, "no non-loopback IPv4 address to send from");

		List<AddpStandIn.Device> devices = AddpStandIn.twoDevices(folder);
		try (AddpStandIn standIn = new AddpStandIn(0, devices);
				RciHttpServer rci = RciHttpServer.start("127.0.0.1", 0, "root", "dbps", devices.get(0).getRci())) {
			String page = host(standIn, rci, "found", "00:40:9D:5A:10:01", "root", "dbps", "cloud.test");
			assertTrue(page.contains("JS eval found.newItem({ deviceType:'Pelviza Gateway X4',devConnectwareId: "
					+ "'00000000-00000000-00409DFF-FF5A1001',ipAddress: '127.0.0.1',macAddress: '00:40:9D:5A:10:01'});"), page);
			assertTrue(page.contains("macAddress: '00:40:9D:5A:10:02'"), page);
			assertTrue(page.contains("JS eval addDevicesDlg.discoverComplete(2);"), page);
			assertTrue(page.contains("JS eval devicesTabMediator.cfgOkMessage();"), page);
			assertTrue(devices.get(0).getRci().reply("<query_setting><mgmtconnection/></query_setting>")
					.contains("<serverAddress>en://cloud.test</serverAddress>"));
			assertEquals(1, devices.get(0).getReboots());

			page = host(standIn, rci, "found", "00:40:9D:5A:10:01", "root", "wrong", "other.test");
			assertTrue(page.contains("JS eval devicesTabMediator.cfgFailMessage();"), page);
			assertEquals(1, devices.get(0).getReboots());
		}
	}

	/** Runs the host (under xvfb-run where there is no display) and returns what it printed. */
	private static String host(AddpStandIn standIn, RciHttpServer rci, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		if (System.getenv("DISPLAY") == null)
			command.addAll(List.of("xvfb-run", "-a"));
		command.addAll(List.of("java", "--limit-modules", "java.se", "-Dcom.pelviza.addp.group=127.0.0.1",
				"-Dcom.pelviza.addp.port=" + standIn.getPort(), "-Dcom.pelviza.device.rci.port=" + rci.getPort(),
				"-cp", System.getProperty("java.class.path"), AppletHost.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		byte[] out = process.getInputStream().readAllBytes();
		process.waitFor(60, TimeUnit.SECONDS);
		return new String(out, StandardCharsets.UTF_8);
	}
}
