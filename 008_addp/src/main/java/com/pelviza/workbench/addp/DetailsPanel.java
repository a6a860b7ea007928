/*
 * Shows the details of one selected device in a bordered view under a bold "Details" title. The
 * constructor builds a fixed layout once: a bold device label, a status label, a spacer and an
 * empty detailsComposite. Each displayDeviceInfo call disposes the children of detailsComposite.
 * It then picks one of three display methods from the device's connection type or type; that
 * method rewrites the two fixed labels and adds fresh labels to detailsComposite, and both areas
 * are laid out again. displayMessageInDeviceInfo reuses the device label for plain text and hides
 * the status label until the next device is shown.
 */
package com.pelviza.workbench.addp;

import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.AddpDevice;
import com.pelviza.device.core.model.CWCDevice;
import com.pelviza.device.core.model.IDevice;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Details control panel for Address Discovery 
 * 
 * 
 */
public class DetailsPanel extends Composite {
	/**
	 * Bold label holding the device type, or a message from displayMessageInDeviceInfo; it is
	 * created once and only its text and visibility change afterwards.
	 */
	private Label lblDevice;
	/**
	 * Second fixed label, whose text depends on the kind of device: DHCP or static setup,
	 * connected state, or a note about NA fields.
	 */
	private Label lblNetConf;
	/**
	 * Holds the per-device labels; its children are disposed and rebuilt on every
	 * displayDeviceInfo call, so no other code should keep references to them.
	 */
	private Composite detailsComposite;

	/**
	 * Constructor
	 * 
	 * @param rootPanel Instance of Root panel
	 * @param parent Instance of parent composite
	 */
	public DetailsPanel(final AddpPanel rootPanel, final Composite parent) {
		super(parent, SWT.FLAT);
		initComponents();
	}
	
	/**
	 * Method to initialize the components of this composite
	 */
	private void initComponents() {
		// Zero margins and spacing let the ViewForm fill this composite edge to edge.
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);

		ViewForm viewForm = new ViewForm(this, SWT.BORDER | SWT.FLAT);
		viewForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		Composite viewFormContents = new Composite(viewForm, SWT.FLAT);
		layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		viewFormContents.setLayout(layout);
		
		// Description composite
		Composite lComposite = new Composite(viewFormContents, SWT.NONE);
		lComposite.setLayout(new GridLayout(1, false));
		lComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		lComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

