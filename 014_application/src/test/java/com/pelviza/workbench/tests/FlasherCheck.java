package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.pause;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import com.pelviza.workbench.core.Hexadecimal;
import com.pelviza.workbench.ui.WorkbenchUIPlugin;
import com.pelviza.workbench.ui.dialogs.AbstractFlasherDialog;
import com.pelviza.workbench.ui.internal.flasher.AbstractFlashTargetHandler;
import com.pelviza.workbench.ui.internal.flasher.AbstractGDBCommandLauncher;
import com.pelviza.workbench.ui.internal.flasher.FlashCommand;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * The flasher dialog refuses a missing image, flashes the data bundle's image through gdb to
 * the gdb remote target (it prints the image's CRC for UiIT to find in the target's log) and
 * reports success; control that comes back on the wait's last round is no timeout; with a target
 * that does not answer it ends in the launcher's timeout error.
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
		pause(500);
		ui(() -> {
			check(Display.getCurrent().getActiveShell() == done, "the flasher took the front from its message"); //$NON-NLS-1$
			check(UiChecks.labels(done).contains("written and verified"), UiChecks.labels(done)); //$NON-NLS-1$
			UiChecks.press(done, "OK"); //$NON-NLS-1$
		});
		lateControl(shell);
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

	/**
	 * Control that comes back on the last round of the dialog's wait is no timeout: the target
	 * (the stand-in, through gdb) runs the command at once, this handler reads it as busy until then.
	 */
	private static void lateControl(Shell shell) {
		Object[] dialog = new Object[1];
		ui(() -> dialog[0] = shell.getData());
		AbstractGDBCommandLauncher launcher;
		try {
			launcher = (AbstractGDBCommandLauncher) Platform.getBundle("com.pelviza.workbench.examples") //$NON-NLS-1$
					.loadClass("com.pelviza.workbench.examples.ui.ExampleGDBCommandLauncher").getConstructor(String.class).newInstance("dev1"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		check(launcher.connect() != null, "gdb: " + launcher.getErrorMessage()); //$NON-NLS-1$
		AbstractFlashTargetHandler late = new AbstractFlashTargetHandler(launcher, Hexadecimal.parseInt(launcher.loadCommandsAreaAddress())) {
			private int reads;

			@Override
			public int getCommandsAreaAddress(String ilmFlasherPath) {
				return getBufferAddress();
			}

			/** The 18th read (this check's, the wait's first, then one per round) is the last round's. */
			@Override
			public byte[] readCommandBuff() {
				byte[] buffer = super.readCommandBuff();
				if (buffer != null && ++reads < 18)
					System.arraycopy("EMB".getBytes(StandardCharsets.US_ASCII), 0, buffer, 0, 3); //$NON-NLS-1$
				return buffer;
			}
		};
		late.readCommandBuff();
		boolean[] sent = new boolean[1];
		Thread send = new Thread(() -> sent[0] = (Boolean) UiChecks.call(dialog[0], AbstractFlasherDialog.class, "sendCommand", //$NON-NLS-1$
				new Class<?>[] { AbstractFlashTargetHandler.class, FlashCommand.class, FlashCommand.class, int.class },
				late, late.newGetSectorsNumberCommand(), null, 0));
		send.start();
		Shell timeout = null;
		while (send.isAlive() && timeout == null)
			timeout = UiChecks.findShell("Timeout.", 1000); //$NON-NLS-1$
		Shell reported = timeout;
		if (reported != null)
			ui(() -> UiChecks.press(reported, "OK")); //$NON-NLS-1$
		launcher.disconnect();
		check(reported == null && sent[0], "control back on the last round reported as a timeout"); //$NON-NLS-1$
	}
}
