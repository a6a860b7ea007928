/*
 * Turns a single MCI session into blocking request/response operations on one device. Most
 * operations build a request frame, send it plus an end-of-stream (EOS) frame through sendCommand,
 * and poll until the session's listener callbacks fill in the answer. As the session's channel
 * listener, frameReceived hands each incoming frame to the matching pending command in the shared
 * commands list; frames that match no command are collected as notifications, which process
 * themselves once their EOS arrives. Most failures come back as null, false or an empty array,
 * with a text left in errorMessage that each layer prefixes with its own context. Firmware updates
 * store images, apply them and may wait through a device restart for an apply notification.
 */
package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.mci.MCISessionsManager;
import com.pelviza.workbench.mci.internal.MCICommand;
import com.pelviza.workbench.mci.internal.MCIFileParser;
import com.pelviza.workbench.mci.internal.MCIUpdateFirmwareWriter;
import com.pelviza.workbench.mci.internal.MCIUploadFileWriter;
import com.pelviza.workbench.mci.internal.notification.core.MCINotification;
import com.pelviza.workbench.mci.utils.ByteArrayUtils;
import com.pelviza.workbench.rci.RCIResponseParser;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.rci.utils.RCIUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.JDOMException;

/**
 * Implements IChannelListener so the session can deliver received frames, disconnect events and
 * protocol errors to this object; the constructor that takes a session registers it at once, and
 * the other constructors wait for openConnection.
 */
public class MCIDevice implements IChannelListener {

	// Constants.

	public static final String TYPE_KEY = "type";
	/**
	 * Together with TYPE_KEY, these are the keys of the map getPathStatus returns: the first
	 * character of the status string goes under TYPE_KEY and the rest under SIZE_KEY.
	 */
	public static final String SIZE_KEY = "size";

	/**
	 * These names are registered with MCISessionsManager around long operations and removed
	 * afterwards; the download and upload entries have the remote path or local file name
	 * appended, so concurrent transfers each get their own entry.
	 */
	public static final String REBOOT_PROCESS_NAME = "reboot";
	public static final String UPDATE_FIRMWARE_PROCESS_NAME = "update firmware";
	public static final String STORE_FIRMWARE_PROCESS_NAME = "store firmware";
	public static final String APPLY_FIRMWARE_PROCESS_NAME = "apply firmware";
	public static final String UPDATE_XBEE_FIRMWARE_PROCESS_NAME = "update XBee firmware";
	public static final String DOWNLOAD_FILE_PROCESS_NAME = "download file";
	public static final String UPLOAD_FILE_PROCESS_NAME = "upload file";

	/**
	 * Default wait in seconds for every overload that takes no timeout; sendCommand turns it into
	 * a millisecond deadline.
	 */
	private static final int COMMAND_TIMEOUT = 40; // seconds

	/**
	 * Bounds and rate, in seconds, for getMaxTransferTimeout and getMaxUpgradeTimeout; the factor
	 * is seconds per 1000 bytes, and TRANSFER_MIN_TIMEOUT is multiplied by 12 to give the 360
	 * seconds that getMaxUpgradeTimeout adds.
	 */
	private static final int TRANSFER_MAX_TIMEOUT = 600;
	private static final int TRANSFER_MIN_TIMEOUT = 30;
	private static final double TRANSFER_TIMEOUT_FACTOR = 0.07;
	/**
	 * Upper cap applied by getMaxUpgradeTimeout.
	 */
	private static final int UPGRADE_MAX_TIMEOUT = 720;
	private static final int UPGRADE_MIN_TIMEOUT = 120;

	// Variables.

	private MCISession session;

	/**
	 * Commands still waiting for an answer; frameReceived searches it to route frames. A
	 * CopyOnWriteArrayList lets frameReceived iterate while sendCommand, uploadFile or
	 * storeFirmwareFile add and remove entries, without a ConcurrentModificationException.
	 */
	private List<MCICommand> commands = new CopyOnWriteArrayList<MCICommand>();

	/**
	 * Set by disconnectEvent and closeConnection and read by the wait loop in sendCommand, which
	 * aborts and clears it; both connection methods reset it.
	 */
	private boolean disconnectFlag = false;

	/**
	 * Kept apart from the session so getLocalPort answers without asking it.
	 */
	private String comPort;

	/**
	 * Text of the last failure; sendCommand and checkSessionRunning reset it to empty, so callers
	 * can tell whether the failure already left a message or whether they must fall back to the
	 * session's own error text.
	 */
	private String errorMessage = "";

	/**
	 * Frames that arrived outside any pending command, kept until their EOS completes them;
	 * openConnection and startConnection clear the list, so notifications from an earlier
	 * connection are dropped.
	 */
	private List<MCINotification> notifications = new CopyOnWriteArrayList<MCINotification>();


	// Constructors.

	public MCIDevice(MCISession session) {
		// Wraps a session that already exists and subscribes right away, so frames are routed even
		// before openConnection is called.
		this.session = session;
		this.comPort = session.getLocalPort();
		session.addChannelListener(this);
	}

	public MCIDevice(String comPort, int remotePort) {
		// Creates a fresh session; this device is added as listener only when a connection is
		// opened.
		this.session = new MCISession(comPort, remotePort);
		this.comPort = comPort;
	}

	public MCIDevice(String comPort) {
		// Remote port 3 is the default used when none is given.
		this(comPort, 3);
	}

	public MCIDevice(String comPort, int remotePort, int baudrate,
			int dataBits, int stopBits, int parity) {
		// The serial line parameters are passed to the new session unchanged.
		this.session = new MCISession(comPort, remotePort, baudrate, dataBits,
				stopBits, parity);
		this.comPort = comPort;
	}

	// Methods.

	public synchronized boolean openConnection() {
		// Waits up to 5 seconds for the session to start.
		return openConnection(5);
	}

	public synchronized boolean openConnection(int timeout) {
		// Clears the disconnect flag and stale notifications on every call, even when the session
		// is already running.
		disconnectFlag = false;
		notifications.clear();

		// Check if the session is already opened, in this case return true
		// and add this device as channel listener.
		if (session.isRunning()) {
			// An already running session is reused as it is; only the listener registration is
			// done.
			session.addChannelListener(this);
			return true;
		}

		// Try to start the session, or re-synchronize it if that fails.
		if (!session.start(timeout)
				&& !getMCISession().isRunning()
				&& !getMCISession().reSynchronize(timeout)) {
			// Reached only when all three steps fail: start failed, the session still isn't
			// running, and reSynchronize also failed. Because of short-circuit evaluation,
			// reSynchronize runs only when both earlier steps failed.
			errorMessage = "Device connection error > " + session.getErrorMessage();
			return false;
		}

		// If everything went fine the session is running, then return true.
		disconnectFlag = false;
		// The listener is added only after the session runs, so no frames reach this device from a
		// session that failed to start.
		session.addChannelListener(this);
		return true;
	}

	/**
	 * A plain start attempt with no check for a running session and no resynchronize fallback;
	 * waitForFirmwareApply calls it repeatedly while the device restarts. Each call clears
	 * notifications, so only notifications that arrive after the successful connect are kept.
	 */
	private synchronized boolean startConnection(int timeout) {
		disconnectFlag = false;
		notifications.clear();

		// Try to start the session.
		if (!session.start(timeout)) {
			errorMessage = "Device connection error > " + session.getErrorMessage();
			return false;
		}

		// If everything went fine the session is running, then return true.
		session.addChannelListener(this);
		return true;
	}

	/**
	 * Closes without forcing.
	 */
	public void closeConnection() {
		closeConnection(false);
	}

	public void closeConnection(boolean force) {

		// Acts only on a running session. The flag is set before stopping, so a wait loop in
		// sendCommand on another thread returns null within one poll instead of waiting for its
		// deadline.
		if (session.isRunning()) {
			disconnectFlag = true;
			session.closeSessionAndStop();
			session.removeChannelListener(this);
		}
	}

	/**
	 * Reflects the session state only; it says nothing about whether the device answers.
	 */
	public boolean isConnected() {
		return session.isRunning();
	}

