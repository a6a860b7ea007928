/*
 * Shows text from a telnet or serial connection in an Eclipse view and filters what is displayed.
 * When a command is written with showCommand false, addText collects incoming chunks in aux until
 * it finds that command's echo. It then shows only the text after the echo and switches back to
 * direct display. init reads settings from per-view preference keys, falling back to plugin-wide
 * values, and propertyChange applies later edits from this console's property page.
 * configureFontAndColours registers the property and debug-view selection listeners that dispose
 * removes again.
 */
package com.pelviza.workbench.ui.remoteConsole.view;

import com.pelviza.workbench.core.io.StringWrapper;
import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;
import com.pelviza.workbench.remoteConsole.internal.ui.AbstractTCPConsole;
import com.pelviza.workbench.remoteConsole.internal.ui.RemoteConsolePropertyPage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * The connection, text viewer, actions and fields such as prompt, clear, MAX_LINES, bgColor and
 * fgColor are not declared here and are assigned through the superclass.
 */
public class RemoteConsole extends AbstractTCPConsole implements ISelectionListener {

	/**
	 *  Remote Console View ID. This can be used to open a Remote Console View in the current perspective. 
	 */
	public static final String REMOTE_CONSOLE_VIEW_ID = "com.pelviza.workbench.remoteConsole.views.remoteConsole.RemoteConsoleView";
	
	/** Remote Console name. */
	public static final String REMOTE_CONSOLE_NAME = "Remote Console";
	
	/** gdbserver command. */
	public final static String GDBSERVER_CMD = "gdbserver";
	
	/**
	 * Prefixes of gdbserver start-up lines; addText compares them with startsWith against the
	 * start of aux, so each needs its exact trailing space.
	 */
	public final static String PROCESS_GDBSERVER = "Process ";
	public final static String LISTENING_GDBSERVER = "Listening on port ";
	public final static String RMT_DEBUG_GDBSERVER = "Remote debugging from host ";
	public final static String RMT_DEBUG_GDBSERVER_SERIAL = "Remote debugging using ";
	
	/** Application name. */
	private String application;
	
	/**
	 * Appended after the application name in the content description built by updateState.
	 */
	private String program;
	
	/** Flag indicating whether received text is shown directly on the Remote Console. */
	private boolean showCommand = true;
	
	/** Command previously written on the Remote Console. */
	private String command = null;
	
	/**
	 * Accumulates received chunks while a hidden command's echo is awaited, because an echo can
	 * arrive split across several calls; it is emptied when direct display resumes and on
	 * disconnect.
	 */
	private StringBuffer aux = new StringBuffer();
	
	private Integer childProcessPid;
	
	private IProcess process;
	
	/** Flag to know if the connection is serial. */
	private boolean isSerialConsole = false;
	
	/**
	 * When set, addText drops everything received, so nothing reaches the view or aux.
	 */
	private boolean noIO = false;
	
	private int start_state = 0;
	
	/**
	 * Passing false stops all output from being shown; passing true restores it.
	 */
	protected void useAsIO(boolean use) {
		noIO = !use;
	}
	
	/**
	 * While debugging, the kill action stays disabled; updateState reapplies the same rule each
	 * time the description is rebuilt.
	 */
	protected void setDebugging(boolean debugging) {
		this.debugging = debugging;
		killProcessAction.setEnabled(!debugging);
	}
	
