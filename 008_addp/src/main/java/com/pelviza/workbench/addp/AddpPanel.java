package com.pelviza.workbench.addp;

import com.pelviza.device.core.model.IDevice;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This class represents and acts as controller of the ADDP main panel.
 * 
 */
public class AddpPanel extends SashForm {
	
	/**
	 * All callbacks go through this dialog. The reference is set once, in the constructor.
	 */
	private AddpDialog currentDialog;
	private Composite parent;
	private DetailsPanel detailsPanel;
	private IDigiPanel iDigiPanel;
	private DeviceTablePane deviceTablePane;
	private Label messageLabel;
	
	// The list of discovered devices
	private List<IDevice> deviceList = new ArrayList<IDevice>();
	
	/**
	 * Class constructor. Instantiates a new {@link AddpPanel} with the 
	 * giver parameters
	 * 
	 * @param parent The parent composite of this main panel.
	 * @param dialog The main dialog of this plugin.
	 */
	public AddpPanel(Composite parent, AddpDialog dialog) {
		super(parent, SWT.SMOOTH);
		
		this.parent = parent;
		
		this.currentDialog = dialog;
		
		this.setOrientation(SWT.HORIZONTAL);
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The panel spans two columns of the parent's GridLayout.
		gd.horizontalSpan = 2;
		setLayoutData(gd);
		setFont(parent.getFont());
		setVisible(true);
			
		initComponents();
	}
	
	/**
	 * Initializes the GUI of this panel.
	 */
	private void initComponents() {
		// The local LEFT Composite for Details and iDigi panels
		Composite leftComposite = new Composite(this, SWT.NONE);
		leftComposite.setLayout(new GridLayout(1, false));
		
		// The local RIGHT Composite for device table
		Composite rightComposite = new Composite(this, SWT.NONE);
		rightComposite.setLayout(new GridLayout(1, false));
		// setWeights needs one weight per sash child, so both composites must exist first. Weights
		// 2 and 5 give the left side about 2/7 of the width and the right side 5/7.
		rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
		// Set the relative weights of the left and right composites
		setWeights(new int[] { 2, 5 });
		
		// Create instances of components
		deviceTablePane = new DeviceTablePane(this, rightComposite);
		deviceTablePane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Label in the device table pane to show information about the search
		messageLabel = new Label(deviceTablePane.getViewFormComposite(), SWT.NONE);
		// The label is placed in the table pane's view form. It takes the list background colour
		// so it blends with the table.
		messageLabel.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 5;
		messageLabel.setLayoutData(data);
		
		// Children of leftComposite stack in creation order in its one-column layout, so the
		// details panel sits above the iDigiPanel.
		detailsPanel = new DetailsPanel(this, leftComposite);
		detailsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		iDigiPanel = new IDigiPanel(this, leftComposite);
		iDigiPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	
	/**
	 * Closes the current dialog.
	 */
	protected void closeDialog() {
		currentDialog.close();
	}
	
	/**
	 * Enables or disables the button with the given ID.
	 * 
	 * @param buttonId Button identifier.
	 * @param enabled {@code true} to enable the button, {@code false} to disable it.
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#enableButton(int, boolean)
	 */
	protected void enableButton(int buttonId, boolean enabled) {
		currentDialog.enableButton(buttonId, enabled);
	}
	
	/**
	 * Ask the dialog to run the given {@link IRunnableWithProgress}.
	 * Exceptions thrown by the runnable are ignored.
	 * 
	 * @param fork {@code true} to run in a separated thread, {@code false} to run in the UI thread.
	 * @param cancelable {@code true} if the operation is cancelable, {@code false} otherwise.
	 * @param runnable The {@link IRunnableWithProgress} to run
	 */
	protected void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) {
		try {
			// Failure and cancellation are swallowed here. To a caller of this method, both look
			// the same as a normal finish.
			currentDialog.run(fork, cancelable, runnable);
		} catch (InvocationTargetException e) {
			// NO-OP
		} catch (InterruptedException e) {
			// NO-OP
		}
	}
	
	/**
	 * Returns the status of the 'search UART devices' flag.
	 * 
	 * @return {@code true} if the discovery process will look for UART devices, {@code false} otherwise.
	 */
	protected boolean getSearchUARTDevices() {
		return currentDialog.getSearchUARTDevices();
	}
	