		Label titleLabel = new Label(lComposite, SWT.LEFT);
		titleLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		// Takes the label's current font data and turns it into bold 10 point; setStyle replaces
		// the style bits rather than adding to them.
		FontData fontData = titleLabel.getFont().getFontData()[0];
		fontData.setStyle(SWT.BOLD);
		fontData.setHeight(10);
		// A Font created here is an operating-system resource that SWT does not free with the
		// label, so the dispose listener below frees it when the label goes away.
		final Font newFont = new Font(null, fontData);
		titleLabel.setFont(newFont);
		titleLabel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				newFont.dispose();
			}
		});
		GridData gridData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		titleLabel.setLayoutData(gridData);
		titleLabel.setText("Details");

		// Separator
		Label separator = new Label(viewFormContents, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

		Composite fixedDetailsComposite = new Composite(viewFormContents, SWT.NONE);
		fixedDetailsComposite.setLayout(new GridLayout(1, false));
		fixedDetailsComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		lblDevice = new Label(fixedDetailsComposite, SWT.WRAP);
		lblDevice.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		Font f = lblDevice.getFont();
		// Builds a bold font with the label's font name and height; like the title font, it is
		// disposed together with its label.
		final Font boldFont = new Font(getShell().getDisplay(), f.getFontData()[0].getName(), f.getFontData()[0].getHeight(), SWT.BOLD);
		lblDevice.setFont(boldFont);
		lblDevice.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});

		lblNetConf = new Label(fixedDetailsComposite, SWT.WRAP);
		lblNetConf.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

		// Empty label used as spacer
		new Label(fixedDetailsComposite, SWT.NONE);

		// Zero margins keep the rebuilt device labels aligned with lblDevice and lblNetConf, which
		// sit in the same parent above them.
		detailsComposite = new Composite(fixedDetailsComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		detailsComposite.setLayout(gridLayout);
		detailsComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// The ViewForm shows only what is set as its content, so viewFormContents must be
		// registered here to appear.
		viewForm.setContent(viewFormContents);
	}

	/**
	 * Method to update the current IDevice information
	 * 
	 * @param device - Current Device selected
	 */
	void displayDeviceInfo(IDevice device){
		// Disposing the previous device's labels first keeps them from piling up across
		// selections; the fixed labels are not cleared and are overwritten by the chosen branch.
		for (Control control : detailsComposite.getChildren()) {
			control.dispose();
		}

		// The connection-type check comes first, so a device with connection type 128 goes to the
		// CWC view whatever its type; a device matching none of the three cases leaves
		// detailsComposite empty and the fixed labels with their previous text.
		if (device.getConnectionType() == 128) {
			displayCWCDeviceInfo(device);
		} else if (device.getType() == 2) {
			// The cast requires every device of type 2 that reaches this branch to be an
			// AddpDevice.
			displayAddpDeviceInfo((AddpDevice)device);
		} else if (device.getType() == 3) {
			displaySCIDeviceInfo(device);
		}

		// Adjust position
		lblDevice.getParent().layout();
		detailsComposite.layout();
	}

	/**
	 * Displays the network device information related to the specified device.
	 * 
	 * @param addpDevice - Current network device selected
	 */
	private void displayAddpDeviceInfo(AddpDevice addpDevice) {
		// For example, usesDHCP(false) returning true gives "Configured (DHCP)", and false gives
		// "Configured (Static)".
		lblNetConf.setText("Configured (" + (addpDevice.usesDHCP(false) ? "DHCP" : "Static") + ")");
		lblNetConf.setVisible(true);

		// Device type
		String type = addpDevice.getDeviceType(false, -1);
		// A null type leaves lblDevice with whatever text and visibility it already had.
		if (type != null) {
			lblDevice.setText(type);
			lblDevice.setVisible(true);
		}

		// Label for IP address
		Label lblAddress = new Label(detailsComposite, SWT.WRAP);
		lblAddress.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		lblAddress.setText("IP address: " + addpDevice.getIp(false));
		lblAddress.setVisible(true);

		// Label for subnet mask
		Label lblSubnet = new Label(detailsComposite, SWT.WRAP);
		lblSubnet.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		lblSubnet.setText("Subnet mask: " + addpDevice.getSubnetMask(false));
		lblSubnet.setVisible(true);
		// Update layout
		lblSubnet.getParent().layout();

		// Label for default gateway
		Label lblGateway = new Label(detailsComposite, SWT.WRAP);
		lblGateway.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		lblGateway.setText("Default gateway: " + addpDevice.getGateway(false));
		lblGateway.setVisible(true);

		// Label for serial ports
		Label lblSerial = new Label(detailsComposite, SWT.WRAP);
		lblSerial.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		lblSerial.setText("Serial ports: " + addpDevice.getPortCount());
		// The label is hidden only when the count is below zero; a count of 0 still shows "Serial
		// ports: 0".
		lblSerial.setVisible(addpDevice.getPortCount() > -1 ? true : false);

		// Label for firmware version
		Label lblFirmware = new Label(detailsComposite, SWT.WRAP);
		lblFirmware.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		String firmware = addpDevice.getFirmwareVersion(false);
		// A null firmware leaves the label created but empty, while an empty string sets the text
		// "Firmware: " and hides the label.
		if (firmware != null) {
			lblFirmware.setText("Firmware: " + firmware);
			lblFirmware.setVisible(firmware != null && firmware.length() > 0);
		}
	}

	/**
	 * Display remote device details
	 * 
	 * @param remoteDevice
	 */
	private void displaySCIDeviceInfo(IDevice remoteDevice){
		// The status is written before the early return below, so a disconnected device still
		// shows its state and type.
		lblNetConf.setText(remoteDevice.isConnected() ? "Connected" : "Disconnected");
		lblNetConf.setVisible(true);

		// Device type
		String type = null;
		// A DeviceException is swallowed, leaving type null so lblDevice keeps its earlier text.
		try { type = remoteDevice.getDeviceType(false, 3); } catch(DeviceException e) {}
		if (type != null) {
			lblDevice.setText(type);
			lblDevice.setVisible(true);
		}

		// Disconnected devices get no address or firmware labels, leaving detailsComposite empty.
		if (!remoteDevice.isConnected())
			return;

		// Label for IP address
		Label lblAddress = new Label(detailsComposite, SWT.WRAP);
		lblAddress.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		lblAddress.setText("IP address: " + remoteDevice.getIp(false));
		lblAddress.setVisible(true);

		// Label for firmware version
		Label lblFirmware = new Label(detailsComposite, SWT.WRAP);
		lblFirmware.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		String firmware = remoteDevice.getFirmwareVersion(false);
		if (firmware != null) {
			lblFirmware.setText("Firmware: " + firmware);
			lblFirmware.setVisible(firmware != null && firmware.length() > 0);
		}
	}

	/**
	 * Display cwc device information details
	 * 
	 * @param cwcDevice
	 */
	private void displayCWCDeviceInfo(IDevice cwcDevice){

		// Device type
		String type = "";
		// type starts as an empty string, so if getDeviceType throws, lblDevice is set to empty
		// text instead of being left unchanged.
		try { type = cwcDevice.getDeviceType(false, 3); } catch(DeviceException e) {}
		if (type != null) {
			lblDevice.setText(type);
			lblDevice.setVisible(true);
		}

		lblNetConf.setText("NA fields indicate information\nnot available or applicable.");
		lblNetConf.setVisible(true);

		// Label for COM port
		Label lblAddress = new Label(detailsComposite, SWT.WRAP);
		lblAddress.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		// The cast requires every device routed here by connection type 128 to be a CWCDevice.
		lblAddress.setText("COM Port: " + ((CWCDevice)cwcDevice).getComPort());
		lblAddress.setVisible(true);

		// Label for firmware version
		Label lblFirmware = new Label(detailsComposite, SWT.WRAP);
		lblFirmware.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		String firmware = cwcDevice.getFirmwareVersion(false);
		if (firmware != null) {
			lblFirmware.setText("Firmware: " + firmware);
			lblFirmware.setVisible(firmware != null && firmware.length() > 0);
		}
	}

	void displayMessageInDeviceInfo(String msg) {
		// Hiding lblNetConf leaves only the message under the title until a display method shows
		// the label again; the children of detailsComposite are not cleared here, so labels from
		// the last device remain.
		lblNetConf.setVisible(false);
		lblDevice.setText(msg);
		lblDevice.setVisible(true);
		lblDevice.getParent().layout();
	}

}