	@Override
	protected void init() {
		// Reset to -1 on every init, until setChildProcessPID stores a value.
		childProcessPid = -1;
		
		// Each setting is first looked up under a per-view key, the base name plus "." plus view
		// id plus "." plus secondary id. Several console views can therefore hold different
		// values, and the plugin-wide preference is used only when that key was never stored.
		if (RemoteConsolePlugin.getDefault().getPreferenceStore().contains("clearRemoteConsole"+"."+getViewSite().getId()+"."+getViewSite().getSecondaryId())) {
			clear = RemoteConsolePlugin.getDefault().getPreferenceStore().
						getBoolean("clearRemoteConsole"+"."+getViewSite().getId()+"."+getViewSite().getSecondaryId());
		} else {
			clear = RemoteConsolePlugin.getDefault().getClearConsolePreference();
		}
		
		// createColor gets both the per-view key and the plain key, which is presumably used as
		// the fallback in the same way.
		bgColor = createColor(RemoteConsolePlugin.getStandardDisplay(), "remoteConsoleBackgroundColor"+"."+getViewSite().
									getId()+"."+getViewSite().getSecondaryId(), "remoteConsoleBackgroundColor");
		fgColor = createColor(RemoteConsolePlugin.getStandardDisplay(), "remoteConsoleFontColor"+"."+getViewSite().
									getId()+"."+getViewSite().getSecondaryId(), "remoteConsoleFontColor");
		
		if (RemoteConsolePlugin.getDefault().getPreferenceStore().contains("remoteConsoleMaxLines"+"."+getViewSite().
									getId()+"."+getViewSite().getSecondaryId())) {
			MAX_LINES = RemoteConsolePlugin.getDefault().getPreferenceStore().
								getInt("remoteConsoleMaxLines"+"."+getViewSite().getId()+"."+getViewSite().getSecondaryId());
		} else {
			MAX_LINES = new Integer(RemoteConsolePlugin.getDefault().getMaxLinesPreference());
		}
		
		if (RemoteConsolePlugin.getDefault().getPreferenceStore().contains("remoteConsolePromptForCapturePath"+"."+getViewSite().
								getId()+"."+getViewSite().getSecondaryId())) {
			promptCaptureFilePath = RemoteConsolePlugin.getDefault().getPreferenceStore().
						getBoolean("remoteConsolePromptForCapturePath"+"."+getViewSite().getId()+"."+getViewSite().getSecondaryId());
		} else {
			promptCaptureFilePath = RemoteConsolePlugin.getDefault().getPromptForCapturePath();
		}
		
		if (RemoteConsolePlugin.getDefault().getPreferenceStore().contains("remoteConsoleDefaultCapturePath"+"."+getViewSite().
							getId()+"."+getViewSite().getSecondaryId())) {
			captureFilePath = RemoteConsolePlugin.getDefault().getPreferenceStore().
								getString("remoteConsoleDefaultCapturePath"+"."+getViewSite().getId()+"."+getViewSite().getSecondaryId());
		} else {
			captureFilePath = RemoteConsolePlugin.getDefault().getCapturePath();
		}
	}
	
	@Override
	protected String getName() {
		return REMOTE_CONSOLE_NAME;
	}
	
	/**
	 * Configure font and colours.
	 */
	@Override
	protected void configureFontAndColours() {
		// Unlike the other settings, the font is read only from the shared key, not a per-view
		// one.
		FontData fontData = PreferenceConverter.getFontData(RemoteConsolePlugin.getDefault().getPreferenceStore(), "remoteConsoleFont");
		font = new Font(RemoteConsolePlugin.getStandardDisplay(), fontData);
		
		text.getTextWidget().setFont(font);
		text.getTextWidget().setBackground(bgColor);
		text.getTextWidget().setForeground(fgColor);
		text.getTextWidget().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Both listeners are removed in dispose; adding one here without removing it there would
		// keep this view referenced after it closes.
		RemoteConsolePlugin.getDefault().getConsoleManager().addPropertyChangeListener(this);
		// Only selections from the debug view reach selectionChanged.
		getSite().getPage().addSelectionListener("org.eclipse.debug.ui.DebugView", this);
	}
	
	@Override
	protected void fillLocalPullDown(IMenuManager manager) {
		super.fillLocalPullDown(manager);
	}
	
	@Override
	protected void makeActions() {
		super.makeActions();
	}
	
