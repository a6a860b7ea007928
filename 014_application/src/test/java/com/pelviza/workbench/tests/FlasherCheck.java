package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import com.pelviza.workbench.ui.WorkbenchUIPlugin;
import com.pelviza.workbench.ui.dialogs.AbstractFlasherDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * J31: the flasher dialog refuses a missing image, flashes the data bundle's image through gdb to
 * the gdb remote target (it prints the image's CRC for UiIT to find in the target's log) and
 * reports success; with a target that does not answer it ends in the launcher's timeout error.
 */
public class FlasherCheck implements Runnable {

	public void run() {
		File image = new File(WorkbenchUIPlugin.getFlasherImagesDirPath(), "image.bin"); //$NON-NLS-1$
		ui(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.pelviza.workbench.examples.ui.updateFlash", null); //$NON-NLS-1$
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		Shell shell = UiChecks.shell("Update Flash", 5000); //$NON-NLS-1$
		ui(() -> {
			AbstractFlasherDialog dialog = (AbstractFlasherDialog) shell.getData();
			check(UiChecks.find(shell, Combo.class).get(0).getItemCount() > 0, "no platform"); //$NON-NLS-1$
			Text imageText = UiChecks.find(shell, Text.class).get(0);
			imageText.setText(new File(image.getParentFile(), "missing.bin").getPath()); //$NON-NLS-1$
			check("Selected image does not exist.".equals(dialog.getErrorMessage()), "missing image: " + dialog.getErrorMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			check(!UiChecks.button(shell, "Start").isEnabled(), "Start enabled for a missing image"); //$NON-NLS-1$ //$NON-NLS-2$
			imageText.setText(image.getPath());
			check(dialog.getErrorMessage() == null && UiChecks.button(shell, "Start").isEnabled(), "image refused"); //$NON-NLS-1$ //$NON-NLS-2$
			Display.getCurrent().asyncExec(() -> UiChecks.press(shell, "Start")); //$NON-NLS-1$
		});
		UiChecks.screenshot("flasher"); //$NON-NLS-1$
		Shell done = UiChecks.shell("Flash updated", 90000); //$NON-NLS-1$
		ui(() -> {
			check(UiChecks.labels(done).contains("written and verified"), UiChecks.labels(done)); //$NON-NLS-1$
			UiChecks.press(done, "OK"); //$NON-NLS-1$
		});
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CRC32 crc = new CRC32();
			crc.update(Files.readAllBytes(image.toPath()));
			System.out.printf("PELVIZA-FLASHED %x %d %08x%n", 0x10000, image.length(), crc.getValue()); //$NON-NLS-1$
			// a target that does not answer: it takes the connection and stays silent
			System.setProperty("pelviza.gdb.target", "127.0.0.1:" + silent.getLocalPort()); //$NON-NLS-1$ //$NON-NLS-2$
			ui(() -> Display.getCurrent().asyncExec(() -> UiChecks.press(shell, "Start"))); //$NON-NLS-1$
			Shell error = UiChecks.shell("Connection error", 40000); //$NON-NLS-1$
			ui(() -> {
				check(UiChecks.labels(error).contains("Error initializing GDBConsole. Timeout."), UiChecks.labels(error)); //$NON-NLS-1$
				UiChecks.press(error, "OK"); //$NON-NLS-1$
			});
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		ui(() -> UiChecks.press(shell, "Exit")); //$NON-NLS-1$
	}
}
