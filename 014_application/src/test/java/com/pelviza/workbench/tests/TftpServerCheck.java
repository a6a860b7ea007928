/*
 * Drives the TFTP server view end to end. It writes 1300 random bytes into a temporary folder,
 * sets that folder through the view's Choose Directory dialog, and checks that the preference
 * store and the view both hold it. It then starts the server, fetches the file with a small TFTP
 * client over loopback, compares the bytes, checks the view's log and stops the server. Results of
 * UI-thread lambdas come back through one-element arrays.
 */
package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;
import static com.pelviza.workbench.tests.CheckRunner.pause;
import static com.pelviza.workbench.tests.CheckRunner.ui;

import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.ui.views.tftpserver.TFTPServerView;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * The TFTP server view; its configuration page stores the folder, Start serves it on port 69
 * to a TFTP client on loopback, the view logs the transfer, Stop ends serving.
 */
public class TftpServerCheck implements Runnable {

	public void run() {
		try {
			Path dir = Files.createTempDirectory("tftp"); //$NON-NLS-1$
			// 1300 bytes make two full 512-byte blocks and a last one of 276, so the client loop
			// runs three times and the end on a short block is exercised.
			byte[] content = new byte[1300];
			// The fixed seed gives the same content on every run.
			new Random(3).nextBytes(content);
			Files.write(dir.resolve("image.bin"), content); //$NON-NLS-1$
			IViewPart[] view = new IViewPart[1];
			ui(() -> {
				try {
					view[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(TFTPServerView.TFTPServerViewID);
				} catch (PartInitException e) {
					throw new AssertionError(e);
				}
			});
			// Choose Directory: the configuration page stores the folder.
			IAction choose = action(view[0], "Choose Directory"); //$NON-NLS-1$
			// asyncExec lets the dialog open after this lambda returns, so the UI thread is free
			// while waitShell polls for it.
			ui(() -> Display.getCurrent().asyncExec(choose::run));
			Shell config = ServerPreferencesCheck.waitShell(s -> "TFTP Server Configuration".equals(s.getText())); //$NON-NLS-1$
			ui(() -> {
				find(config, Text.class, null).setText(dir.toString());
				Button ok = find(config, Button.class, IDialogConstants.OK_LABEL);
				check(ok.isEnabled(), "folder refused"); //$NON-NLS-1$
				ok.notifyListeners(SWT.Selection, null);
			});
			String key = TFTPServerView.TFTPServerViewID + "." + TFTPServerView.TFTPServerViewID; //$NON-NLS-1$
			check(dir.toString().equals(WorkbenchPlugin.getDefault().getPreferenceStore().getString(key)), "folder not stored"); //$NON-NLS-1$
			check(dir.toFile().equals(((TFTPServerView) view[0]).getDirectory()), "folder not taken"); //$NON-NLS-1$

			// Start, read the file from port 69 on loopback, Stop.
			ui(() -> action(view[0], "Start").run()); //$NON-NLS-1$
			check(((TFTPServerView) view[0]).isRunning(), "server not running"); //$NON-NLS-1$
			check(Arrays.equals(content, read("image.bin")), "wrong bytes"); //$NON-NLS-1$
			// The pause gives the view time to add the transfer's log entries before they are
			// read.
			pause(300);
			ui(() -> {
				String log = Arrays.toString(((ListViewer) messages(view[0])).getList().getItems());
				check(log.contains("Sending file: image.bin") && log.contains("Send complete: image.bin"), "not logged: " + log); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			});
			ui(() -> action(view[0], "Stop").run()); //$NON-NLS-1$
			check(!((TFTPServerView) view[0]).isRunning(), "server still running"); //$NON-NLS-1$
			pause(300);
			// The port is free again: nothing serves any more.
			new DatagramSocket(69, InetAddress.getLoopbackAddress()).close();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A TFTP client: reads a file from port 69 of this machine. */
	private static byte[] read(String name) throws Exception {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		InetAddress host = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free client port; after 3 seconds without a packet,
		// receive throws, and run turns that into an AssertionError.
		try (DatagramSocket client = new DatagramSocket(0, host)) {
			client.setSoTimeout(3000);
			// Read request: opcode 1 in two bytes, the file name, a zero byte, the mode "octet"
			// for raw bytes, and a final zero byte.
			byte[] request = ("\0\1" + name + "\0octet\0").getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$ //$NON-NLS-2$
			client.send(new DatagramPacket(request, request.length, host, 69));
			// 516 bytes hold a 4-byte header (opcode and block number) plus up to 512 data bytes.
			DatagramPacket data = new DatagramPacket(new byte[516], 516);
			// The loop ends at the first packet shorter than 516 bytes; for 1300 bytes that is the
			// third, carrying 276 data bytes.
			do {
				client.receive(data);
				// The 4 header bytes are skipped, so only file data is kept.
				received.write(data.getData(), 4, data.getLength() - 4);
				// Acknowledgement: opcode 4 followed by the two block-number bytes copied from the
				// data packet. It is sent to the address and port that packet came from, which
				// need not be port 69.
				byte[] ack = { 0, 4, data.getData()[2], data.getData()[3] };
				client.send(new DatagramPacket(ack, 4, data.getAddress(), data.getPort()));
			} while (data.getLength() == 516);
		}
		return received.toByteArray();
	}

	private static IAction action(IViewPart view, String text) {
		IAction[] found = new IAction[1];
		ui(() -> {
			for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
				if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText()))
					found[0] = ((ActionContributionItem) item).getAction();
		});
		check(found[0] != null, "no action " + text); //$NON-NLS-1$
		return found[0];
	}

	private static Object messages(IViewPart view) {
		try {
			// The private message viewer is read from TFTPServerView; run casts it to ListViewer
			// to read its items.
			java.lang.reflect.Field field = TFTPServerView.class.getDeclaredField("messageViewer"); //$NON-NLS-1$
			field.setAccessible(true);
			return field.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Finds a widget of the class (with the text, if given) in the composite. */
	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			// When a text is given, the child is cast to Button, so a text search only suits
			// Button types.
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText())))
				return (T) child;
			// A subtree that holds a match is searched a second time to return it, so the result
			// is the first match in depth-first order.
			if (child instanceof Composite && find((Composite) child, type, text) != null)
				return find((Composite) child, type, text);
		}
		return null;
	}
}