	/**
	 * Override some method to get the prompt, shell command, read text until
	 * arrive to the prompt and discard shell commands.
	 */
	@Override
	public synchronized void addText(StringWrapper toAppend) {
		// With I/O disabled the text is dropped before aux or showCommand are touched, so a
		// pending hidden command stays pending.
		if (noIO) return;
		
		if (!text.getControl().isDisposed() && showCommand) {
			// Direct display is active, so any leftovers from a hidden-command wait are discarded.
			aux.delete(0, aux.length());
			// Strips a trailing prompt: with prompt "# " the key is "# ". For "ls\n# " (length 5)
			// the last match is at 3, which equals 5 - 1 - 1, so the text becomes "ls\n". A prompt
			// that is not at the very end is kept.
			if (prompt != null && (toAppend.getString().lastIndexOf(prompt.trim()+" ") != -1) &&
				toAppend.getString().lastIndexOf(prompt.trim()+" ") == toAppend.getString().length() - 1 -prompt.trim().length()) {
				toAppend.setString(toAppend.getString().substring(0, toAppend.getString().lastIndexOf(prompt.trim()+" ")));
			}
			super.addText(toAppend);
		}
		else if (command != null && !showCommand) {
			boolean gdb_cmd = false;
			int index;
			
			// If there is a carriage return, just delete it.
			if (aux.toString().indexOf((char)13) == 0) {
				aux.delete(0, 1);
			}
			if (aux.toString().indexOf((char)10) == 0) {
				aux.delete(0, 1);
			}
			String app = toAppend.getString();

			// The new chunk joins earlier ones, so an echo split over two reads can still be
			// matched.
			aux.append(app);
			
			if (gdb_cmd && start_state == 0) {
				// Remove the line feeds from the buffer.
				String auxString = aux.toString().replace((char)10 + "", "");
				aux.delete(0, aux.length());
				aux.append(auxString);
			}
				
			index = -1;
			
			// Skip the echoed command in the auxiliary buffer
			if (gdb_cmd && start_state == 0) {
				if (!isSerialConnection()) {
					if ((index = aux.toString().indexOf(prompt.trim() + " " + command)) != -1 ||
						(index = aux.toString().indexOf(command)) != -1) {
						aux.delete(0, index + (prompt.trim() + " " + command).length());
						start_state++;
					}
				} else {
					if ((index = aux.toString().indexOf(command)) != -1) {
						aux.delete(0, index + command.length() + 1);
						start_state++;
					}
				}
			}
			
			// Remove the first line when the command is gdbserver, as it is not important for the user.
			if (gdb_cmd && start_state == 1) {
				if (((index = aux.toString().indexOf((char)10)) != -1 || (index = aux.toString().indexOf((char)13)) != -1) && 
						aux.toString().startsWith(PROCESS_GDBSERVER)) {
					aux.delete(0, index + 1);
					start_state++;
				}
			} 
			if (gdb_cmd && start_state == 2) {
				if (!isSerialConnection()) {
					if (((index = aux.toString().indexOf((char)10)) != -1 || (index = aux.toString().indexOf((char)13)) != -1) && 
							aux.toString().startsWith(LISTENING_GDBSERVER)) {
						aux.delete(0, index + 1);
						start_state++;
					}
				} else {
					if (((index = aux.toString().indexOf((char)10)) != -1 || (index = aux.toString().indexOf((char)13)) != -1) && 
							aux.toString().startsWith(RMT_DEBUG_GDBSERVER_SERIAL)) {
						aux.delete(0, index + 1);
						start_state++;
					}
				}
			}
			if (gdb_cmd && start_state == 3) {
				if (!isSerialConnection()) {
					if (((index = aux.toString().indexOf((char)10)) != -1 || (index = aux.toString().indexOf((char)13)) != -1) && 
							aux.toString().startsWith(RMT_DEBUG_GDBSERVER)) {
						aux.delete(0, index + 1);
						start_state++;
					}
				}
			}
			
			if ((gdb_cmd && start_state > 3 && !isSerialConnection()) ||
				(gdb_cmd && start_state > 2 && isSerialConnection())) {
				showCommand = true;
				start_state = 0;
				addText(new StringWrapper(aux.toString()));
			}
			
			if (!gdb_cmd) {
				if (!isSerialConnection()) {
					int promptIndex = -1;
					// There is a prompt, obtain the index of it
					if ((promptIndex = aux.indexOf(prompt.trim())) != -1) {
						String auxString = aux.toString();
						boolean commandFound = false;
						
						do {
							int cmdIndex = aux.indexOf(command);

							// prompt and command found independently. Recover and modify it.
							if (cmdIndex > -1 && cmdIndex < promptIndex) {
								aux = new StringBuffer(prompt + "" + aux.toString());
								auxString = aux.toString();
								
								// Re-calculate the prompt index
								promptIndex = aux.indexOf(prompt.trim());
							}
								
							// If the command appears after prompt, show the command
							commandFound = auxString.indexOf(command) > promptIndex;
							if (commandFound) {
								showCommand = true;
								addText(new StringWrapper(auxString.substring(auxString.indexOf(command) + command.length())));
								return;
							} else if (auxString.indexOf((char)10) == -1 && !commandFound) {
								return;
							}
								
							// If there is another new line, remove and check it again
							auxString = auxString.replaceFirst((char)10 + "", "");
						} while (!commandFound);
					} else {
						// With no prompt in aux, an echo only counts if aux starts with the
						// command.
						if(aux.indexOf(command) == 0) {
							showCommand = true;
							addText(new StringWrapper(aux.substring(0 + command.length())));
						} else if (toAppend.getString().indexOf("\n") != -1) {
							// If the chunk starts with a line feed before the command, that first
							// LF is removed. The chunk is then swapped for its stripped form
							// inside aux; Pattern.quote and Matcher.quoteReplacement make regex
							// characters in the chunk literal.
							String s = toAppend.getString().replaceFirst((char)10 + "", "");
							// Check if the command is in the next line
							if(s.indexOf(command) == 0) {
								showCommand = true;
								aux = new StringBuffer(aux.toString().replaceFirst(Pattern.quote(toAppend.getString()), Matcher.quoteReplacement(s)));
								// Shows aux from the command's length onward, which assumes aux
								// now begins with the command.
								addText(new StringWrapper(aux.substring(command.length())));
							} else {
								aux = new StringBuffer(aux.toString().replaceFirst(Pattern.quote(toAppend.getString()), Matcher.quoteReplacement(s)));
							}
						} 
					}
				} else {
					// Over serial, any occurrence of the command counts once at least one more
					// character has arrived after it. That one character is skipped: for command
					// "ls" and aux "ls\rout", the text shown is "out".
					if ((index = aux.toString().indexOf(command)) != -1 && index + command.length() < aux.length()) {
						showCommand = true;
						addText(new StringWrapper(aux.toString().substring(index + command.length() + 1)));
					}
				}
			}
		}
	}
	
