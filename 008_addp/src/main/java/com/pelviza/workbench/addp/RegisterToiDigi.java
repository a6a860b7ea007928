package com.pelviza.workbench.addp;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.devices.MagicCookie;
import com.pelviza.addp.gui.authentication.PrivilegedTask;
import com.pelviza.addp.net.message.AddpMessage;
import com.pelviza.addp.net.message.MessageType;
import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.IDigiFinder;
import com.pelviza.device.core.model.AddpDevice;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.device.core.model.RCIDevice;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.ManagementConnectionSettingsGroup;
import com.pelviza.workbench.rci.model.RCICommand;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This class encapsulates the functionality to register a device to iDigi.
 *
 */

public class RegisterToiDigi {

	// Result codes and public constants.
	public final int ERROR = -1;
	public final int USES_DHCP = 0;
	public final int NOT_DHCP = 1;
	public final int NEED_TO_MODIFY = 0;
	public final int NO_NEED_TO_MODIFY = 1;
	public final int DEFAULT_IDIGI_TIMEOUT = 10;
	public static final String SERVER_PREFIX = "en://";
	public static final String ON = "on";
	public static final String OFF = "off";	
	public static final String CLIENT_CONNECTION_TYPE = "client";
	
	// Constants.
	private static final String MAC_PATTERN = "([A-Fa-f\\d]{2}:){5}[A-Fa-f\\d]{2}";	
	private static final String IMEI_PATTERN = "[\\d]{15}";	
	
	private static final int INFO_LEVEL = 0;
	private static final int CONFIRMATION_LEVEL = 1;
	private static final int WARNING_LEVEL = 2;
	private static final int ERROR_LEVEL = 3;

	// Variables.
	private final String DEVICECORE_TAG_START = "<DeviceCore>";
	private final String DEVICECORE_TAG_END = "</DeviceCore>";
	private final String ID_TAG_START = "<devConnectwareId>";
	private final String ID_TAG_END = "</devConnectwareId>";
	private final String HTTP_PROTOCOL = "http://";	
	private String errorMessage = "";
	private String deviceID;
	private String iDigiUser;
	private String iDigiPass;
	private String iDigiServer;
	private int registrationResult;
	private Shell shell;
	private PrivilegedTaskPerformerESP setiDigiSettings;
	private IDevice device;
	private String login = "";
	private String password = "";
	
	// Inner classes.
	private class Confirmation {
		boolean confirmation = false;
	}	

	/**
	 * Creates an object to register a device with the specified information to iDigi.
	 * 
	 * @param shell The parent shell.
	 * @param deviceInfo The device's MAC address (unformatted), IMEI or id (formatted).
	 * @param iDigiUser The iDigi user.
	 * @param iDigiPass The iDigi password.
	 * @param iDigiServer The iDigi server.
	 */
	public RegisterToiDigi(Shell shell, final String deviceInfo, String iDigiUser, String iDigiPass, String iDigiServer) {
		this.shell = shell;
		this.device = null;
		this.iDigiUser = iDigiUser;
		this.iDigiPass = iDigiPass;
		this.iDigiServer = iDigiServer;
		this.deviceID = deviceInfo;
		
		if (Pattern.matches(MAC_PATTERN, deviceID)) {
			// MAC address.
			this.deviceID = this.deviceID.replace(":", "").trim();	
			this.deviceID = DevicePlugin.formatID(this.deviceID, false);
		} else if (Pattern.matches(IMEI_PATTERN, deviceID)) {
			// IMEI.
			this.deviceID = DevicePlugin.formatID(this.deviceID, true);
		}
	}
	
	/**
	 * Creates an object to register a device to iDigi.
	 * 
	 * @param shell The parent shell.
	 * @param device The selected device to register to iDigi.
	 */
	public RegisterToiDigi(Shell shell, IDevice device) {
		this.shell = shell;
		this.device = device;
		this.deviceID = null;
		this.iDigiUser = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
		this.iDigiPass = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
		this.iDigiServer = WorkbenchPlugin.getDefault().getConfiguredIDigiServer();
	}
	
