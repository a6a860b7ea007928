package com.pelviza.workbench.application;

import com.pelviza.stubs.cloud.CloudServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Starts the assembled workbench (target/app) with the test bundle, under {@code xvfb-run -a}
 * where there is no display, runs the named checks of the test bundle and returns all it printed.
 */
public final class WorkbenchRun {

	private WorkbenchRun() {
	}

	/**
	 * @param checks   check classes of com.pelviza.workbench.tests, comma separated
	 * @param jvmArgs  extra JVM options (-D...)
	 * @param progArgs extra program arguments
	 */
	public static String run(String checks, List<String> jvmArgs, String... progArgs) throws Exception {
		Path app = Path.of(System.getProperty("app.dir", "target/app")).toAbsolutePath();
		Path run = Files.createTempDirectory(app.getParent(), "run").toAbsolutePath();
		Path configuration = Files.createDirectories(run.resolve("configuration"));
		Properties config = new Properties();
		try (InputStream in = Files.newInputStream(app.resolve("configuration/config.ini"))) {
			config.load(in);
		}
		config.setProperty("osgi.bundles", config.getProperty("osgi.bundles") + ",reference:file:"
				+ Path.of(System.getProperty("test.bundle")).toAbsolutePath() + "@start");
		config.setProperty("osgi.install.area", app.toUri().toString());
		try (OutputStream out = Files.newOutputStream(configuration.resolve("config.ini"))) {
			config.store(out, null);
		}
		Files.writeString(run.resolve("password"), "test-master-password");
		List<String> command = new ArrayList<>();
		if (System.getenv("DISPLAY") == null)
			command.addAll(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24"));
		command.addAll(List.of("java", "-Xmx1g", "-Dpelviza.checks=" + checks));
		command.addAll(jvmArgs);
		File[] launcher = app.resolve("plugins").toFile().listFiles((d, n) -> n.startsWith("org.eclipse.equinox.launcher-"));
		command.addAll(List.of("-jar", launcher[0].getPath(), "-configuration", configuration.toString(), "-data",
				run.resolve("workspace").toString(), "-eclipse.keyring", run.resolve("keyring").toString(),
				"-eclipse.password", run.resolve("password").toString(), "-pluginCustomization",
				app.resolve("plugin_customization.ini").toString(), "-consoleLog"));
		command.addAll(Arrays.asList(progArgs));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(run.resolve("out.txt").toFile())
				.start();
		if (!process.waitFor(240, TimeUnit.SECONDS)) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
		}
		String output = Files.readString(run.resolve("out.txt"), StandardCharsets.UTF_8);
		System.out.println(output);
		return output;
	}

	/**
	 * The JVM options given, then those that make the workbench trust the cloud stand-in's
	 * certificate (copied into the folder).
	 */
	public static List<String> trustingCloud(Path dir, String... jvmArgs) throws Exception {
		Path trust = dir.resolve("cloud.p12"); //$NON-NLS-1$
		try (InputStream in = CloudServer.class.getResourceAsStream("cloud.p12")) { //$NON-NLS-1$
			Files.copy(in, trust);
		}
		List<String> args = new ArrayList<>(Arrays.asList(jvmArgs));
		args.addAll(List.of("-Djavax.net.ssl.trustStore=" + trust, "-Djavax.net.ssl.trustStoreType=PKCS12", //$NON-NLS-1$ //$NON-NLS-2$
				"-Djavax.net.ssl.trustStorePassword=" + CloudServer.STORE_PASSWORD)); //$NON-NLS-1$
		return args;
	}

	/** Fails unless each check printed PASSED. */
	public static void assertPassed(String output, String... checks) {
		for (String check : checks)
			if (!output.contains("PELVIZA-CHECK " + check + " PASSED"))
				throw new AssertionError(check + " did not pass:\n" + output);
	}

}