	/**
	 * Keeping the command only in hidden mode lets addText look for its echo; in shown mode it is
	 * cleared, so a stale command cannot match later text.
	 */
	public synchronized void write(String command, boolean showCommand) {
		if (command != null) {
			this.showCommand = showCommand;
			if (!showCommand) {
				this.command = command;
			} else {
				this.command = null;
			}
			// The flags are set before sending so a reply arriving at once is already filtered.
			super.write(command);
		}
	}
	
	@Override
	public void dispose() {
		super.dispose();
		RemoteConsolePlugin.getDefault().getConsoleManager().removePropertyChangeListener(this);
		getSite().getPage().removeSelectionListener("org.eclipse.debug.ui.DebugView", this);
	}
	
	/**
	 * Update the state of the Remote Console.
	 */
	@Override
	protected void updateState(String stateMessage) {
		// Example while connected over TCP: "Connected@<ip>:<port> [app]  prog <Capture started:
		// path>". A capture path with no capture running is reported as stopped.
		StringBuffer state = new StringBuffer();
		if (isConnect()) {
			killProcessAction.setEnabled(!debugging);
			if (!isSerialConnection()) {
				state.append("Connected" + "@" + getIP() + ":" + getPort());
			}
			else {
				state.append("Connected" + "@" + getSerialPort() + ":" + getBaudRate());
			}
			if (application != null) state.append(" [" + application + "] ");
			if (program != null) state.append(" " + program);
			if (getCaptureState() && getCapturePath() != null && getCapturePath().length() > 0) {
				state.append(" <Capture started: " + getCapturePath() + ">");
			}
			if (!getCaptureState() && getCapturePath() != null && getCapturePath().length() > 0) {
				state.append(" <Capture stopped: " + getCapturePath() + ">");
			}
			if (stateMessage != null && stateMessage.length() > 0) {
				state.append(" <" + stateMessage + ">");
			}
		}
		else {
			killProcessAction.setEnabled(false);
			state.append("Disconnected");
			// When disconnected, the IP is shown for TCP links that have one; otherwise the serial
			// port is shown if it is set.
			if (!isSerialConnection() && getIP() != null) state.append("@" + getIP());
			else if (getSerialPort() != null) state.append("@" + getSerialPort());
			if (application != null) state.append(" [" + application + "]");
			if (program != null) state.append(" " + program);
		}
		
		setContentDescription(state.toString());
	}
	
	protected void setApplicationName(String application, String program) {
		this.application = application;
		this.program = program;
	}
	
	protected String getProgramName() {
		return program;
	}
	
	public boolean getShowCommand() {
		return showCommand;
	}
	 
	protected void setShowCommand(boolean show) {
		this.showCommand = show;
	}
	
	protected void setChildProcessPID(Integer pid) {
		this.childProcessPid = pid;
	}
	
	public Integer getChildProcessPID() {
		return childProcessPid;
	}
	
