package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.pause;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import com.pelviza.workbench.ui.views.AbstractMonitoringView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * The monitoring view samples this machine's CPU load and memory into its charts; the
 * settings dialog refuses a sample rate of 0 and applies rate and time span; the sampled data is
 * saved to a file and loaded back, and capturing starts again after it.
 */
public class MonitoringCheck implements Runnable {

	public void run() {
		AbstractMonitoringView[] view = new AbstractMonitoringView[1];
		ui(() -> {
			try {
				view[0] = (AbstractMonitoringView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView("com.pelviza.workbench.examples.ui.monitoringView"); //$NON-NLS-1$
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			Display.getCurrent().asyncExec(() -> UiChecks.action(view[0], "Monitoring settings").run()); //$NON-NLS-1$
		});
		Shell settings = UiChecks.shell("Monitoring Settings", 5000); //$NON-NLS-1$
		ui(() -> {
			List<Text> texts = UiChecks.find(settings, Text.class);
			texts.get(0).setText("0"); //$NON-NLS-1$
			check(!UiChecks.button(settings, "OK").isEnabled(), "a sample rate of 0 was accepted"); //$NON-NLS-1$ //$NON-NLS-2$
			check(UiChecks.labels(settings).contains("Sample rate must be greater than 0"), UiChecks.labels(settings)); //$NON-NLS-1$
			texts.get(0).setText("200"); //$NON-NLS-1$
			texts.get(2).setText("20"); //$NON-NLS-1$
			UiChecks.press(settings, "OK"); //$NON-NLS-1$
			check(view[0].getSampleRate() == 200 && view[0].getVisibleTime() == 20000, "settings not applied"); //$NON-NLS-1$
			UiChecks.action(view[0], "Start capturing").run(); //$NON-NLS-1$
		});
		pause(2000);
		UiChecks.screenshot("monitoring"); //$NON-NLS-1$
		ui(() -> UiChecks.action(view[0], "Stop capturing").run()); //$NON-NLS-1$
		Object total = UiChecks.field(view[0], AbstractMonitoringView.class, "total"); //$NON-NLS-1$
		try {
			File file = File.createTempFile("monitoring", ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
			ui(() -> UiChecks.call(view[0], AbstractMonitoringView.class, "dumpDataToFile", new Class[] { File.class }, file)); //$NON-NLS-1$
			// saved: a header and "millis, value" lines for the CPU load, the total and the free memory
			List<String> lines = Files.readAllLines(file.toPath());
			int samples = lines.indexOf("# Target Total Memory Serie") - 1; //$NON-NLS-1$
			check(samples >= 4 && lines.size() == 3 + 3 * samples, "samples: " + lines); //$NON-NLS-1$
			String memTotal = Files.readAllLines(Path.of("/proc/meminfo")).get(0).replaceAll("\\D", ""); //$NON-NLS-1$ //$NON-NLS-2$
			for (int i = 1; i <= samples; i++) {
				double load = Double.parseDouble(lines.get(i).split(", ")[1]); //$NON-NLS-1$
				check(load >= 0 && load <= 1, "load " + load); //$NON-NLS-1$
				check(Double.parseDouble(lines.get(samples + 1 + i).split(", ")[1]) == Long.parseLong(memTotal) * 1024.0, //$NON-NLS-1$
						"total memory " + lines.get(samples + 1 + i)); //$NON-NLS-1$
			}
			ui(() -> {
				UiChecks.action(view[0], "Clear data").run(); //$NON-NLS-1$
				check(UiChecks.invoke(total, "getItemCount").equals(0), "not cleared"); //$NON-NLS-1$ //$NON-NLS-2$
				check((Boolean) UiChecks.call(view[0], AbstractMonitoringView.class, "loadDataFromFile", new Class[] { File.class }, file), //$NON-NLS-1$
						"load failed"); //$NON-NLS-1$
				UiChecks.call(view[0], AbstractMonitoringView.class, "setupChartsToLoad", new Class[0]); //$NON-NLS-1$
				check(UiChecks.invoke(total, "getItemCount").equals(samples), "loaded " + UiChecks.invoke(total, "getItemCount")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Object cpuChart = UiChecks.field(view[0], AbstractMonitoringView.class, "cpuChart"); //$NON-NLS-1$
				check(UiChecks.invoke(cpuChart, "getPlot").getClass().getSimpleName().equals("XYPlot"), //$NON-NLS-1$ //$NON-NLS-2$
						"the CPU chart does not show the loaded series"); //$NON-NLS-1$
			});
			UiChecks.screenshot("monitoring-loaded"); //$NON-NLS-1$
			// capturing starts again after the loaded data, in new series, also with the memory chart split
			ui(() -> {
				UiChecks.action(view[0], "Split Memory Chart").run(); //$NON-NLS-1$
				UiChecks.action(view[0], "Start capturing").run(); //$NON-NLS-1$
			});
			pause(1000);
			ui(() -> {
				Object captured = UiChecks.field(view[0], AbstractMonitoringView.class, "total"); //$NON-NLS-1$
				check(view[0].isRunning() && (Integer) UiChecks.invoke(captured, "getItemCount") > 0, "no capture after loading"); //$NON-NLS-1$ //$NON-NLS-2$
				UiChecks.action(view[0], "Stop capturing").run(); //$NON-NLS-1$
			});
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
