package com.pelviza.workbench.examples.ui;

import com.pelviza.workbench.ui.views.AbstractMonitoringView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Monitoring view whose target is this machine: CPU load from {@code /proc/stat}, memory from
 * {@code /proc/meminfo}.
 */
public class ExampleMonitoringView extends AbstractMonitoringView {

	/** The view id. */
	public static final String ID = "com.pelviza.workbench.examples.ui.monitoringView"; //$NON-NLS-1$

	/** Busy and total jiffies at the last sample. */
	private long lastBusy, lastTotal;

	@Override
	protected double getCPULoadValue() {
		try {
			String[] cpu = Files.readAllLines(Path.of("/proc/stat")).get(0).trim().split("\\s+"); //$NON-NLS-1$ //$NON-NLS-2$
			long total = 0;
			for (int i = 1; i < cpu.length; i++)
				total += Long.parseLong(cpu[i]);
			// idle and iowait are the fourth and fifth numbers
			long busy = total - Long.parseLong(cpu[4]) - Long.parseLong(cpu[5]);
			double load = total == lastTotal ? 0 : (double) (busy - lastBusy) / (total - lastTotal);
			lastBusy = busy;
			lastTotal = total;
			return load;
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	protected double getTotalMemoryValue() {
		return memInfo("MemTotal:"); //$NON-NLS-1$
	}

	@Override
	protected double getFreeMemoryValue() {
		return memInfo("MemFree:"); //$NON-NLS-1$
	}

	@Override
	protected boolean connectToTarget() {
		return Files.isReadable(Path.of("/proc/stat")); //$NON-NLS-1$
	}

	/** The named /proc/meminfo value in bytes. */
	private static double memInfo(String name) {
		try {
			List<String> lines = Files.readAllLines(Path.of("/proc/meminfo")); //$NON-NLS-1$
			for (String line : lines)
				if (line.startsWith(name))
					return Long.parseLong(line.substring(name.length()).replace("kB", "").trim()) * 1024.0; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			// no value
		}
		return 0;
	}
}