	/**
	 * Uses the default COMMAND_TIMEOUT.
	 */
	private ArrayList<MCIFrame> sendFrameCommand(MCIFrame requestFrame) {
		return sendFrameCommand(requestFrame, COMMAND_TIMEOUT);
	}

	/**
	 * Returns the answer frames of a completed command, or null when sendCommand failed for any
	 * reason; callers then read errorMessage.
	 */
	private ArrayList<MCIFrame> sendFrameCommand(MCIFrame requestFrame,
			int timeout) {

		MCICommand command = sendCommand(requestFrame, timeout);
		if (command != null)
			return command.getAnswer();

		return null;
	}

	/**
	 * Blocking request: opens the session if needed, registers the command, writes the request and
	 * an EOS frame, then polls every 100 ms until the command completes, the deadline passes, a
	 * protocol error marks the command, or a disconnect is flagged. It returns the completed
	 * command, or null with errorMessage set.
	 */
	private MCICommand sendCommand(MCIFrame requestFrame, int timeout) {

		long deadLine;

		// Cleared first so that a message found after a failure belongs to this command.
		resetErrorMessage();

		// Open the connection if needed.
		if (!checkSessionRunning(timeout))
			return null;

		// The command is added to the list before anything is written, so an answer that arrives
		// quickly is never missed by frameReceived.
		MCICommand command = new MCICommand(requestFrame, getMCISession());

		// Add the command to the list of commands to wait for an answer.
		commands.add(command);

		// Send the new frame.
		if (!session.writeFrame(requestFrame)) {
			// Removed on a write failure so that no abandoned command keeps capturing frames for
			// its channel.
			commands.remove(command);
			return null;
		}

		// Once the -request- message frame was sent,
		// send the EOS BEFORE waiting for any answer.
		if (!session.writeFrame(MCIFrame.newEOSFrame(requestFrame.getChannel()))) {
			// The EOS goes out right after the request and before any waiting; without it the
			// exchange for this channel isn't closed from this side.
			commands.remove(command);
			return null;
		}

		// Deadline in milliseconds; timeout 40 gives now + 40000. The product is computed in int,
		// so timeout must stay below 2147483 seconds to fit.
		deadLine = new Date().getTime() + (timeout * 1000);

		// Wait for the response or until time-out.
		while (true) {
			// Check if the command has been completed.
			if (command.isComplete()) {
				// frameReceived fills the command's answer and EOS; once isComplete reports true,
				// the command leaves the pending list and is returned.
				commands.remove(command);
				return command;
			}

			// Debug level 4 shows the remaining whole seconds. The loop exits on the deadline or
			// on an error set by errorOnProtocol; a disconnect returns at once.
			session.printDebug(4,
					"Waiting for answer (remaining " + (int)(deadLine - new Date().getTime()) / 1000 +
					") for " + requestFrame.toString());
			// Check for time-out or an error in the command.
			if (new Date().getTime() > deadLine || thereIsErrorOnCommand(command))
				break;
			// Check if the session was disconnected.
			if (disconnectFlag) {
				// The flag is consumed here so that the next command doesn't abort immediately;
				// the reason is taken from the session.
				disconnectFlag = false;
				errorMessage = session.getErrorMessage();
				commands.remove(command);
				return null;
			}

			// Check every 100 msecs for response frame.
			try {
				// An interrupt is swallowed and polling goes on until one of the exit conditions
				// holds.
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}

		// Set the time-out message if there was no error in the command.
		if (!thereIsErrorOnCommand(command)) {
			// A timeout message is set only when the command has no error of its own; any earlier
			// errorMessage is appended so its cause isn't lost.
			if (errorMessage != null && errorMessage.length() != 0)
				command.setErrorMessage("Timeout while executing command > " + errorMessage);
			else
				command.setErrorMessage("Timeout while executing command");
		}

		// Both timeout and protocol-error exits end here: the command is dropped and its message
		// becomes errorMessage, which is logged at debug level 1.
		commands.remove(command);
		errorMessage = command.getErrorMessage();
		session.printDebug(1, errorMessage);
		return null;
	}

	/**
	 * A command counts as failed once it holds a non-empty error message, as errorOnProtocol sets
	 * for every pending command.
	 */
	private boolean thereIsErrorOnCommand(MCICommand command) {
		if (command.getErrorMessage() != null && command.getErrorMessage().length() > 0)
			return true;
		return false;
	}

	/**
	 * Drops every stored notification whose frame has both the given channel and command id;
	 * applyFirmwareFile passes 10 and 2. Matches are collected first and removed afterwards.
	 */
	private void removeNotifications(int channel, int command) {

		// Guards a null list.
		if (notifications == null)
			return;

		ArrayList<MCINotification> toRemove = new ArrayList<MCINotification>();

		for (int i = 0; i < notifications.size(); i++) {
			if (notifications.get(i).getFrame().getChannel() == channel &&
					notifications.get(i).getFrame().getCommand() == command) {
				toRemove.add(notifications.get(i));
			}
		}

		for (MCINotification notification : toRemove)
			notifications.remove(notification);
	}

	private void removeProcessedNotifications() {
		if (notifications == null)
			return;
		for (int i = 0; i < notifications.size(); i++)
			removeProcessedNotification(notifications.get(i));
	}

	/**
	 * Removes the notification only if it reports itself processed; null or unprocessed
	 * notifications stay in the list.
	 */
	public void removeProcessedNotification(MCINotification notification) {
		if (notification != null && notification.isProcessed())
			notifications.remove(notification);
	}

	/**
	 * Opens the connection if it is not already open.
	 * 
	 * @return true if the session is running, false if there was an error
	 *         while starting it.
	 */
	private boolean checkSessionRunning(int timeout) {
		// Resets errorMessage and then opens the connection, so a false result leaves
		// openConnection's error text behind.
		resetErrorMessage();
		return openConnection(timeout);
	}

	private void resetErrorMessage() {
		errorMessage = "";
	}

	/**
	 * Holds the text of the most recent failure, or an empty string after a reset.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Listener callback: it only raises the flag, and a waiting sendCommand reacts on its next 100
	 * ms poll.
	 */
	public void disconnectEvent() {
		disconnectFlag = true;
	}

	/**
	 * Routes each incoming frame. A frame goes to every pending command on the same channel: EOS
	 * frames match by channel alone, and other frames also need the command id. Only frames that
	 * match no command become notifications.
	 */
	public void frameReceived(MCIFrame frame) {

		// Invalid frames are ignored completely.
		if (!frame.isValid())
			return;

		boolean cmdWaiting = false;

		// If several pending commands share a channel, each of them receives the frame.
		for (MCICommand command : commands) {
			if (frame.getChannel() == command.getChannel() && frame.isEOSFrame()) {
				command.setEOSReceived(frame);
				cmdWaiting = true;
			} else if (frame.getChannel() == command.getChannel() &&
					frame.getCommand() == command.getCommandId()) {
				command.addAnswerFrame(frame);
				cmdWaiting = true;
			}
		}

		// A frame taken by any command is never also stored as a notification.
		if (cmdWaiting)
			return;

		// Check for notifications only if there is no currently pending command.
		if (frame.getChannel() != 0
				&& frame.getChannel() != 2
				&& frame.getChannel() != 7
				&& !MCISession.isPythonDebugDataReceivedFrame(frame)
				&& !MCISession.isPythonDaemonConnectedFrame(frame)
				&& !MCISession.isPythonDaemonDisconnectedFrame(frame)) {
			// Frames on channels 0, 2 and 7 and the Python debug and daemon frames recognised by
			// MCISession are never stored; everything else goes to handleNotifications.
			handleNotifications(frame);
		}
	}

	/**
	 * Sent frames aren't needed by this device.
	 */
	public void frameSent(MCIFrame frame) {
		// Not used.
	}

	public int getSubscribedChannel() {
		return -1;
	}

	/**
	 * Records the error and marks every pending command failed, so each waiting sendCommand breaks
	 * out on its next poll instead of waiting for its timeout.
	 */
	public void errorOnProtocol(String error) {
		this.errorMessage = error;

		for (MCICommand command : commands)
			command.setErrorMessage(error);
	}

	/**
	 * A non-EOS frame always starts a new notification. An EOS frame completes the first
	 * incomplete notification on its channel, in list order, and processes it at once; an EOS with
	 * no open notification on its channel is dropped.
	 */
	private void handleNotifications(MCIFrame frame) {

		// Check if it is an EOS frame.
		if (frame.isEOSFrame()) {
			// Find the notification to set the EOS.
			for (MCINotification notification : notifications) {
				if (frame.getChannel() == notification.getChannel()) {
					// Already complete notifications are skipped, so one EOS never completes two.
					if (notification.isComplete())
						continue;
					notification.setEOSReceived(frame);
					manageCompleteNotification(notification);
					return;
				}
			}
			return;
		}
		// Add the notification to the notifications list.
		notifications.add(MCINotification.createMCINotification(frame));
	}

	/**
	 * The notification receives this device to act on.
	 */
	private void manageCompleteNotification(MCINotification notification) {
		notification.processNotification(this);
	}

	public boolean reboot() {
		return reboot(COMMAND_TIMEOUT);
	}

	/**
	 * Sends a restart and then stops the session whether or not an answer came, so the next
	 * command reopens it through checkSessionRunning. The process entry is removed before the
	 * result is checked.
	 */
	public boolean reboot(int timeout) {

		MCISessionsManager.addProcessToMCISession(session, REBOOT_PROCESS_NAME);
		ArrayList<MCIFrame> answer = sendFrameCommand(SystemMCIFrame.newRestartFrame(), timeout);
		// Stop the current session.
		session.stop();
		MCISessionsManager.removeProcessFromMCISession(session, REBOOT_PROCESS_NAME);

		// When sendCommand left no message, the session's own error text is used before the prefix
		// is added.
		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error rebooting the device > " + errorMessage;
			return false;
		}

		return true;
	}

