package com.pelviza.workbench.examples.ui;

import com.pelviza.workbench.core.Hexadecimal;
import com.pelviza.workbench.ui.WorkbenchUIPlugin;
import com.pelviza.workbench.ui.dialogs.AbstractFlasherDialog;
import com.pelviza.workbench.ui.internal.FileUtils;
import com.pelviza.workbench.ui.internal.flasher.AbstractFlashTargetHandler;
import com.pelviza.workbench.ui.internal.flasher.AbstractGDBCommandLauncher;
import com.pelviza.workbench.ui.internal.flasher.FlashCommand;
import com.pelviza.workbench.ui.internal.flasher.FlashLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * Flasher dialog that writes the image through gdb to the target's flash, after the boot
 * loader's sectors, and reads it back to verify it.
 */
public class ExampleFlasherDialog extends AbstractFlasherDialog {

	/** Title of the message that reports a finished flash. */
	public static final String DONE_TITLE = "Flash updated"; //$NON-NLS-1$

	/**
	 * @param shell the parent shell
	 */
	public ExampleFlasherDialog(Shell shell) {
		super(shell, "Update Flash", "Update Flash", "Write an image to the flash of the target.", IMessageProvider.NONE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		setSize(WIDTH, HEIGHT, MINIMUM_WIDTH, MINIMUM_HEIGHT);
	}

	@Override
	public void fillPlatforms() {
		platforms.setItems(platformNames());
		platforms.select(0);
	}

	/** The platforms: the flasher images (platform.elf) of the data bundle, sorted. */
	static String[] platformNames() {
		String[] names = new File(WorkbenchUIPlugin.getFlasherImagesDirPath()).list((d, n) -> n.endsWith(AbstractGDBCommandLauncher.ELF_EXTENSION));
		for (int i = 0; i < names.length; i++)
			names[i] = names[i].substring(0, names[i].length() - AbstractGDBCommandLauncher.ELF_EXTENSION.length());
		Arrays.sort(names);
		return names;
	}

	@Override
	public void handleUpdate() {
		final String image = imagePath, platform = selectedPlatform;
		final boolean write = program, verify = verifyAfterFlash;
		disableWidgets();
		try {
			run(true, false, (IProgressMonitor monitor) -> {
				monitor.beginTask("Updating the flash with " + image, IProgressMonitor.UNKNOWN); //$NON-NLS-1$
				if (flash(image, platform, write, verify))
					WorkbenchUIPlugin.getStandardDisplay().syncExec(() -> showInformation(DONE_TITLE,
							(write ? "The image was written" : "The flash holds the image") + (verify && write ? " and verified." : "."))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				monitor.done();
			});
		} catch (InvocationTargetException | InterruptedException e) {
			showError("Flash error", String.valueOf(e.getCause())); //$NON-NLS-1$
		}
	}

	/**
	 * Flashes the image: finds the commands area, reads the layout, allocates RAM for the image,
	 * loads it there, writes it to the image sectors and reads it back to compare.
	 * 
	 * @return true on success; each failure has shown its error
	 */
	private boolean flash(String image, String platform, boolean write, boolean verify) {
		ExampleGDBCommandLauncher launcher = new ExampleGDBCommandLauncher(platform);
		if (launcher.connect() == null) {
			showError("Connection error", launcher.getErrorMessage()); //$NON-NLS-1$
			return false;
		}
		try {
			ExampleFlashTargetHandler handler = new ExampleFlashTargetHandler(launcher);
			handler.setBufferAddress(handler.getCommandsAreaAddress(image));
			if (handler.getBufferAddress() == -1 || handler.readCommandBuff() == null) {
				showError("Connection error", "The target does not answer: " + launcher.getErrorMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
			byte[] data = Files.readAllBytes(new File(image).toPath());
			File ram = new File(AbstractGDBCommandLauncher.WORKING_DIR + "ram" + BIN_EXTENSION); //$NON-NLS-1$
			Files.write(ram.toPath(), data);
			if (!execute(handler, handler.newGetFlashLayoutCommand()))
				return false;
			FlashLayout layout = handler.getFlashLayout();
			int sector = layout.getImageStartingSector();
			if (data.length > layout.getImageMaxSize()) {
				showError("Image too big", "The image needs " + data.length + " bytes, the flash holds " + layout.getImageMaxSize() + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				return false;
			}
			int offset = layout.getSector(sector).getOffset();
			if (!execute(handler, handler.newAllocateMemoryCommand(data.length)))
				return false;
			if (write && (!launcher.loadFileToRam(Hexadecimal.valueOf(handler.getDataAddress()), ram)
					|| !execute(handler, handler.newWriteFlashImageCommand(sector, offset, data.length, handler.getDataAddress(),
							FlashCommand.WRITE_ERASE_AS_NEEDED))))
				return false;
			if (verify) {
				if (!execute(handler, handler.newReadFlashCommand(sector, offset, data.length, handler.getDataAddress())))
					return false;
				if (!Arrays.equals(data, handler.getDataRead())) {
					showError("Verify error", "The flash does not hold the image."); //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}
			}
			return execute(handler, handler.newFreeMemoryCommand());
		} catch (IOException e) {
			showError("Flash error", e.toString()); //$NON-NLS-1$
			return false;
		} finally {
			launcher.disconnect();
		}
	}

	/** Sends the command and handles the target's answer; a command without its parameters on the target is an error. */
	private boolean execute(AbstractFlashTargetHandler handler, FlashCommand command) {
		if (command == null) {
			showError("Flash error", "The command parameters could not be written to the target."); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return sendCommand(handler, command, null, 0) && handler.processBuffer();
	}

	/** Describes the selected image. */
	@Override
	public void handleLinkPressed() {
		showInformation("Selected images", imagePath + ": " + new File(imagePath).length() + " bytes, platform " + selectedPlatform); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String preLaunchCheck() {
		return ""; //$NON-NLS-1$
	}

	/** Interrupts the target: gdb hands SIGINT on to it, then shows its prompt. */
	@Override
	public void suspend(AbstractGDBCommandLauncher launcher) {
		try {
			new ProcessBuilder("kill", "-INT", String.valueOf(launcher.getProcess().pid())).start().waitFor(); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException | InterruptedException e) {
			showError("Flash error", e.toString()); //$NON-NLS-1$
		}
		launcher.sendCommand(null, launcher.getPrompt(), launcher.getTimeOut());
	}
}