	/**
	 * Performs the register or remove device task.
	 * 
	 * @return
	 * One of the following results:
	 *  <ul>
	 *  <li>{@code 0} if the operation failed.</li>
	 *  <li>{@code 1} if the device is already registered.</li>
	 *  <li>{@code 2} if the registration status couldn't be checked.</li>
	 *  <li>{@code 3} if the operation succeeded.</li>
	 *  <li>{@code 4} if the iDigi settings were not found.</li>
	 *  </ul>
	 */	
	private int registerDevice(boolean register) {
		resetErrorMessage();
		
		// Validate iDigi user, password, and server.
		if (iDigiUser == null || iDigiPass == null
				|| iDigiServer == null || iDigiUser.length() == 0
				|| iDigiPass.length() == 0 || iDigiServer.length() == 0) {
			errorMessage = "iDigi Settings not found";
			return 4;
		}	
		
		if (device != null)
			deviceID = device.getDeviceID(false);
		if (deviceID == null)
			return 0;
		
		IDigiFinder idigiFinder = DevicePlugin.getiDigiFinder(iDigiServer, iDigiUser, iDigiPass, DEFAULT_IDIGI_TIMEOUT);		
		
		// If registration, first check whether the device is already registered.
		if (register) {
			boolean registered = idigiFinder.isRegistered(deviceID, DEFAULT_IDIGI_TIMEOUT);
			if (!registered && idigiFinder.getErrorMessage().length() > 0)
				return 2;
			else if (registered)
				return 1;
		}
		
		String data = DEVICECORE_TAG_START;
		data += ID_TAG_START + deviceID + ID_TAG_END;
		data += DEVICECORE_TAG_END;
		try {
			boolean success = false;
			if (register)
				success = !idigiFinder.sendRegisterRequest(data, DEFAULT_IDIGI_TIMEOUT);
			else
				success = !idigiFinder.removeRequest(deviceID, DEFAULT_IDIGI_TIMEOUT);
			
			// Get the result message.
			errorMessage = idigiFinder.getErrorMessage();
			if (!success) {
				return 0;				
			} else {
				return 3;
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return 0;
		}		
	}
	
	/**
	 * Returns the detailed error message. 
	 * 
	 * @return The error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Resets the error message content.
	 */
	private void resetErrorMessage() {
		errorMessage = "";
	}
	
	/**
	 * Performs the device registration to iDigi.
	 * 
	 * @param register {@code true} to register device, {@code false} to remove it.
	 */
	public void performiDigiRegistration(final boolean register) {
		
		IRunnableWithProgress r = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				if (register)
					monitor.beginTask("Registering device to iDigi ...", IProgressMonitor.UNKNOWN);
				else
					monitor.beginTask("Removing device ...", IProgressMonitor.UNKNOWN);
				
				registrationResult = registerDevice(register);		
			}
		};		
		
		registrationResult = ERROR;
		runWithProgress(r);
				