	public boolean formatFileSystem() {
		return formatFileSystem(COMMAND_TIMEOUT);
	}

	/**
	 * Success needs both an answer and an error code of 0 in the integer at offset 0 of the first
	 * answer frame; a non-zero code is reported in the message.
	 */
	public boolean formatFileSystem(int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(FileMCIFrame.newFormatFrame(), timeout);

		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error sending format file system command > " + errorMessage;
			return false;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0);

		if (errorCode == 0)
			return true;

		errorMessage = "Error sending format file system command > Received error code " + errorCode;
		return false;
	}

	public HashMap<String, Object> getFileList(String dirPath) {
		return getFileList(dirPath, COMMAND_TIMEOUT);
	}

	/**
	 * Sends an RCI list-files request and parses the reply; the result is cast to a map, which
	 * relies on the parser returning one for this request.
	 */
	public HashMap<String, Object> getFileList(String dirPath, int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateListFilesRequest(dirPath, false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error retrieving device file list > " + errorMessage;
			return null;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error retrieving device file list > " + errorMessage;
			return null;
		}

		return (HashMap<String, Object>) parser.getResult();
	}

	public boolean getFile(String remoteFilePath, File outputFile) {
		return getFile(remoteFilePath, outputFile, COMMAND_TIMEOUT);
	}

	/**
	 * Calls sendCommand directly rather than sendFrameCommand, because MCIFileParser needs the
	 * whole command to write its answer to outputFile. The process entry is keyed by the remote
	 * path and removed before the result is checked.
	 */
	public boolean getFile(String remoteFilePath, File outputFile, int timeout) {

		MCISessionsManager.addProcessToMCISession(session, MCIDevice.DOWNLOAD_FILE_PROCESS_NAME + remoteFilePath);
		MCICommand command = sendCommand(FileMCIFrame.newReadFileFrame(remoteFilePath), timeout);
		MCISessionsManager.removeProcessFromMCISession(session, MCIDevice.DOWNLOAD_FILE_PROCESS_NAME + remoteFilePath);

		if (command == null || command.getAnswer() == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error downloading file \"" + remoteFilePath + "\" > " + errorMessage;
			return false;
		}

		// The transfer succeeds only if the parser also succeeds; its own error text is used on
		// failure.
		MCIFileParser fileParser = new MCIFileParser(command, outputFile);
		if (!fileParser.startParsing()) {
			errorMessage = "Error downloading file \"" + remoteFilePath + "\" > " + fileParser.getErrorMessage();
			return false;
		}

		return true;
	}

	/**
	 * The default timeout here is 10 seconds, not COMMAND_TIMEOUT.
	 */
	public boolean uploadFile(String targetFile, File fileToUpload) {
		return uploadFile(targetFile, fileToUpload, 10);
	}

	/**
	 * Registers a write-file command so frameReceived routes the device's replies to it, then lets
	 * MCIUploadFileWriter send the file. Holding the commands lock makes two uploadFile calls on
	 * this device run one after the other; sendCommand doesn't take the lock, so other commands
	 * aren't blocked.
	 */
	public boolean uploadFile(String targetFile, File fileToUpload, int timeout) {

		// Open the connection if needed.
		if (!checkSessionRunning(timeout)) {
			// The file name is put in front of the message that openConnection left.
			errorMessage = "Error uploading file " + fileToUpload.getName() + " > " + errorMessage;
			return false;
		}

		// Create the command.
		synchronized (commands) {

			MCICommand command = new MCICommand(FileMCIFrame.newWriteFileFrame(targetFile), getMCISession());
			commands.add(command);

			MCIUploadFileWriter fileWriter = new MCIUploadFileWriter(session, fileToUpload, command, timeout);
			MCISessionsManager.addProcessToMCISession(session, UPLOAD_FILE_PROCESS_NAME + fileToUpload.getName());
			boolean success = fileWriter.startWriting();
			// The process entry is removed before the outcome is checked, so it never outlives the
			// transfer.
			MCISessionsManager.removeProcessFromMCISession(session, UPLOAD_FILE_PROCESS_NAME + fileToUpload.getName());

			// Check if there was an error uploading the file.
			if (!success) {
				errorMessage = "Error uploading file " + fileToUpload.getName() + " > " + fileWriter.getErrorMessage();
				// The command is removed on both exits so that it stops capturing frames.
				commands.remove(command);
				return false;
			}

			commands.remove(command);
			return true;
		}
	}

	public boolean deleteFileRCI(String filePath) {
		return deleteFileRCI(filePath, COMMAND_TIMEOUT);
	}

	/**
	 * Deletes through an RCI request; success only means an answer came back and parsed, and
	 * unlike deleteFile no error code is read from it.
	 */
	public boolean deleteFileRCI(String filePath, int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateRemoveFileRequest(filePath, false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error deleting file \"" + filePath + "\" > " + errorMessage;
			return false;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error deleting file \"" + filePath + "\" > " + errorMessage;
			return false;
		}

		return true;
	}

	public String getFileMD5SUM(String filePath) {
		return getFileMD5SUM(filePath, COMMAND_TIMEOUT);
	}

	/**
	 * On an error code of 0, the hash text is read as payload.length - 5 bytes from offset 4; a
	 * 37-byte payload gives bytes 4 to 35, so the 4 bytes ahead of it and the final byte are left
	 * out.
	 */
	public String getFileMD5SUM(String filePath, int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(FileMCIFrame.newMD5HashFrame(filePath), timeout);

		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error file "  + filePath + " MD5 Sum > " + errorMessage;
			return null;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0);

		if (errorCode != 0) {
			errorMessage = "Error reading file MD5 Sum > Received error code " + errorCode;
			return null;
		}

		return new String(ByteArrayUtils.readByteArray(
				answerFrame.getPayload().length - 5, answerFrame.getPayload(), 4));
	}

	public String getFileCRC32Hash(String filePath) {
		return getFileCRC32Hash(filePath, COMMAND_TIMEOUT);
	}

	/**
	 * Same answer layout as getFileMD5SUM: integer error code at offset 0, then the hash text
	 * without the final byte.
	 */
	public String getFileCRC32Hash(String filePath, int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(FileMCIFrame.newCRC32HashFrame(filePath),
				timeout);

		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error file "  + filePath + " CRC32 Hash > " + errorMessage;
			return null;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0);

		if (errorCode != 0) {
			errorMessage = "Error reading file CRC32 Hash > Received error code " + errorCode;
			return null;
		}

		return new String(ByteArrayUtils.readByteArray(
				answerFrame.getPayload().length - 5, answerFrame.getPayload(), 4));
	}

	/**
	 * Returns the first answer frame's payload as text; no error code is read.
	 */
	public String getVPD() {

		ArrayList<MCIFrame> answer = sendFrameCommand(ManMCIFrame.newReadVPDFrame());

		if (answer != null)
			return answer.get(0).getPayloadString();

		if (errorMessage == null || errorMessage.length() == 0)
			errorMessage = session.getErrorMessage();
		errorMessage = "Error reading device VPD > " + errorMessage;
		return null;
	}

	/**
	 * Any answer counts as success; its payload isn't inspected.
	 */
	public boolean setVPD(String vpdInfo) {

		ArrayList<MCIFrame> answer = sendFrameCommand(ManMCIFrame.newWriteVPDFrame(vpdInfo));

		if (answer != null)
			return true;

		if (errorMessage == null || errorMessage.length() == 0)
			errorMessage = session.getErrorMessage();
		errorMessage = "Error setting device VPD information > " + errorMessage;
		return false;
	}

	/**
	 * Unlike the file commands, the error code is read with a length argument of 1 at offset 0; 0
	 * means success.
	 */
	public boolean setLEDsOn() {

		ArrayList<MCIFrame> answer = sendFrameCommand(ManMCIFrame.newLedOnFrame());

		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error sending LEDs On command > " + errorMessage;
			return false;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0, 1);
		if (errorCode == 0)
			return true;

		errorMessage = "Error turning the LEDs on > Received error code " + errorCode;
		return false;
	}

	/**
	 * Same one-byte error code check as setLEDsOn.
	 */
	public boolean setLEDsOff() {

		ArrayList<MCIFrame> answer = sendFrameCommand(ManMCIFrame.newLedOffFrame());

		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error sending LEDs Off command > " + errorMessage;
			return false;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0, 1);
		if (errorCode == 0)
			return true;

		errorMessage = "Error turning the LEDs off > Received error code " + errorCode;
		return false;
	}

	/**
	 * Success needs an answer whose one-byte error code is 0.
	 */
	public boolean startRemoteDebugDaemon() {

		ArrayList<MCIFrame> answer = sendFrameCommand(PyDebugMCIFrame.newStartDaemonFrame());

		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error starting remote debug daemon > " + errorMessage;
			return false;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0, 1);
		if (errorCode == 0)
			return true;

		errorMessage = "Error starting remote debug daemon > Received error code " + errorCode;
		return false;
	}

	/**
	 * Same one-byte error code check as startRemoteDebugDaemon.
	 */
	public boolean stopRemoteDebugDaemon() {

		ArrayList<MCIFrame> answer = sendFrameCommand(PyDebugMCIFrame.newStopDaemonFrame());

		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error stopping remote debug daemon > " + errorMessage;
			return false;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0, 1);
		if (errorCode == 0)
			return true;

		errorMessage = "Error stopping remote debug daemon > Received error code " + errorCode;
		return false;
	}

	/**
	 * The data is wrapped in a debug-data frame and sent as a normal command, so it waits for an
	 * answer and checks its one-byte error code.
	 */
	public boolean sendPyDebugData(byte[] data) {

		ArrayList<MCIFrame> answer = sendFrameCommand(PyDebugMCIFrame.newDebugDataFrame(data));

		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error sending pydebug data > " + errorMessage;
			return false;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0, 1);
		if (errorCode == 0)
			return true;

		errorMessage = "Error sending pydebug data > Received error code " + errorCode;
		return false;
	}

	public String sendATCommand(String atCommand) {
		return sendATCommand(atCommand, COMMAND_TIMEOUT);
	}

	/**
	 * The reply can span several frames; their payload strings are joined in arrival order, and an
	 * empty answer list yields an empty string.
	 */
	public String sendATCommand(String atCommand, int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(ATMCIFrame.newCurrentPortMessage(atCommand), timeout);
		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error sending AT command > " + errorMessage;
			return null;
		}

		String atAnswer = "";
		for (MCIFrame frame : answer)
			atAnswer += frame.getPayloadString();

		return atAnswer;
	}

	/**
	 * Writes a single STDIN frame with no EOS and no pending command, so it doesn't wait for any
	 * reply; it waits at most 5 seconds to open the session.
	 */
	public boolean sendSTDINMessage(String message) {

		if (!checkSessionRunning(5)) {
			errorMessage = "Error writing STDIN data > " + errorMessage;
			return false;
		}

		if (!session.writeFrame(STDIOMCIFrame.newSTDINFrame(message))) {
			errorMessage = "Error writing STDIN data > " + session.getErrorMessage();
			return false;
		}

		return true;
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceState() {
		return getDeviceState(COMMAND_TIMEOUT);
	}

	/**
	 * getDeviceStateString already prefixed errorMessage, so a null from it is passed on without
	 * another prefix.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout) {

		String rciAnswer = getDeviceStateString(timeout);
		if (rciAnswer == null)
			return null;

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error reading device state > " + errorMessage;
			return null;
		}

		return parser.getGroups();
	}

	public String getDeviceType() {
		return getDeviceType(COMMAND_TIMEOUT);
	}

	/**
	 * Returns the value of the "product" command in the "device_info" group of the parsed
	 * device-info answer.
	 */
	public String getDeviceType(int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateGetDeviceInfoRequest(false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error reading device information > " + errorMessage;
			return null;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error reading device information > " + errorMessage;
			return null;
		}

		Hashtable<String, AbstractRCICommandGroup> groups = parser.getGroups();

		if (groups == null || !groups.containsKey("device_info")) {
			errorMessage = "Error reading device information > Devite type not found on RCI";
			return null;
		}

		return groups.get("device_info").getCommand("product").getValue();
	}

	public String getDeviceStateString() {
		return getDeviceStateString(COMMAND_TIMEOUT);
	}

	/**
	 * Returns the raw RCI text without parsing it.
	 */
	public String getDeviceStateString(int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateGetStateRequest(false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error reading device state > " + errorMessage;
			return null;
		}

		return rciAnswer;
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings() {
		return getDeviceSettings(COMMAND_TIMEOUT);
	}

	/**
	 * Parses the raw settings text from getDeviceSettingsString and returns its groups.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout) {

		String rciAnswer = getDeviceSettingsString(timeout);
		if (rciAnswer == null)
			return null;

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error reading device settings > " + errorMessage;
			return null;
		}

		return parser.getGroups();
	}

	public String getDeviceSettingsString() {
		return getDeviceSettingsString(COMMAND_TIMEOUT);
	}

	/**
	 * Returns the raw settings text without parsing it.
	 */
	public String getDeviceSettingsString(int timeout) {
		String rciAnswer = sendRCIRequest(RCIUtils.generateGetSettingsRequest(false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error reading device settings > " + errorMessage;
			return null;
		}
		return rciAnswer;
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest() {
		return getDeviceInfoRequest(COMMAND_TIMEOUT);
	}

	/**
	 * Sends the same device-info request that getDeviceType uses, but returns every parsed group
	 * instead of a single value.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateGetDeviceInfoRequest(false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error reading device settings > " + errorMessage;
			return null;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error reading device settings > " + errorMessage;
			return null;
		}

		return parser.getGroups();
	}

	public HashMap<String, DiaDevice> getDiaChannelDump(String channel) {
		return getDiaChannelDump(channel, COMMAND_TIMEOUT);
	}

	/**
	 * The parsed result is cast to a map of devices, which relies on the parser returning one for
	 * a channel-dump request.
	 */
	public HashMap<String, DiaDevice> getDiaChannelDump(String channel, int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateChannelDumpRequest(channel, false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error reading Dia Channel Dump > " + errorMessage;
			return null;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error reading Dia Channel Dump > " + errorMessage;
			return null;
		}

		return (HashMap<String, DiaDevice>) parser.getResult();
	}

	public String getPythonAutostartCommand(int index) {
		return getPythonAutostartCommand(index, COMMAND_TIMEOUT);
	}

	/**
	 * Returns the "command" value of the "python" group from the autostart answer for the given
	 * index; a missing group or command gives null with an error text.
	 */
	public String getPythonAutostartCommand(int index, int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateGetAutoStartScriptRequest(index, false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error reading Python auto start script at " + index + " > " + errorMessage;
			return null;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error reading Python auto start script at " + index + " > " + errorMessage;
			return null;
		}

		Hashtable<String, AbstractRCICommandGroup> groups = parser.getGroups();
		if (groups == null || groups.size() <= 0 || !groups.containsKey("python") ||
			groups.get("python").getCommand("command") == null) {
			errorMessage = "Error reading Python auto start script at " + index + " > " +
			"Could not find specified python index.";
			return null;
		}

		return groups.get("python").getCommand("command").getValue();
	}

	public String getPythonAutostartEnabled(int index) {
		return getPythonAutostartEnabled(index, COMMAND_TIMEOUT);
	}

	/**
	 * Same request as getPythonAutostartCommand, but it reads the "state" command of the "python"
	 * group.
	 */
	public String getPythonAutostartEnabled(int index, int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateGetAutoStartScriptRequest(index, false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error reading Python auto start script status at " + index + " > " + errorMessage;
			return null;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error reading Python auto start script status at " + index + " > " + errorMessage;
			return null;
		}

		Hashtable<String, AbstractRCICommandGroup> groups = parser.getGroups();
		if (groups == null || groups.size() <= 0 ||
				!groups.containsKey("python") ||
				groups.get("python").getCommand("state") == null) {
			errorMessage = "Error reading Python auto start script status at " + index + " > " +
					"Could not find specified python index.";
			return null;
		}

		return groups.get("python").getCommand("state").getValue();
	}

	public String getMCIVersion() {
		return getMCIVersion(COMMAND_TIMEOUT);
	}

	/**
	 * An empty answer list is treated like no answer.
	 */
	public String getMCIVersion(int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(SystemMCIFrame.newGetVersionFrame(), timeout);

		if (answer == null || answer.size() == 0) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error running MCI version > " + errorMessage;
			return null;
		}
		return answer.get(0).getPayloadString();
	}

	public String[] getECMT() {
		return getECMT(COMMAND_TIMEOUT);
	}

	/**
	 * Splits the first frame's payload text on a string built from one zero byte; a payload "a",
	 * zero, "b", zero gives ["a", "b"], because String.split drops trailing empty strings.
	 */
	public String[] getECMT(int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(SystemMCIFrame.newGetErrorMappingFrame(),
				timeout);

		if (answer == null || answer.size() == 0) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error retrieving error code mapping table > " + errorMessage;
			return null;
		}
		return answer.get(0).getPayloadString().split(new String(new byte[] { 0 }));
	}

	public String getVCSTag() {
		return getVCSTag(COMMAND_TIMEOUT);
	}

	/**
	 * Returns the first answer frame's payload text as it is.
	 */
	public String getVCSTag(int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(SystemMCIFrame.newGetVersionControlTagFrame(),
				timeout);

		if (answer == null || answer.size() == 0) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error retrieving version control system tag > " + errorMessage;
			return null;
		}

		return answer.get(0).getPayloadString();
	}

	public boolean resetPersistentObjects() {
		return resetPersistentObjects(COMMAND_TIMEOUT);
	}

	/**
	 * Success needs an answer and an error code of 0 at offset 0; a non-zero code is reported.
	 */
	public boolean resetPersistentObjects(int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(SystemMCIFrame.newResetObjectsFrame(),
				timeout);

		if (answer == null || answer.size() == 0) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error reseting persistent objects to factory defaults > " + errorMessage;
			return false;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0);

		if (errorCode == 0)
			return true;

		errorMessage = "Error reseting persistent objects to factory defaults > Error code "
				+ errorCode;
		return false;

	}

	public boolean executePythonScript(String script, String[] args, boolean remoteDebug) {
		return executePythonScript(script, args, remoteDebug, COMMAND_TIMEOUT);
	}

	/**
	 * The script name, arguments and the remote-debug flag all go into a single exec frame;
	 * success needs an error code of 0 at offset 0 of the first answer frame.
	 */
	public boolean executePythonScript(String script, String[] args, boolean remoteDebug, int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(
				SystemMCIFrame.newExecProgramFrame(remoteDebug, script, args), timeout);

		if (answer == null || answer.size() == 0) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error executing python script \"" + script + "\" > " + errorMessage;
			return false;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0);

		if (errorCode == 0)
			return true;

		errorMessage = "Error executing python script \"" + script + "\" > Error code " + errorCode;
		return false;
	}

	public boolean executePythonScript(String script) {
		return executePythonScript(script, COMMAND_TIMEOUT);
	}

	/**
	 * Runs without arguments and without remote debugging.
	 */
	public boolean executePythonScript(String script, int timeout) {
		return executePythonScript(script, null, false, timeout);
	}

	public boolean enableAutostartPythonScript(final int index, boolean enabled) {
		return enableAutostartPythonScript(index, enabled, COMMAND_TIMEOUT);
	}

	/**
	 * The error text says enabling or disabling to match the requested state; success means only
	 * that the reply parsed.
	 */
	public boolean enableAutostartPythonScript(final int index, boolean enabled, int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateEnableScriptRequest(index, enabled, false), timeout);
		if (rciAnswer == null) {
			if (enabled) {
				errorMessage = "Error enabling Python auto start script status at " + index + " > " + errorMessage;
			} else {
				errorMessage = "Error disabling Python auto start script status at " + index + " > " + errorMessage;
			}
			return false;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			if (enabled) {
				errorMessage = "Error enabling Python auto start script status at " + index + " > " + errorMessage;
			} else {
				errorMessage = "Error disabling Python auto start script status at " + index + " > " + errorMessage;
			}
			return false;
		}

		return true;
	}

	public boolean setPythonAutostartCommand(final int index, boolean enabled, String pythoncommand,
			String onexit) {
		return setPythonAutostartCommand(index, enabled, pythoncommand, onexit, COMMAND_TIMEOUT);
	}

	/**
	 * All settings go in one RCI set request; success means only that the reply parsed.
	 */
	public boolean setPythonAutostartCommand(final int index, boolean enabled, String pythoncommand,
			String onexit, int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateSetAutoStartScriptRequest(index, enabled,
				pythoncommand, onexit, false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error configuring Python auto start script at " + index + " > " + errorMessage;
			return false;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error configuring Python auto start script at " + index + " > " + errorMessage;
			return false;
		}

		return true;
	}

	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration() {
		return getiDigiConfiguration(COMMAND_TIMEOUT);
	}

	/**
	 * Returns every group from the parsed iDigi configuration answer.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateGetiDigiConfigRequest(false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error reading iDigi Settings > " + errorMessage;
			return null;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error reading iDigi Settings > " + errorMessage;
			return null;
		}

		return parser.getGroups();
	}

	public boolean setiDigiConfiguration(boolean active, String ip, String connectionTypes,
			final int connDelay, final int connRetries) {
		return setiDigiConfiguration(active, ip, connectionTypes, connDelay, connRetries, COMMAND_TIMEOUT);
	}

	/**
	 * Success means only that the reply to the set request was parsed.
	 */
	public boolean setiDigiConfiguration(boolean active, String ip, String connectionTypes,
			final int connDelay, final int connRetries, int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateSetiDigiConfigRequest(active, ip,
				connectionTypes, connDelay, connRetries, false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error configuring iDigi Settings > " + errorMessage;
			return false;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error configuring iDigi Settings > " + errorMessage;
			return false;
		}

		return true;
	}

	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration() {
		return getNetworkConfiguration(COMMAND_TIMEOUT);
	}

	/**
	 * Returns every group from the parsed network configuration answer.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateGetNetworkConfigRequest(false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error reading Network Settings > " + errorMessage;
			return null;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error reading Network Settings > " + errorMessage;
			return null;
		}

		return parser.getGroups();
	}

	public boolean setNetworkConfiguration(boolean dhcp, String ipAddr, String netmask, String gateway) {
		return setNetworkConfiguration(dhcp, ipAddr, netmask, gateway, COMMAND_TIMEOUT);
	}

	/**
	 * The addressing values are passed to the request generator unchanged; success means only that
	 * the reply parsed.
	 */
	public boolean setNetworkConfiguration(boolean dhcp, String ipAddr, String netmask,
			String gateway, int timeout) {

		String rciAnswer = sendRCIRequest(RCIUtils.generateSetNetworkRequest(dhcp, ipAddr, netmask,
				gateway, false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error configuring Network Settings > " + errorMessage;
			return false;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error configuring Network Settings > " + errorMessage;
			return false;
		}

		return true;
	}

	public ArrayList<MeshElement> getXBeeDevices(String page, String id, String channel) {
		return getXBeeDevices(page, id, channel, COMMAND_TIMEOUT);
	}

	/**
	 * The parsed result is cast to a list of mesh elements, which relies on the parser returning
	 * one for a discover request.
	 */
	public ArrayList<MeshElement> getXBeeDevices(String page, String id, String channel, int timeout) {

		// Send the XBee discover request.
		String rciAnswer = sendRCIRequest(RCIUtils.generateXBeeDiscoverRequest(page, id, channel,
				false), timeout);
		if (rciAnswer == null) {
			errorMessage = "Error discovering XBee Devices > " + errorMessage;
			return null;
		}

		// Parse the RCI answer.
		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error discovering XBee Devices > " + errorMessage;
			return null;
		}

		return (ArrayList<MeshElement>) parser.getResult();
	}

	public String[] getDeviceDebugConfiguration() {
		return getDeviceDebugConfiguration(COMMAND_TIMEOUT);
	}

	/**
	 * Splits the payload on zero bytes just as getECMT does.
	 */
	public String[] getDeviceDebugConfiguration(int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(SystemMCIFrame.newReadDebugChannelsFrame(),
				timeout);

		if (answer == null || answer.size() == 0) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error reading device debug configuration > " + errorMessage;
			return null;
		}
		return answer.get(0).getPayloadString().split(new String(new byte[] { 0 }));
	}

	public boolean setDeviceDebugConfiguration(byte[] debugData) {
		return setDeviceDebugConfiguration(debugData, COMMAND_TIMEOUT);
	}

	/**
	 * Success needs an error code of 0 at offset 0 of the first answer frame.
	 */
	public boolean setDeviceDebugConfiguration(byte[] debugData, int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(
				SystemMCIFrame.newWriteDebugChannelsFrame(debugData), timeout);

		if (answer == null || answer.size() == 0) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error writitng device debug configuration > " + errorMessage;
			return false;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0);

		if (errorCode == 0)
			return true;

		errorMessage = "Error setting the Debug configuration > Received error code " + errorCode;
		return false;
	}

	public String sendRCIRequest(String request) {
		return sendRCIRequest(request, COMMAND_TIMEOUT);
	}

	/**
	 * Every RCI helper here funnels through this method. The reply can span several frames, so all
	 * payload strings are joined before they are parsed.
	 */
	public String sendRCIRequest(String request, int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(RCIMCIFrame.newSendRCIRequestFrame(request),
				timeout);

		if (answer == null || answer.size() == 0) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error sending RCI Request > " + errorMessage;
			return null;
		}

		String rciAnswer = "";
		for (MCIFrame frame : answer)
			rciAnswer += frame.getPayloadString();
		return rciAnswer;
	}

	/**
	 * Returns null with errorMessage set when parsing reports failure or throws a JDOM or I/O
	 * exception; callers check only for null.
	 */
	private RCIResponseParser parseRCIAnswer(String message) {
		RCIResponseParser parser = new RCIResponseParser(message);

		try {
			if (!parser.startParsing()) {
				errorMessage = "Error parsing RCI answer > " + parser.getError();
				return null;
			}
		} catch (JDOMException e) {
			errorMessage = "Error parsing RCI answer > " + e.getMessage();
			return null;
		} catch (IOException e) {
			errorMessage = "Error parsing RCI answer > " + e.getMessage();
			return null;
		}
		return parser;
	}

	/**
	 * Returns the port given at construction, or the session's local port when an existing session
	 * was wrapped.
	 */
	public String getLocalPort() {
		return comPort;
	}

	public int getRemotePort() {
		return getMCISession().getRemotePort();
	}

	/**
	 * Delegates to the session; this device keeps no copy of the remote port.
	 */
	public void setRemotePort(int remotePort) {
		getMCISession().setRemotePort(remotePort);
	}

	public MCISession getMCISession() {
		return session;
	}

	/**
	 * Lets other listeners subscribe to the same session.
	 */
	public void addChannelListener(IChannelListener channelListener) {
		if (session != null)
			session.addChannelListener(channelListener);
	}

	public void removeChannelListener(IChannelListener channelListener) {
		if (session != null)
			session.removeChannelListener(channelListener);
	}
	
	public HashMap<String, String> getFirmwareInfo() {
		return getFirmwareInfo(COMMAND_TIMEOUT);
	}

	/**
	 * The first byte of the first frame holds a count, and 0 yields an empty map. Otherwise the
	 * text from offset 1 and the payload text of each later frame are joined and split on zero
	 * bytes into alternating key and value tokens.
	 */
	public HashMap<String, String> getFirmwareInfo(int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(UpdateMCIFrame.newGetInfoFrame(), timeout);

		if (answer == null || answer.size() == 0) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error getting firmware information > " + errorMessage;
			return null;
		}

		HashMap<String, String> firmwareInfo = new HashMap<String, String>();
		
		int count = ByteArrayUtils.readInteger(answer.get(0).getPayload(), 0, 1);
		if (count == 0)
			return firmwareInfo;

		String infoAnswer = ByteArrayUtils.readString(answer.get(0).getPayload(), 1,
				answer.get(0).getPayload().length - 1);

		for (int i = 1; i < answer.size(); i++)
			infoAnswer += answer.get(i).getPayloadString();

		String[] tokens = infoAnswer.split(new String(new byte[] { 0 }));

		// The loop steps by two through the extra i++ in its body. For the tokens [name, fw1,
		// ver], it maps name to fw1 and ver to an empty string, because an odd last key gets no
		// value.
		for (int i = 0; i < tokens.length; i++) {
			if (i + 1 < tokens.length)
				firmwareInfo.put(tokens[i], tokens[i + 1]);
			else
				firmwareInfo.put(tokens[i], "");
			i++;
		}

		return firmwareInfo;
	}

	/**
	 * Checks that the image exists as a regular file, opens the session, then registers a store
	 * command so its replies are routed while MCIUpdateFirmwareWriter sends the image. Unlike
	 * uploadFile, this doesn't lock the commands list.
	 */
	public boolean storeFirmwareFile(File firmwareImage, int index, int timeout) {

		if (!firmwareImage.exists() || !firmwareImage.isFile()) {
			errorMessage = "Error storing firmware > Firmware image file " + firmwareImage.getName() +
					" does not exist.";
			return false;
		}

		// Open the connection if needed.
		if (!checkSessionRunning(timeout)) {
			errorMessage = "Error storing firmware > " + errorMessage;
			return false;
		}

		// Create the command.
		MCICommand command = new MCICommand(UpdateMCIFrame.newStoreFirmwareFrame(index,
				firmwareImage), getMCISession());

		// Add the command to the list of commands to wait for an answer.
		commands.add(command);

		// The writer gets the session, the image, the command and the timeout; the process entry
		// covers only the writing.
		MCIUpdateFirmwareWriter firmwareWriter = new MCIUpdateFirmwareWriter(session, firmwareImage,
				command, timeout);
		MCISessionsManager.addProcessToMCISession(session, STORE_FIRMWARE_PROCESS_NAME);
		boolean success = firmwareWriter.startWriting();
		MCISessionsManager.removeProcessFromMCISession(session, STORE_FIRMWARE_PROCESS_NAME);

		// Check if there was an error uploading the file.
		if (!success) {
			// The command is removed on both exits so that it stops capturing frames.
			errorMessage = "Error storing firmware > " + firmwareWriter.getErrorMessage();
			commands.remove(command);
			return false;
		}

		// Firmware uploaded successfully.
		commands.remove(command);
		return true;
	}

	/**
	 * Returns one error code per applied image, or an empty array when the session can't be opened
	 * or no answer arrives.
	 */
	public int[] applyFirmwareFile(int timeout) {

		// Remove pending update-apply notifications.
		removeNotifications(10, 2);

		// Open the connection if needed.
		if (!checkSessionRunning(timeout)) {
			errorMessage = "Error applying firmware > " + errorMessage;
			return new int[0];
		}

		// The process entry is removed on both exits below.
		MCISessionsManager.addProcessToMCISession(session, MCIDevice.APPLY_FIRMWARE_PROCESS_NAME);
		ArrayList<MCIFrame> answer = sendFrameCommand(UpdateMCIFrame.newApplyFrame(), timeout);

		if (answer == null || answer.size() == 0) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error applying firmware > " + errorMessage;
			MCISessionsManager.removeProcessFromMCISession(session, MCIDevice.APPLY_FIRMWARE_PROCESS_NAME);
			return new int[0];
		}

		// Can be null when the first answer frame isn't recognised as an update-apply frame;
		// updateFirmware treats null like an empty array.
		int[] errCodes = getUpdateApplyErrorCode(answer.get(0));
		MCISessionsManager.removeProcessFromMCISession(session, MCIDevice.APPLY_FIRMWARE_PROCESS_NAME);
		return errCodes;
	}

	
	/**
	 * The default timeout here is 200 seconds.
	 */
	public boolean updateFirmware(File firmwareImage) {
		return updateFirmware(firmwareImage, 200);
	}

	/**
	 * Stores the image at index 0.
	 */
	public boolean updateFirmware(File firmwareImage, int timeout) {
		return updateFirmware(firmwareImage, 0, timeout);
	}
	
	/**
	 * errors always has one entry here, so errorMessage is replaced by errors[0]; null there means
	 * success and returns true.
	 */
	public boolean updateFirmware(File firmwareImage, int index, int timeout) {
		String[] errors = updateFirmware(new File[] {firmwareImage}, new int[] {index}, timeout);
		if(errors != null && errors.length > 0)
			errorMessage = errors[0];
		if(errorMessage != null && errorMessage.length() != 0)
			return false;
		return true;
	}
	
	/**
	 * Pairs images and indexes by position. Every image with an index is stored first, then one
	 * apply is sent for the batch. The returned array has one slot per position; a slot holds null
	 * on success, and entries beyond the shorter array get an error for the missing partner.
	 */
	public String[] updateFirmware(File[] firmwareImages, int[] index, int timeout) {

		if(firmwareImages == null || firmwareImages.length == 0) {
			errorMessage = "Error updating firmware > Invalid firmware files.";
			return null;
		}
		if(index == null || index.length == 0) {
			errorMessage = "Error updating firmware > Invalid indexes.";
			return null;
		}

		// The arrays are sized to the longer input, so extra images or indexes still get an error
		// slot.
		boolean[] result = new boolean[Math.max(firmwareImages.length, index.length)];
		String[] errors = new String[result.length];
		
		int minLen = Math.min(firmwareImages.length, index.length);
		// Starts at the number of pairs and drops by one for each failed store.
		int numberOfStoredImages = minLen;

		MCISessionsManager.addProcessToMCISession(session, UPDATE_FIRMWARE_PROCESS_NAME);

		for(int i = 0; i < minLen; i++) {
			session.printDebug(2, "Storing " + firmwareImages[i].getName() + " (index " + index[i] +")...");
			// Each failure keeps the message storeFirmwareFile left, prefixed with the image name
			// and index.
			if(!storeFirmwareFile(firmwareImages[i], index[i], timeout)) {
				errors[i] = "Error updating firmware " + 
						firmwareImages[i].getName() + " (index " + index[i] + ") > " + errorMessage;
				result[i] = false;
				numberOfStoredImages--;
			} else {
				result[i] = true;
			}
		}
		for(int i = minLen; i < result.length; i++) {
			// When indexes run out, the error names the image; when images run out, it names the
			// index.
			if((i >= index.length)) {
				errors[i] = "Error updating firmware " +
						firmwareImages[i].getName() + " > There is not an index defined for this image.";
			} else if(i >= firmwareImages.length) {
				errors[i] = "Error updating firmware at index " + 
						index[i] + " > There is not an image file defined for this .";
			}
			result[i] = false;
		}

		// If nothing was stored, no apply is attempted and only the store errors are returned.
		if(numberOfStoredImages == 0) {
			MCISessionsManager.removeProcessFromMCISession(session, UPDATE_FIRMWARE_PROCESS_NAME);
			return errors;
		}
		
		session.printDebug(2, "Applying firmware images...");
		
		// Apply firmware file.
		int[] applyErrorCodes = applyFirmwareFile(timeout);

		if (applyErrorCodes != null && applyErrorCodes.length > 0) {
			
			// Fewer codes than stored images leads to a wait for the apply notification after the
			// restart, and its outcome goes into errors[0]; the loop below runs afterwards and
			// rewrites errors[0] when the first image was stored.
			if(applyErrorCodes.length < numberOfStoredImages) {
				String error = waitForFirmwareApply(timeout);
				if(error != null)
					error = "Error updating firmware " + firmwareImages[0].getName() + " (index " + index[0] +
							") > " + error;
				errors[0] = error;
			}
			int applyIndex = 0;
			// Codes are matched in order to the images that were stored, skipping failed ones.
			// With images A, B, C where B failed to store and codes [0, 5], A succeeds and C gets
			// code 5.
			for(int i = 0; i < result.length; i++) {
				if(!result[i])
					continue;
				result[i] = applyErrorCodes[applyIndex] == 0;
				if (result[i]) {
					errors[i] = null;
				} else {
					errors[i] = "Error updating firmware " + firmwareImages[i].getName() + " (index " +
							index[i] + ") > Error applying image, code: " + applyErrorCodes[applyIndex];
				}
				applyIndex++;
				if(applyIndex >= applyErrorCodes.length)
					break;
			}
		} else {
			// Without codes, every stored image is marked failed with errorMessage if it holds
			// one; then the apply notification is awaited and its outcome goes into errors[0].
			for(int i = 0; i < result.length; i++) {
				if(result[i] && errorMessage != null && errorMessage.length() > 0) {
					result[i] = false;
					errors[i] = "Error updating firmware " + firmwareImages[i].getName() + " (index " +
					index[i] + ") > " + errorMessage;
				}
			}
			if(numberOfStoredImages > 0) {
				String error = waitForFirmwareApply(timeout);
				if(error != null)
					error = "Error updating firmware " + firmwareImages[0].getName() + " (index " + index[0] +
							") > " + error;
				errors[0] = error;
			}
		}
		// The process entry is removed once all images are accounted for.
		MCISessionsManager.removeProcessFromMCISession(session, UPDATE_FIRMWARE_PROCESS_NAME);
		return errors;
	}

	/**
	 * The image count is the single byte at offset 0 and the codes follow at offsets 1, 5, 9 and
	 * so on; 2 images are read at offsets 1 and 5. A count of 0 gives an empty array.
	 */
	private int[] getUpdateApplyErrorCode(MCIFrame updateApplyFrame) {

		if (updateApplyFrame == null || !MCISession.isUpdateApplyFrame(updateApplyFrame))
			return null;

		int numberOfImages = ByteArrayUtils.readInteger(updateApplyFrame.getPayload(), 0, 1);
		int[] errCodes = new int[numberOfImages];
		for (int i = 0; i < numberOfImages; i++)
			errCodes[i] = ByteArrayUtils.readInteger(updateApplyFrame.getPayload(), (i * 4) + 1);

		return errCodes;
	}

	/**
	 * Sleeps about 3 seconds, then keeps trying startConnection(5) until the session runs or the
	 * deadline passes. Within the same deadline, it then scans notifications every 100 ms for a
	 * complete update-apply notification. It returns null for code 0 and an error text otherwise.
	 */
	private String waitForFirmwareApply(int timeout) {

		long deadLine;
		long now;

		MCINotification applyNotification = null;

		// Wait for 3 secs before check for the apply notification.
		deadLine = new Date().getTime() + (3 * 1000);
		// Fixed wait of about 3 seconds before the first reconnection attempt, in 200 ms sleeps.
		do {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}

			now = new Date().getTime();
		} while (deadLine >= now);

		// Establish the new deadline.
		deadLine = new Date().getTime() + (timeout * 1000);
		// The one deadline covers both reconnecting and waiting for the notification, so slow
		// reconnects shorten the wait.
		do {
			session.printDebug(2, "Trying to open connection... (remaining " +
					(int)(deadLine - new Date().getTime()) / 1000 + ")");
		} while (!startConnection(5) && deadLine >= new Date().getTime());

		// Clears the text left by failed connection attempts.
		resetErrorMessage();

		do {
			session.printDebug(2, "Waiting for UPDATE-APPLY notification... (remaining " +
					(int)(deadLine - new Date().getTime()) / 1000 + ")");
			if (notifications == null || notifications.size() == 0)
				continue;
			// Takes the first complete update-apply notification in list order.
			for (MCINotification notif : notifications) {
				if (MCISession.isUpdateApplyFrame(notif.getFrame()) && notif.isComplete()) {
					applyNotification = notif;
					break;
				}
			}
			// Check every 100 msecs if the notification has arrived.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

		} while (applyNotification == null && deadLine >= new Date().getTime());

		// No notification before the deadline yields a timeout text rather than null.
		if (applyNotification == null) {
			return "Error applying image: timeout while waiting for firmware apply response after restart.";
		}
		session.printDebug(2, "UPDATE-APPLY notification received " + applyNotification.getFrame().toString());

		// Only the first code in the notification decides the result; the notification is dropped
		// only if it reports itself processed.
		int[] errCodes = getUpdateApplyErrorCode(applyNotification.getFrame());
		removeProcessedNotification(applyNotification);

		if (errCodes[0] != 0) {
			return "Error applying image, code: " + errCodes[0];
		}
		return null;
	}

	public boolean updateXBeeFirmware(File xbeeFirmware) {
		return updateXBeeFirmware(xbeeFirmware, COMMAND_TIMEOUT);
	}

	public boolean updateXBeeFirmware(File xbeeFirmware, int timeout) {

		// -1 selects COMMAND_TIMEOUT. uploadFile and sendRCIRequest take seconds.
		if (timeout == -1)
			timeout = COMMAND_TIMEOUT;

		// First upload the file to the device.
		if (!uploadFile("/WEB/mesh/" + xbeeFirmware.getName(), xbeeFirmware, timeout)) {
			// The upload error is prefixed once more with the XBee context.
			errorMessage = "Error updating XBee firmware > " + errorMessage;
			return false;
		}

		// Update the XBee firmware.
		MCISessionsManager.addProcessToMCISession(session, UPDATE_XBEE_FIRMWARE_PROCESS_NAME);
		// The RCI request names the uploaded file; unlike the other RCI helpers here, it passes
		// true to the generator.
		String rciAnswer = sendRCIRequest(RCIUtils.generateUploadXBeeFirmwareRequest(
				xbeeFirmware.getName(), true), timeout);
		MCISessionsManager.removeProcessFromMCISession(session, UPDATE_XBEE_FIRMWARE_PROCESS_NAME);

		if (rciAnswer == null) {
			errorMessage = "Error updating XBee firmware > " + errorMessage;
			return false;
		}

		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null) {
			errorMessage = "Error updating XBee firmware > " + errorMessage;
			return false;
		}

		return true;
	}

	public boolean deleteFile(String remoteName) {
		return deleteFile(remoteName, COMMAND_TIMEOUT);
	}

	/**
	 * Deletes through an MCI file frame and checks the integer error code at offset 0, unlike
	 * deleteFileRCI.
	 */
	public boolean deleteFile(String remoteName, int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(FileMCIFrame.newDeleteFrame(remoteName),
				timeout);

		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error deleting file " + remoteName + " > " + errorMessage;
			return false;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0);
		if (errorCode != 0) {
			errorMessage = "Error deleting file " + remoteName +
					" > Received error code " + errorCode;
			return false;
		}

		// File deleted successfully.
		return true;
	}

	public String[] listDirectory(String remoteName) {
		return listDirectory(remoteName, COMMAND_TIMEOUT);
	}

	/**
	 * With an error code of 0, payload.length - 5 bytes from offset 4 are read, as in
	 * getFileMD5SUM, and split on zero bytes into names.
	 */
	public String[] listDirectory(String remoteName, int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(FileMCIFrame.newListFrame(remoteName),
				timeout);

		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error listing directory " + remoteName + " > " + errorMessage;
			return null;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0);
		if (errorCode != 0) {
			errorMessage = "Error listing directory " + remoteName +
					" > Received error code " + errorCode;
			return null;
		}

		String listOfFiles = new String(ByteArrayUtils.readByteArray(
				answerFrame.getPayload().length - 5, answerFrame.getPayload(), 4));
		return listOfFiles.split(new String(new byte[] { 0 }));
	}

	public HashMap<String, String> getPathStatus(String remoteName) {
		return getPathStatus(remoteName, COMMAND_TIMEOUT);
	}

	/**
	 * Reads payload.length - 4 bytes from offset 4, so the final byte is kept here. The first
	 * character goes under TYPE_KEY and the rest under SIZE_KEY; "x123" gives type "x" and size
	 * "123".
	 */
	public HashMap<String, String> getPathStatus(String remoteName, int timeout) {

		ArrayList<MCIFrame> answer = sendFrameCommand(FileMCIFrame.newStatusFrame(remoteName),
				timeout);

		if (answer == null) {
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = session.getErrorMessage();
			errorMessage = "Error getting status for " + remoteName + " > " + errorMessage;
			return null;
		}

		MCIFrame answerFrame = answer.get(0);
		int errorCode = ByteArrayUtils.readInteger(answerFrame.getPayload(), 0);
		if (errorCode != 0) {
			errorMessage = "Error getting status for " + remoteName +
					" > Received error code " + errorCode;
			return null;
		}

		HashMap<String, String> status = new HashMap<String, String>();
		String filestatus = new String(ByteArrayUtils.readByteArray(
				answerFrame.getPayload().length - 4, answerFrame.getPayload(), 4));
		status.put(TYPE_KEY, filestatus.substring(0,1));
		status.put(SIZE_KEY, filestatus.substring(1));
		return status;
	}

	/**
	 * A null file gets the 600-second maximum; any other file is timed by its length.
	 */
	public static int getMaxTransferTimeout(File file) {
		int timeout = MCIDevice.TRANSFER_MAX_TIMEOUT;

		if (file != null)
			timeout = MCIDevice.getMaxTransferTimeout(file.length());

		return timeout;
	}

	/**
	 * A size of zero or less keeps the 600-second maximum. Otherwise it gives size times 0.07 per
	 * 1000 bytes, plus one, with a floor of 40 and a cap of 600: 1,000,000 bytes give 71, 100,000
	 * bytes give 40, and 10,000,000 bytes give 600.
	 */
	public static int getMaxTransferTimeout(long size) {
		int timeout = MCIDevice.TRANSFER_MAX_TIMEOUT;

		if (size > 0) {
			timeout = Math.max((int)(size * MCIDevice.TRANSFER_TIMEOUT_FACTOR / 1000.0) + 1,
					40);
			timeout = Math.min(timeout, MCIDevice.TRANSFER_MAX_TIMEOUT);
		}

		return timeout;
	}

	/**
	 * Adds 360 seconds to the transfer timeout, then applies a floor of 130 and a cap of 720. A
	 * 1,000,000-byte image gives 71 + 360 = 431, and a null or very large image gives 600 + 360 =
	 * 960, capped to 720.
	 */
	public static int getMaxUpgradeTimeout(File firmware) {
		int timeout = MCIDevice.getMaxTransferTimeout(firmware) + MCIDevice.TRANSFER_MIN_TIMEOUT * 12;

		timeout = Math.max(timeout, 130);

		return Math.min(timeout, MCIDevice.UPGRADE_MAX_TIMEOUT);
	}
}