	/**
	 * @param event The event to process.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only changes from this console's own property page are applied, so editing one console
		// does not alter the others.
		if (event.getSource() instanceof RemoteConsolePropertyPage &&
			((RemoteConsolePropertyPage) event.getSource()).getConsole().equals(this)) {
			String property = event.getProperty();
		
			if (property.equals("remoteConsoleMaxLines")) {
				MAX_LINES = (Integer) event.getNewValue();
				setDocumentSize(MAX_LINES);
			} else if (property.equals("clearRemoteConsole")) {
				clear = (Boolean) event.getNewValue();
			} else if (property.equals("remoteConsoleFont")) {
				Font oldFont = font;
				// The new font is created and applied before the old one is disposed, so the
				// widget never holds a disposed font.
				font = new Font(RemoteConsolePlugin.getStandardDisplay(), (FontData[]) event.getNewValue());
				text.getTextWidget().setFont(font);
				if (oldFont != null) oldFont.dispose();
			} else if (property.equals("remoteConsoleBackgroundColor")) {
				if (event.getNewValue() instanceof RGB) {
					Color newColor = new Color(RemoteConsolePlugin.getStandardDisplay(), (RGB) event.getNewValue());
					text.getTextWidget().setBackground(newColor);
					// The same order applies to colours: the widget switches to the new colour
					// before the old one is disposed.
					bgColor.dispose();
					bgColor = newColor;
				}
			} else if (property.equals("remoteConsoleFontColor")) {
				if (event.getNewValue() instanceof RGB) {
					Color newColor = new Color(RemoteConsolePlugin.getStandardDisplay(), (RGB) event.getNewValue());
					text.getTextWidget().setForeground(newColor);
					fgColor.dispose();
					fgColor = newColor;
				}
			} else if (property.equals("remoteConsolePromptForCapturePath")) {
				promptCaptureFilePath = (Boolean) event.getNewValue();
				// Turning the prompt off reverts the capture path to the plugin-wide default.
				if (!promptCaptureFilePath) {
					captureFilePath = RemoteConsolePlugin.getDefault().getCapturePath();
				}
			} else if (property.equals("remoteConsoleDefaultCapturePath")) {
				captureFilePath = event.getNewValue().toString();
			}
		} else if ((event.getSource() instanceof AbstractTCPConsole) && ((AbstractTCPConsole)event.getSource()).equals(this)) {
			String property = event.getProperty();
			if (property.equals("consoleConnected")) {
				// The connection event may not come on the UI thread, so the description update is
				// queued with asyncExec onto the display thread.
				RemoteConsolePlugin.getDefault().getWorkbench().getDisplay().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						updateState(null);
					}
				});
			}
		}
	}
	
	public void setProcess(IProcess process) {
		this.process = process;
	}
	
	public IProcess getProcess() {
		return process;
	}
	
	/**
	 * Set the IP and the port.
	 * @param IP
	 * @param port
	 */
	public void setIPandPort(String IP, int port) {
		if (isSerialConnection()) {
			this.IP = IP;
			this.port = port;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.remoteConsole.internal.ui.AbstractTCPConsole#isSerialConnection()
	 */
	@Override
	public boolean isSerialConnection() {
		// While connected, the superclass reports the live link type; otherwise the flag kept from
		// the last connect is used, so the description still names the right endpoint after
		// disconnecting.
		if (isConnect()) return super.isSerialConnection();
		return isSerialConsole;
	}
	
	/**
	 * Set the flag which indicates if this is a serial terminal.
	 * @param isSerial
	 */
	public void setSerialConsole(boolean isSerial) {
		// Calls made while connected are ignored, so the flag changes only when no link is up.
		if (!isConnect()) this.isSerialConsole = isSerial;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.remoteConsole.internal.ui.AbstractTCPConsole#connectTelnet(java.lang.String, int, java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	public synchronized void connectTelnet(String IP, int port, String prompt, String user, String password, int timeout)
	{
		super.connectTelnet(IP, port, prompt, user, password, timeout);
		// Serial settings from an earlier serial session are cleared so they do not linger on a
		// TCP console.
		serialPort = null;
		baudRate = null;
		dataBits = null;
		parity = null;
		stopBits = null;
		flowControl = null;
		setSerialConsole(false);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.remoteConsole.internal.ui.AbstractTCPConsole#connectSerial(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void connectSerial(String serialPort, String baudrate, String dataBits, String parity, 
							String stopBits, String flowControl, String prompt) {
		super.connectSerial(serialPort, baudrate, dataBits, parity, stopBits, flowControl, prompt);
		setSerialConsole(true);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// The view is brought forward when its process is the debug view's current one, or when
		// neither has a process and this console is connected.
		if ((getProcess() == null && DebugUITools.getCurrentProcess() == null && isConnect()) ||
			 (getProcess() != null && getProcess().equals(DebugUITools.getCurrentProcess()))) {
			try {
				getViewSite().getPage().showView(REMOTE_CONSOLE_VIEW_ID,
						RemoteConsolePlugin.getDefault().getRemoteConsoleFactory().getSecondaryID(this), IWorkbenchPage.VIEW_ACTIVATE);
			} catch (PartInitException e) {
			}
		}
	}
	
	@Override
	public void disconnect() {
		// Send CTRL+C before disconnecting
		write(new String(new char[]{3}));
		// aux and start_state are reset after the superclass disconnects, so the next connection
		// starts with no partial echo.
		super.disconnect();
		aux.delete(0, aux.length());
		start_state = 0;
	}
}