	/**
	 * Returns the status of the 'search USB devices' flag.
	 * 
	 * @return {@code true} if the discovery process will look for USB devices, {@code false} otherwise.
	 */
	protected boolean getSearchUSBDevices() {
		return currentDialog.getSearchUSBDevices();
	}
	
	/**
	 * Returns the status of the 'search LAN devices' flag.
	 * 
	 * @return {@code true} if the discovery process will look for LAN devices, {@code false} otherwise.
	 */
	protected boolean getSearchLANDevices() {
		return currentDialog.getSearchLANDevices();
	}
	
	/**
	 * Returns the status of the 'search iDigi devices' flag.
	 * 
	 * @return {@code true} if the discovery process will look for iDigi devices, {@code false} otherwise.
	 */
	protected boolean getSearchiDigiDevices() {
		return currentDialog.getSearchiDigiDevices();
	}
	
	/**
	 * Returns the iDigi account information.
	 * 
	 * @return The information with the iDigi account configuration.
	 */
	protected iDigiAccountInfo getiDigiInfo() {
		return currentDialog.getiDigiInfo();
	}
	
	/**
	 * Returns the selected {@link IDevice}.
	 * <p>If {@code null} was returned, the user has not 
	 * selected any device.</p>
	 * 
	 * @return The {@link IDevice} selected by the user.
	 *         {@code null} if no device was selected.
	 */
	protected IDevice getSelectedDevice() {
		// Row i of the table must be element i of deviceList. If the two differ in order or
		// length, the wrong device is returned or get throws.
		int index = deviceTablePane.getDeviceTable().getTable().getSelectionIndex();
		// getSelectionIndex returns -1 when no row is selected.
		if (index > -1)
			return deviceList.get(index);
		
		return null;
	}
	
	/**
	 * Sets a new button to the discovery toolbar.
	 * 
	 * @param action The action to perform when the button is pressed.
	 * @param group The group identifier where the new button will be placed.
	 */
	protected void addButtonToToolbar(Action action, String group) {
		deviceTablePane.addButtonToToolbar(action, group);
	}
	
	/**
	 * Adds a double click listener to the table.
	 * 
	 * @param createConfig The {@link ICreateConfig} to set.
	 */
	protected void addDoubleClickListener(ICreateConfig createConfig) {
		deviceTablePane.addDoubleClickListener(createConfig);
	}
	
	/**
	 * Returns the main parent composite.
	 * 
	 * @return The main parent {@link Composite}.
	 */
	protected Composite getParentComposite() {
		return parent;
	}
	
	/**
	 * Returns the list of devices discovered.
	 * 
	 * @return The list of the discovered devices.
	 */
	protected List<IDevice> getDeviceList() {
		// The live list is returned, not a copy. Changing it changes what getSelectedDevice
		// indexes into.
		return deviceList;
	}
	
	/**
	 * Sets the list of the discovered devices.
	 * 
	 * @param deviceList A {@link List} containing the discovered devices.
	 */
	protected void setDeviceList(List<IDevice> deviceList) {
		// The reference is kept as given. The table rows must be refilled to match it, so that
		// indexes keep lining up.
		this.deviceList = deviceList;
	}
	
	/**
	 * Sets the text in the message label.
	 * 
	 * @param text The text to display in the label
	 */
	protected void setMessageLabelText(String text) {
		messageLabel.setText(text);
		// pack(true) resizes the label to fit the new text; otherwise longer text would be clipped
		// to the old size.
		messageLabel.pack(true);
	}
	
	/**
	 * Returns the Details Panel system.
	 * 
	 * @return The details panel system.
	 */
	protected DetailsPanel getDetailsPanel() {
		return detailsPanel;
	}
	
	/**
	 * Returns the device table pane.
	 * 
	 * @return The {@link DeviceTablePane} instance.
	 */
	protected DeviceTablePane getDeviceTablePane() {
		return deviceTablePane;
	}
	
	/**
	 * Returns the iDigi panel associated to this panel.
	 * 
	 * @return The {@link IDigiPanel} instance.
	 */
	protected IDigiPanel getiDigiPanel() {
		return iDigiPanel;
	}
	
	/**
	 * Updates the state of the dialog.
	 * 
	 * @param selectedDevice The currently selected device.
	 */
	protected void updateState(IDevice selectedDevice) {
		currentDialog.updateState(selectedDevice);
	}

}