		// Check the operation result.
		switch (registrationResult) {
		case 0:	// Error.
			if (register) {
				MessageDialog.openError(this.shell,
						"Error registering device",
						"There was an error trying to register the selected device:\n\n" + getErrorMessage());
			} else {
				MessageDialog.openError(this.shell,
						"Error removing device",
						"There was an error trying to remove from iDigi the selected device:\n\n" + getErrorMessage());
			}			
			break;
		case 1:	// Device already registered.
			if (register) {
				MessageDialog.openWarning(this.shell,
						"Device already registered",
						"Couldn't complete the operation.\n\nSpecified device is already registered in the configured iDigi account.");
			}			
			break;
		case 3: // Success.
			if (register) {
				IRunnableWithProgress r1 = new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) {
						monitor.beginTask("Registering device to iDigi ...", IProgressMonitor.UNKNOWN);
						handleRegisterSuccess(monitor);
					}
				};				
				runWithProgress(r1);
			} else {
				MessageDialog.openInformation(this.shell,
						"Device successfully removed", 
						"Device was successfully removed from your iDigi inventory.");
			}			
			break;
		default: // Default error.
			if (register) {
				MessageDialog.openError(this.shell,
						"Error registering device",
						"There was an error trying to register the selected device:\n\n" + getErrorMessage());
			} else {
				MessageDialog.openError(this.shell,
						"Error removing device",
						"There was an error trying to remove from iDigi the selected device:\n\n" + getErrorMessage());
			}
			break;
		}
	}
	
	/**
	 * Shows the messages and options for registration when the device has been successfully registered.
	 */
	private void handleRegisterSuccess(IProgressMonitor monitor) {
		int needsModifyConnection;

		monitor.subTask("Reading device configuration");
		needsModifyConnection = getNeedToModifyRemoteManagement(login, password, monitor);
		
		switch (needsModifyConnection) {
		case ERROR:
			openSyncDialog(WARNING_LEVEL, this.shell, "Device successfully registered", 
					"Device was successfully registered and added to your iDigi inventory.\n\nHowever, additional device remote management configurations should be performed to grant device full access to iDigi.");
			break;
		case NEED_TO_MODIFY:
			// The iDigi configuration is not the same as the one configured in the device. Inform and ask for configure it.
			boolean configure = openSyncDialog(CONFIRMATION_LEVEL, this.shell, "Device Registration", 
									"The device has been successfully registered and added to your iDigi inventory.\n\nHowever, your iDigi connection preferences have not been applied to the device.\n\nIf you wish to apply your iDigi configuration preferences to the device, click OK.");
			if (configure) {
				boolean success = configureRemoteManagement(monitor);
				if (success) {
					openSyncDialog(INFO_LEVEL, this.shell, "Device successfully configured", 
							"Device remote management connection settings have been successfully configured.\n\nDevice is now ready to start working with iDigi!");
				} else {
					openSyncDialog(ERROR_LEVEL, this.shell, "Device configuration failed", 
							"Device remote management connection settings configuration has failed. " + this.getErrorMessage() + "\n\nYou may need to configure your device remote management connection settings manually.");
				}
			}
			break;
		case NO_NEED_TO_MODIFY:
			// The iDigi configuration is exactly the same as the one configured in the device. Just inform.
			openSyncDialog(INFO_LEVEL, this.shell, "Device successfully registered", 
					"Device was successfully registered and added to your iDigi inventory.");
			break;
		}
	}

	/* 
	 * Run a operation synchronously showing the running time in a progress dialog.
	 */ 
	private void runWithProgress(final IRunnableWithProgress op) {
		AddpPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					PlatformUI.getWorkbench().getProgressService().run(true, false, op);
				} catch (InvocationTargetException e) {
					// Operation failed.
					errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
					e.printStackTrace();
				} catch (InterruptedException e) {
					// Do nothing
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns if the device uses DHCP or not. Only devices with connection
	 * type 0 are checked; any other case is treated as using DHCP.
	 * 
	 * @param monitor Specifies the monitor of a progress task.
	 * 
	 * @return
	 * One of the following codes:
	 * <ul>
	 * <li>{@code USES_DHCP} if the device uses DHCP.</li>
	 * <li>{@code NOT_DHCP} if the device does not use DHCP.</li>
	 * </ul>
	 */
	private int getUseDHCP(IProgressMonitor monitor) {
		if (device == null || device.getConnectionType() != 0) {
			return USES_DHCP;
		} else {
			if (device.usesDHCP(true)) {		// USES_DHCP
				return USES_DHCP;
			} else {
				return NOT_DHCP;			// DOESN'T USE_DHCP
			}
		}
	}

	/**
	 * Returns if the configuration of devices remote management needs to be updated.
	 * 
	 * @return
	 * One of the following codes:
	 * <ul>
	 * <li>{@code ERROR} if operation fails.</li>
	 * <li>{@code NEED_TO_MODIFY} if connection type should be modified.</li>
	 * <li>{@code NO_NEED_TO_MODIFY} if connection type doesn't need to be modified.</li>
	 * </ul>
	 */
	@SuppressWarnings("unchecked")
	private int getNeedToModifyRemoteManagement(String user, String pwd, IProgressMonitor monitor) {
		
		if (device == null)
			return NO_NEED_TO_MODIFY;
		
		// NetSilicon ADDP devices always need to be configured.
		if ((device instanceof AddpDevice) && (((AddpDevice)device).getMCookie() != null) && (((AddpDevice)device).getMCookie().equals(MagicCookie.NETSILICON))) {
			return NEED_TO_MODIFY;
		}
		
		Hashtable<String, AbstractRCICommandGroup> deviceBootSettings = null;
		String groupName = "mgmtconnection";
		String secondaryGroupName = "mgmtconnection index=\"1\"";
		
		// First get the device boot settings.
		try {
			deviceBootSettings = device.getiDigiConfiguration(15);
		} catch (DeviceException e) {
			// Let's check if we got an handler error because the device needs credentials.
			String handlerError = e.getMessage();
			if (handlerError.contains("HTTP response code: 401 for URL: " + HTTP_PROTOCOL + device.getIp(false) + "/UE/rci") ||
					handlerError.contains("Connection requires authentication. User or password not valid.")) {
				// Yes, we need credentials. Open dialog.
				String deviceType = "";
				try {
					deviceType = device.getDeviceType(false, 3);
				} catch (DeviceException e1) {
					// Do nothing.
					deviceType = "";
				}
				final Confirmation answer = new Confirmation();
				final CredentialsDialog credentialsDialog = new CredentialsDialog(shell, "Authentication required", "Authentication required",
						"Please enter the user name and the password for the device '" + deviceType + "@" + device.getIp(false) + "':",
						user, pwd);
				credentialsDialog.setSize(400, 250, 400, 250);
				credentialsDialog.setBlockOnOpen(true);
				AddpPlugin.getStandardDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						answer.confirmation = (credentialsDialog.open() == Window.OK);
					}
				});
				
				// If the dialog is confirmed, try to get again the boot settings.
				if (answer.confirmation) {
					// Get user and password.
					login = credentialsDialog.getUserName();
					password = credentialsDialog.getPassword();
					// Set the credentials in the device.
					if (device instanceof RCIDevice) {
						((RCIDevice)device).setLogin(login);
						((RCIDevice)device).setPassword(password);
					}
					// Retry.
					return getNeedToModifyRemoteManagement(login, password, monitor);
				}
			}
			// Return error only in case there is no management connection settings group to continue, otherwise continue execution.
			if (deviceBootSettings == null || (!deviceBootSettings.containsKey(groupName) && !deviceBootSettings.containsKey(secondaryGroupName))) {
				errorMessage = "Couldn't retrieve " + device.getDeviceDescription(false) + "'s remote management configuration. " + handlerError;
				return ERROR;
			}
		}
			
		try {
			ManagementConnectionSettingsGroup mgmgtGrp;
			if (deviceBootSettings.containsKey(groupName))
				mgmgtGrp = (ManagementConnectionSettingsGroup)deviceBootSettings.get(groupName);
			else
				mgmgtGrp = (ManagementConnectionSettingsGroup)deviceBootSettings.get(secondaryGroupName);
			
			String enabled = mgmgtGrp.getCommand("connectionEnabled").getValue();
			if (!enabled.toLowerCase().equals(ON)) // Device is disabled
				return NEED_TO_MODIFY;
			
			String server = SERVER_PREFIX;
			switch(getUseDHCP(monitor)) {
			case ERROR:
				return ERROR;
			case USES_DHCP:
				server += WorkbenchPlugin.getDefault().getConfiguredIDigiServer();
				break;
			case NOT_DHCP:
				server += InetAddress.getByName(WorkbenchPlugin.getDefault().getConfiguredIDigiServer()).getHostAddress();
				break;
			}
			
			String serverAddress = mgmgtGrp.getCommand("serverArray").getChild("serverAddress").getValue();
			if (!serverAddress.toLowerCase().equals(server.toLowerCase())) // Server is different
				return NEED_TO_MODIFY;
			
			String timeout = mgmgtGrp.getCommand("clientConnectionReconnectTimeout").getValue();
			if (!timeout.equals(Integer.toString(DEFAULT_IDIGI_TIMEOUT))) // Timeout is different
				return NEED_TO_MODIFY;

			
			RCICommand lastKnowEnabledCmd = mgmgtGrp.getCommand("lastKnownAddressUpdateEnabled");
			String lastKnowEnabled = OFF;
			if (lastKnowEnabledCmd != null)
				lastKnowEnabled = lastKnowEnabledCmd.getValue();
			if (lastKnowEnabled.equals(ON)) // Last known address is activated
				return NO_NEED_TO_MODIFY;
			
		} catch (Exception e) {
			errorMessage = "Couldn't retrieve " + device.getDeviceDescription(false) + "'s remote management configuration. " + e.getMessage();
			return ERROR;
		}
				
		return NEED_TO_MODIFY;
	}
	
	/**
	 * Configures the remote management connection of the device.
	 * 
	 * @param monitor Specifies the monitor of a progress task.
	 * 
	 * @return {@code true} if operation is successful, {@code false} otherwise.
	 */
	private boolean configureRemoteManagement(IProgressMonitor monitor) {
		String server = WorkbenchPlugin.getDefault().getConfiguredIDigiServer();
		
		// Resolve the server address if the device doesn't use DHCP.
		switch (getUseDHCP(monitor)) {
		case ERROR:
			return false;
		case NOT_DHCP:
			try {
				server = InetAddress.getByName(server).getHostAddress();
			} catch (UnknownHostException e) {
				// Keep the string value, no need to get ip address.
			}
			break;
		}
		
		server = SERVER_PREFIX + server;
		monitor.subTask("Setting iDigi device configuration");
		if (device instanceof AddpDevice) {
			try {
				((RCIDevice)device).setiDigiConfiguration(true, server, CLIENT_CONNECTION_TYPE, DEFAULT_IDIGI_TIMEOUT, 1, 15);
			} catch (DeviceException e) {
				errorMessage = "Couldn't configure " + device.getDeviceDescription(false) + "'s remote management settings. " + e.getMessage();
				return this.configureiDigiUsingADDP(server, true, monitor);
			}
		} else {
			boolean success = false;
			try {
				success = device.setiDigiConfiguration(true, server, CLIENT_CONNECTION_TYPE, DEFAULT_IDIGI_TIMEOUT, 1, 15);
			} catch (DeviceException e) {
				errorMessage = "Couldn't configure " + device.getDeviceDescription(false) + "'s remote management settings. " + e.getMessage();
				success = false;
			}
			if (!success)
				return false;
			
			// Prompt the user for device reset.
			String name = "";
			if (device.getDeviceDescription(false) != null && device.getDeviceDescription(false).length() > 0) {
				name = device.getDeviceDescription(false).trim().replace(' ', '_');
				name = name.replace('/', '_');
			} else {
				try {
					String deviceType = device.getDeviceType(false, 2);
					name = deviceType.trim().replace(' ', '_');
				} catch (DeviceException e) {
					// Do nothing.
				}
			}
			boolean accept = openSyncDialog(CONFIRMATION_LEVEL, this.shell, "Device restart", "The " + name +  " device needs to be rebooted to establish the iDigi connection. Would you like to reset the device?");
			if (accept) {
				// Reset the device.
				try {
					int timeout = device.getRebootTimeout();
					if (timeout == 0) timeout = 240;
					device.reboot(timeout);
				} catch (DeviceException e) {
					errorMessage = e.getMessage();
				}
			}
		}
		return true;
	}
	
	/**
	 * Configures the device's iDigi settings.
	 * 
	 * @param server iDigi server address.
	 * @param enable {@code true} to enable iDigi client connection, {@code false} to disable.
	 * @param monitor Specifies the monitor of a progress task.
	 * 
	 * @return {@code true} if operation is successful, {@code false} otherwise.
	 */
	private boolean configureiDigiUsingADDP(final String server, final boolean enable, IProgressMonitor monitor) {
		try {
			setiDigiSettings = new PrivilegedTaskPerformerESP(shell, new PrivilegedTask() {
				public AddpMessage privilegedTask(byte[] password) throws AddpException {
					AddpDevice addpDevice = (AddpDevice)device;
					addpDevice.setPassword(new String(password, StandardCharsets.ISO_8859_1));
					try {
						addpDevice.setiDigiConfiguration(true, server, CLIENT_CONNECTION_TYPE, DEFAULT_IDIGI_TIMEOUT, 1, 15);
					} catch (DeviceException e) {
						if (!e.getMessage().contains("Authentication Failure"))
							throw new AddpException(e.getMessage());
					}
					if (addpDevice.getAddpMessage() != null)
						return addpDevice.getAddpMessage();
					return new AddpMessage();
				}}, MessageType.EDP) {
				
				/**
				 * Builds the request used to encrypt the password:
				 * byte[] [1 byte] Enabled flag
				 * byte[] [1 byte] Length of the server address
				 * byte[] [variable length] Server address
				 * byte[] [6 bytes] Device MAC address
				 */
				public byte[] getRequest(AddpDevice device) {				
					byte[] request = new byte[8 + server.length()];
					
					request[0] = (byte)(enable ? 1 : 0);
					request[1] = (byte)server.length();
					System.arraycopy(server.getBytes(), 0, request, 2, server.length());
					System.arraycopy(device.getMacAddr().getHwaddress(), 0, request, 2 + server.length(), 6);
					return request;
				}
			};
			return setiDigiSettings.performPrivilegedTask(device);
		} catch (AddpException e) {
			errorMessage = "Couldn't configure " + device.getDeviceDescription(false) + "'s remote management settings. " + e.getMessage();
			return false;
		}
	}
	
	/**
	 * Shows a message dialog with the specified parent, title, message, and level.
	 * 
	 * @param type One of the possible types available: INFO, CONFIRMATION, WARNING or ERROR.
	 * @param parent The parent of this dialog.
	 * @param title The dialog's title.
	 * @param message Message to show.
	 * 
	 * @return {@code true} if it was a confirmation dialog and the user accepted it, {@code false} otherwise.
	 */
	private boolean openSyncDialog(final int type, final Shell parent, final String title, final String message) {
		final Confirmation value = new Confirmation();
		AddpPlugin.getStandardDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
				switch (type) {
				case INFO_LEVEL:
					MessageDialog.openInformation(parent, title, message);
					break;
				case CONFIRMATION_LEVEL:
					value.confirmation = MessageDialog.openConfirm(parent, title, message);
					break;
				case WARNING_LEVEL:
					MessageDialog.openWarning(parent, title, message);
					break;
				case ERROR_LEVEL:
					MessageDialog.openError(parent, title, message);
					break;
				}
            }
        });
		return value.confirmation;
	}
}
