package com.pelviza.workbench.addp;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.gui.authentication.PasswordListener;
import com.pelviza.addp.gui.authentication.PrivilegedTask;
import com.pelviza.addp.net.message.AddpMessage;
import com.pelviza.addp.net.message.MessageType;
import com.pelviza.device.core.model.AddpDevice;
import com.pelviza.device.core.model.IDevice;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Generic class to Perform a Privileged Task using the password from ESP.
 * 
 */
public class PrivilegedTaskPerformerESP implements PasswordListener {
	// **********************************************************
	// Variables
	// **********************************************************
	
	private static LinkedList<byte[]> passwords; //unique list of active passwords
	private PrivilegedTaskPerformerESP ptp;
	private Shell parentShell;
	private PrivilegedTask task;
	private MessageType type;
	
	// **********************************************************
	// Static Variables 
	// **********************************************************	
	
	static {
		passwords = new LinkedList<byte[]>();
	}

	// **********************************************************
	// Constructors
	// **********************************************************
	
	/*
	 * Creates a new PrivilegedTaskPerformerESP object with the given parameter.
	 */
	public PrivilegedTaskPerformerESP(Shell parentShell, PrivilegedTask privilegedTask, MessageType mt, byte[][] initialPasswords) {
		this(parentShell, privilegedTask, mt);
		addPasswords(initialPasswords);
	}
	
	/*
	 * Creates a new PrivilegedTaskPerformerESP object with the given parameters.
	 */
	public PrivilegedTaskPerformerESP(Shell parentShell, PrivilegedTask privilegedTask, MessageType mt) {
		this.parentShell = parentShell;
		this.ptp = this;
		this.task = privilegedTask;
		this.type = mt;
	}
	
	// **********************************************************
	// Public Methods
	// **********************************************************
	
	public void addPassword(byte[] password) {
		passwords.add(password);
	}
	
	public void addPasswords(byte[][] newPasswords) {
		for (byte[] password : newPasswords) {
			addPassword(password);
		}
	}
	
	/*
	 * Performs the privileged task giving the required password.
	 */
	public boolean performPrivilegedTask(IDevice idevice) throws AddpException {
		
		if (!(idevice instanceof AddpDevice))
			return false;
		
		AddpDevice device = (AddpDevice)idevice;
		
		//try all passwords, then get a dialog box if that fails
		AddpMessage reply = null;
		for(byte[] password: passwords) {
			reply = this.task.privilegedTask(password);
			if (reply ==null || reply.getPayload() == null || reply.getMessage() == null) //should never get this, return control to the caller
				break;
			if(!reply.getMessage().contains("Authentication Failure")) //we were successful in sending data!
				break;
		}
		
		//we need the device's password--get it from a dialog box
		if (passwords.isEmpty() || (reply !=null && reply.getPayload() != null && reply.getMessage() != null && reply.getMessage().contains("Authentication Failure"))) {

			InputDialog rootPasswordInput = new InputDialog(parentShell, "Root password", "Please enter the root password for this device:", null, null){
				//override the method to make the input box password-style
				protected Control createDialogArea(Composite parent) {
					Control dialogArea = super.createDialogArea(parent);
					this.getText().setEchoChar('*');
					return dialogArea;
				}
			};
			
			rootPasswordInput.setBlockOnOpen(true);
			// the task may run in a worker thread: the dialog opens in the UI thread
			final int[] code = new int[1];
			AddpPlugin.getStandardDisplay().syncExec(() -> code[0] = rootPasswordInput.open());
			if(code[0]==Window.OK) {
				
				String rootPassword = rootPasswordInput.getValue();
				
				// Set the password in the device to avoid getting an exception
				// when refreshing with challenge.
				device.setPassword(rootPassword);
				
				byte[] testPasswordEncrypted;
				
				// Refresh with challenge to know if the device supports it, or not.
				AddpMessage message = device.refreshAddpDevice(10);
				if (message == null) {
					return false;
				}

				if (supportsEncryption(device)) {
					byte[] requestBytes = this.getRequest(device);
					
					testPasswordEncrypted = encryptPassword(rootPassword, device.getChallenge(), (short)type.intValue(), requestBytes);
					return ptp.givePassword(testPasswordEncrypted);
				} else {
					return ptp.givePassword(rootPassword.getBytes());
				}
			}
			// cancelled: the task was not done
			return false;
		}
		return true;
	}
	
	/**
	 * Method to obtain the bytes array from the request command
	 * 
	 * @return the request bytes.
	 */
	public byte[] getRequest(AddpDevice device) {
		return device.getMacAddr().getHwaddress();
	}
	
	/*
	 * Returns device's passwords.
	 */
	public String[] getPasswords() {
		String[] result = new String[passwords.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = new String(passwords.get(i));
		return result;
	}
	
	/*
	 * Returns the privileged task associated with this password.
	 */
	public PrivilegedTask getPrivilegedTask() {
		return this.task;
	}
	
	/*
	 * Executes the privileged task with the password provided and remembers
	 * the password if the authentication succeeded.
	 */
	public boolean givePassword(byte[] rootPassword) {
		try {
			AddpMessage reply = getPrivilegedTask().privilegedTask(rootPassword);
			if(reply == null || reply.getMessage() == null)
				return true;
			if(reply.getMessage().contains("Authentication Failure")) {//password and challenge might not be enough
				AddpPlugin.getStandardDisplay().syncExec(() -> MessageDialog.openError(parentShell, "Root password", "Authentication Failure"));
				return false;
			}
			addPassword(rootPassword);
		} catch (AddpException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	// **********************************************************
	// Private Methods
	// **********************************************************
	
	/**
	 * Encrypts the password.
	 * 
	 * Encrypted Password = MD5( Challenge | Password | Operation | Request | 0x10 )
	 * 
	 * Operation: The addp message type, as 2 bytes with the low byte last.
	 * 
	 * @param passEntered: password to encrypt
	 * @param challenge: Challenge byte array obtained previously from the device.
	 * @param operation: value of the operation we are trying to perform with this methodology.
	 * @param request: specific to the operation.
	 * @return the encrypted password.
	 */
	private byte[] encryptPassword(String passEntered, byte[] challenge, short operation, byte[] request) {
		if ((passEntered == null) || (challenge == null) || (request == null) || (request.length == 0))
			return null;
		
		byte[] requestLong;
		// long request build. Copy the request[] byte by byte adding the
		// 0x10 (16: hexadecimal format) character at the end.
		requestLong = new byte[request.length+1];
		for (int i=0; i<request.length; i++) {
			requestLong[i] = request[i];
		}
		requestLong[requestLong.length-1] = 16;
		
		byte[] encryptedPass = new byte[0];
		
		try {
			// MD5_hash (challenge | pass | operation | request | 0x10)
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(challenge);
			md5.update(passEntered.getBytes());
			
			byte[] operationBytes = new byte[2];
			operationBytes[1] = (byte) operation;
			md5.update(operationBytes);
			md5.update(requestLong);
			encryptedPass = md5.digest();
			
		} catch (NoSuchAlgorithmException e1) {
			// Nothing, return the empty one
		}
		return encryptedPass;
	}
	
	/**
	 * Returns true if the device supports password encryption, false
	 * otherwise.
	 * <p>The challenge in the device will be <code>null</code> or have a length of zero
	 * when the device does not support encryption.</p>
	 * 
	 * @param device The device to test.
	 * 
	 * @return true if the device supports encryption, false otherwise.
	 */
	private boolean supportsEncryption(AddpDevice device) {
		if ((device.getChallenge() != null) && (device.getChallenge().length > 0)) {
			return true;
		} else {
			return false;
		}
	}
}
