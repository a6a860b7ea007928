/*
 * Shows the devices found on the LAN, through a remote account, and on selected USB and serial
 * ports in a sortable single-selection table, with toolbar actions to refresh, reboot, configure
 * network settings and register or remove a device. A refresh runs searchDevices, either directly
 * or through rootPanel with a progress monitor; the stages add to one list, and
 * addDiscoveredDevices hands that list to rootPanel and rebuilds the table on the UI thread. The
 * device list held by rootPanel is shared state: fillTable sorts it in place and uses it as the
 * viewer input, so table row i is list element i, which getSelectedDevice relies on. Each
 * selection change runs updateState, which enables the actions, sets their tooltips and icon, and
 * tells the other panels about the selected device.
 */
package com.pelviza.workbench.addp;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.gui.authentication.PrivilegedTask;
import com.pelviza.addp.net.message.AddpMessage;
import com.pelviza.addp.net.message.MessageType;
import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.CWCFinder;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.AddpDevice;
import com.pelviza.device.core.model.CWCDevice;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.ui.AutoResizeTableLayout;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Pane with the list of discovered devices.
 */
public class DeviceTablePane extends Composite {

	// Constants.
	private static final String REFRESH_NAME = "Refresh";
	private static final String REFRESH_TOOLTIP = "Refresh list";

	private static final String RESTART_NAME = "Restart device";
	private static final String RESTART_TOOLTIP = "Restart device";

	private static final String CONFIGURE_NAME = "Configure network settings";
	private static final String CONFIGURE_TOOLTIP = "Configure network settings";

	private static final String REGISTER_NAME = "Register device to iDigi";
	private static final String REGISTER_TOOLTIP = "Register with iDigi";
	private static final String REMOVE_TOOLTIP = "Remove from iDigi";

	/**
	 * Parallel per-column arrays, all indexed by the same column number in createTable, so
	 * COLUNM_WIDTHS, COLUMN_WEIGHTS and COLUMN_AlIGNMENTS must have as many entries as
	 * COLUMN_NAMES.
	 */
	private static final String COLUMN_NAMES[] = {
		"", "Status", "IP Address", "MAC Address", "Name", "Device", "Device ID"
	};

	/**
	 * Minimum pixel widths, passed as the second ColumnWeightData argument.
	 */
	private static final int[] COLUNM_WIDTHS = {
		20, 20, 80, 90, 80, 90, 120
	};

	/**
	 * Relative shares of the table width; they sum to 28, so the "Device ID" column gets 6/28 and
	 * each of the two icon columns 1/28.
	 */
	private static final int[] COLUMN_WEIGHTS = {
		1, 1, 4, 4, 4, 4, 6
	};

	private static final int[] COLUMN_AlIGNMENTS = {
		SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT
	};

	// Variables.
	private TableViewer deviceTable;
	/**
	 * Owns the device list, the selected device and the detail panels that this pane reads from
	 * and updates.
	 */
	private AddpPanel rootPanel;

	/**
	 * Runs the reboot of type 2 devices through the privileged task built in the constructor.
	 */
	private PrivilegedTaskPerformerESP ptp;

	private Action refreshAction;
	private Action resetDeviceAction;
	private Action configDeviceSettingsAction;
	private Action registerDeviceAction;

	private ToolBarManager toolBarManager;

	private Composite viewFormContents;

	/**
	 * Refreshes the device table when the shell is shown.
	 */
	Listener showListener = new Listener() {
		// Each time the shell is shown, a full rediscovery with progress is started.
		public void handleEvent (Event e) {
			refreshTable(true);
		}
	};

	/**
	 * Decides the row order whenever fillTable sorts the device list; its column and direction
	 * change on header clicks.
	 */
	private DeviceComparator deviceComparator = new DeviceComparator();

	/**
	 * Creates a new instance of {@code DeviceTablePane}.
	 * 
	 * @param rootPanel Root panel of ADDP plugin.
	 * @param parent Parent composite.
	 */
	public DeviceTablePane (AddpPanel rootPanel, Composite parent) {
		super(parent, SWT.FLAT);

		this.rootPanel = rootPanel;

		// Create the privileged task performing class used to perform a reboot when it is rejected.
		ptp = new PrivilegedTaskPerformerESP(rootPanel.getParentComposite().getShell(), new PrivilegedTask() {
			@Override
			public AddpMessage privilegedTask(byte[] password) throws AddpException{
				// The device is looked up when the task runs, not when the performer is built, so
				// it is always the current selection.
				IDevice dev = rootPanel.getSelectedDevice();
				if(dev instanceof AddpDevice) {
					((AddpDevice) dev).setPassword(new String(password, StandardCharsets.ISO_8859_1));
					try {
						dev.reboot(10);
					} catch (DeviceException e) {
						// Only failures other than an authentication failure become an
						// AddpException; an authentication failure falls through, so the caller
						// gets the device's last ADDP reply instead of an exception.
						if(!e.getMessage().contains("Authentication Failure")) {
							throw new AddpException(e.getMessage());
						}
					}
					if(((AddpDevice)dev).getAddpMessage() != null)
						return ((AddpDevice) dev).getAddpMessage();
				}
				// Returned for devices that are not AddpDevice or that hold no reply, so the
				// caller never gets null.
				return new AddpMessage();
			}
		}, MessageType.REBOOT, new byte[][]{new byte[]{}, "dbps".getBytes()});

		// The first sort is on the Status column (index 1) with direction 1.
		deviceComparator.setColumn(1);
		deviceComparator.setDirection(1);

		// Runs last, because the widgets it builds read deviceComparator and ptp through their
		// listeners.
		initComponents();
	}

	/**
	 * Returns the composite with the viewForm contents.
	 * 
	 * @return The viewForm contents composite.
	 */
	protected Composite getViewFormComposite() {
		return viewFormContents;
	}
	
	// initializes the graphic components
	private void initComponents() {

		// Zero spacing and margins let the ViewForm fill the whole pane.
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);

		// Viewform for the toolbar
		final ViewForm viewForm = new ViewForm(this, SWT.FLAT | SWT.BORDER);

		// ToolBar 
		ToolBar toolBar = new ToolBar(viewForm, SWT.FLAT | SWT.WRAP);
		toolBar.setBackground(getBackground());

		toolBarManager = new ToolBarManager(toolBar);

		// The toolbar sits in the ViewForm's top-right slot, and viewFormContents becomes its
		// content at the end of initComponents.
		viewForm.setTopRight(toolBar);

		viewForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		viewFormContents = new Composite(viewForm, SWT.FLAT);
		layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		// Leaves 5 pixels under the table; the content composite gets the list background colour
		// so that strip matches the table.
		layout.marginBottom = 5;
		viewFormContents.setLayout(layout);
		viewFormContents.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		deviceTable = new TableViewer(createTable(viewFormContents));
		deviceTable.setContentProvider(new ArrayContentProvider());
		deviceTable.setLabelProvider(new DeviceLabelProvider());
		// Hash lookup lets the viewer map device objects to table items without a linear search.
		deviceTable.setUseHashlookup(true);
		deviceTable.setColumnProperties(COLUMN_NAMES);

		// Every selection change, including the one cleared by addDiscoveredDevices, goes through
		// updateState.
		deviceTable.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateState();
			}
		});

		// Create the actions
		createActions(toolBarManager);

		viewForm.setContent(viewFormContents);

		// Registered on the shell, which outlives this composite, so dispose removes it again.
		getShell().addListener(SWT.Show, showListener);
	}

	/**
	 * Adds a double-click listener to the device table that creates a new
	 * configuration for the selected device.
	 * 
	 * @param createConfig Callback that creates the new configuration.
	 */
	protected void addDoubleClickListener(final ICreateConfig createConfig) {
		deviceTable.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Hands rootPanel's selection to the callback.
				createConfig.createNewConfiguration(rootPanel.getSelectedDevice());
			}
		});
	}

	/**
	 * Depending on the provided type of device the buttons tooltips 
	 * have to change.
	 */
	protected void updateState() {
		// The table is SWT.SINGLE, so the selection index is either one row or -1.
		boolean enabled = deviceTable.getTable().getSelectionIndex() != -1;

		IDevice selectedDevice = getSelectedDevice();
		// Synchronize actions state.
		resetDeviceAction.setEnabled(enabled);
		// These settings hold only when nothing is selected; when a device is selected, the two
		// calls below replace them based on connection state.
		configDeviceSettingsAction.setEnabled(enabled && selectedDevice != null && selectedDevice.getType() == 2);
		registerDeviceAction.setEnabled(enabled);

		String resetToolTip = RESTART_TOOLTIP;
		String configDeviceToolTip = CONFIGURE_TOOLTIP;
		String registerToolTip = REGISTER_TOOLTIP;
		if(enabled && selectedDevice != null) {
			// Devices with connection type 128 can be restarted even when isConnected is false;
			// the label provider shows them as connected for the same reason.
			resetDeviceAction.setEnabled(selectedDevice.getConnectionType() == 128 || selectedDevice.isConnected());
			configDeviceSettingsAction.setEnabled(selectedDevice.isConnected() && selectedDevice.getType() == 2);
			rootPanel.getDetailsPanel().displayDeviceInfo(selectedDevice);
			resetToolTip += 	" " + selectedDevice.getDeviceInfo();
			configDeviceToolTip +=	" " + selectedDevice.getDeviceInfo();
			registerToolTip +=		" " + selectedDevice.getDeviceInfo();
			// For type 3 devices, the register action becomes a remove action, and its tooltip
			// names the device by IP instead of getDeviceInfo.
			if (selectedDevice.getType() == 3)
				registerToolTip = REMOVE_TOOLTIP + " " + selectedDevice.getIp(false);
			else if(selectedDevice.getConnectionType() == 128){
				// For connection type 128, the configure tooltip drops the device suffix added
				// above.
				configDeviceToolTip = CONFIGURE_TOOLTIP;
			}
		} else {
			rootPanel.getDetailsPanel().displayMessageInDeviceInfo("No Device Selected");
		}
		// Called with null when nothing is selected.
		rootPanel.getiDigiPanel().enableRegisterLink(selectedDevice);
		resetDeviceAction.setToolTipText(resetToolTip);
		configDeviceSettingsAction.setToolTipText(configDeviceToolTip);
		registerDeviceAction.setToolTipText(registerToolTip);

		// With no selection, the icon keeps whatever was last set, since neither branch runs.
		if (selectedDevice != null && selectedDevice.getType() == 3)
			registerDeviceAction.setImageDescriptor(UIImages.getImageDescriptor("icons/full/etool16/remove_idigi.png"));
		else if(selectedDevice!=null){
			registerDeviceAction.setImageDescriptor(UIImages.getImageDescriptor("icons/full/etool16/idigi_icon.png"));
		}

		// rootPanel is told last, after the actions and detail panel reflect the new selection.
		rootPanel.updateState(selectedDevice);
	}

	@Override
	public void dispose() {
		// Unhooks the shell listener so a later Show event cannot refresh a disposed table.
		getShell().removeListener(SWT.Show, showListener);
		super.dispose();
	}


	/**
	 * Returns the current selected device.
	 * 
	 * @return The selected device (if any), {@code null} otherwise.
	 */
	protected IDevice getSelectedDevice() {
		IDevice selectedDevice = null;
		// The index works only because fillTable sorted rootPanel's own list before setting it as
		// input; for example, the third visible row is element 2 of that sorted list.
		if (deviceTable.getTable().getSelectionIndex() != -1)
			selectedDevice = rootPanel.getDeviceList().get(deviceTable.getTable().getSelectionIndex());
		return selectedDevice;
	}

	/**
	 * Returns the devices table.
	 * 
	 * @return Table with the ADDP devices.
	 */
	protected TableViewer getDeviceTable() {
		return deviceTable;
	}

	// Creates the devices table with its sortable columns
	private Table createTable(Composite parent) {

		// SINGLE allows at most one selected row, which getSelectedDevice and updateState depend
		// on.
		int style = SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL;

		Table table = new Table(parent, style);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		AutoResizeTableLayout tableLayout = new AutoResizeTableLayout(table);

		TableColumn[] tableColumns = new TableColumn[COLUMN_NAMES.length];
		for( int i = 0; i < COLUMN_NAMES.length; ++i ) {
			tableColumns[i] = new TableColumn(table, COLUMN_AlIGNMENTS[i]);
			tableColumns[i].setText(COLUMN_NAMES[i]);
			// Arguments are weight, minimum width and resizable.
			tableLayout.addColumnData(new ColumnWeightData(COLUMN_WEIGHTS[i], COLUNM_WIDTHS[i], true));
			// Captured in a final local because the anonymous listener cannot read the changing
			// loop variable.
			final int index = i;

			tableColumns[i].addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					deviceComparator.setColumn(index);

					// The direction flips on every header click, even when switching columns; from
					// the initial direction 1 on Status, a click on "IP Address" sorts that column
					// in the reversed direction.
					deviceComparator.reverseDirection();

					// Re-sorts and resets the input, which also clears the selection, since the
					// items are rebuilt.
					fillTable(deviceTable.getTable());
				}
			});
		}
		return table;
	}

	/**
	 * Store all the information into the table
	 * 
	 * @param table The devices table.
	 */
	private void fillTable(Table table) {
		// Redrawing is suspended while the items are removed and rebuilt, and restored after
		// setInput.
		table.setRedraw(false);
		table.removeAll();

		// Sort the device list before setting it as the table input.
		if( rootPanel.getDeviceList() != null ) {
			// Sorts rootPanel's list itself, not a copy, so its order matches the rows; a null
			// list is skipped and passed to setInput as is.
			Collections.sort(rootPanel.getDeviceList(), deviceComparator);
		}
		deviceTable.setInput(rootPanel.getDeviceList());

		table.setRedraw(true);
	}

	// Create the actions
	private void createActions(ToolBarManager toolBarManager) {

		refreshAction = new Action(REFRESH_NAME) {
			@Override
			public void run() {
				// The action stays disabled while refreshTable runs and is enabled again when it
				// returns.
				refreshAction.setEnabled(false);
				refreshTable(true);
				refreshAction.setEnabled(true);
			}
		};
		refreshAction.setImageDescriptor(UIImages.getImageDescriptor("icons/full/elcl16/refresh_nav.gif"));
		refreshAction.setToolTipText(REFRESH_TOOLTIP);
		refreshAction.setEnabled(true);//Must be initially enabled

		resetDeviceAction = new Action(RESTART_NAME) {
			@Override
			public void run() {
				resetDevice();
			}
		};
		resetDeviceAction.setImageDescriptor(UIImages.getImageDescriptor("icons/full/etool16/reset_exec.gif"));
		resetDeviceAction.setToolTipText(RESTART_TOOLTIP);
		resetDeviceAction.setEnabled(false);//Must be initially disabled

		configDeviceSettingsAction = new Action(CONFIGURE_NAME) {
			@Override
			public void run() {
				configDeviceSettings();
			}
		};
		configDeviceSettingsAction.setImageDescriptor(UIImages.getImageDescriptor("icons/full/etool16/net_conf.gif"));
		configDeviceSettingsAction.setToolTipText(CONFIGURE_TOOLTIP);
		configDeviceSettingsAction.setEnabled(false);//Must be initially disabled

		registerDeviceAction = new Action(REGISTER_NAME) {
			@Override
			public void run() {
				registerDevice(getSelectedDevice().getType() != 3);
			}
		};
		registerDeviceAction.setImageDescriptor(UIImages.getImageDescriptor("icons/full/etool16/idigi_icon.png"));
		registerDeviceAction.setToolTipText(REGISTER_TOOLTIP);
		registerDeviceAction.setEnabled(false);//Must be initially disabled


		// The group order fixes the toolbar order: register, added buttons, device actions, then
		// refresh.
		toolBarManager.add(new Separator("iDigiActions"));
		toolBarManager.add(new Separator("additions"));
		toolBarManager.add(new Separator("deviceActions"));
		toolBarManager.add(new Separator("controlActions"));

		// Add actions to the toolbar.
		toolBarManager.appendToGroup("iDigiActions", registerDeviceAction);
		toolBarManager.appendToGroup("deviceActions", configDeviceSettingsAction);
		toolBarManager.appendToGroup("deviceActions", resetDeviceAction);
		toolBarManager.appendToGroup("controlActions", refreshAction);

		// The forced update makes the toolbar pick up all items appended above.
		toolBarManager.update(true);

		Control control = deviceTable.getControl();
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		control.setLayoutData(gd);

	}

	/**
	 * Adds the given button to the toolbar on the existing action bar.
	 * @param action Action to be added to the existing toolbar.
	 */
	protected void addButtonToToolbar(Action action, String group){
		// Any name other than the four groups created in createActions falls back to "additions",
		// so appendToGroup is never given a group that does not exist.
		if (group.equals("iDigiActions") || group.equals("additions") ||
				group.equals("deviceActions") || group.equals("controlActions"))
			toolBarManager.appendToGroup(group, action);
		else
			toolBarManager.appendToGroup("additions", action);

		toolBarManager.update(true);
	}

	/**
	 * Refreshes the device table with the currently discovered device list.
	 * 
	 * @param withProgress {@code true} to execute the refresh operation with a progress,
	 *                     {@code false} otherwise.
	 */
	protected void refreshTable(boolean withProgress) {
		// do not execute with progress if not wanted.
		if (!withProgress) {
			// Without progress, the search runs on the calling thread with a NullProgressMonitor.
			searchDevices(null);
			return;
		}
		// otherwise create a runnable and execute it with progress.
		IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				searchDevices(monitor);
				monitor.done();
			}
		};

		// The same search, run with a monitor that searchDevices reports to and checks for
		// cancellation.
		rootPanel.run(true,true, runnableWithProgress);
	}

	/*
	 * Scans LAN, iDigi, USB and/or Serial ports looking for new devices.
	 * 
	 * If no monitor is supplied, a NullProgressMonitor is used.
	 */
	private void searchDevices(IProgressMonitor monitor){

		// Callers may pass null, so every search method substitutes a monitor that ignores
		// reports.
		if (monitor == null)
			monitor = new NullProgressMonitor();

		List<IDevice> devices = new ArrayList<IDevice>();
		// The task size is one unit per enabled network search plus one per port to scan, matching
		// the worked(1) calls of the stages.
		monitor.beginTask("Discovering devices...",calculateTotalWork());

		/* Search the LAN */
		if (rootPanel.getSearchLANDevices())
			searchLANDevices(devices, monitor);

		// Cancellation is checked between stages; devices found so far are still published, and
		// the remaining stages are skipped.
		if (monitor.isCanceled()){
			addDiscoveredDevices(devices, monitor);
			return;
		}

		/* Search in iDigi*/
		if (rootPanel.getSearchiDigiDevices())
			searchiDigiDevices(devices, monitor);

		if (monitor.isCanceled()){
			addDiscoveredDevices(devices, monitor);
			return;
		}

		/* Search the USB */
		if (rootPanel.getSearchUSBDevices())
			searchUsbDevices(devices, monitor);

		if (monitor.isCanceled()){
			addDiscoveredDevices(devices, monitor);
			return;
		}

		/* Search the UART */
		if (rootPanel.getSearchUARTDevices())
			searchUartDevices(devices, monitor);

		// The table is replaced even when every search was turned off, leaving it empty.
		addDiscoveredDevices(devices, monitor);
	}

	private int calculateTotalWork(){
		// Example: LAN and USB searches on with two USB ports selected gives 1 + 2 = 3.
		int totalWork = 0;

		/* Add 1 to LAN search */
		if (rootPanel.getSearchLANDevices())
			totalWork++;

		/* Add 1 to iDigi search */
		if (rootPanel.getSearchiDigiDevices())
			totalWork++;

		/* Add 1 search every port to be scanned*/
		if (rootPanel.getSearchUSBDevices()){
			String[] usbPorts = CWCFinder.getSelectedUSBPortsToScan();
			if (usbPorts != null)
				totalWork+=usbPorts.length;
		}

		if (rootPanel.getSearchUARTDevices()){
			String[] uartPorts = CWCFinder.getSelectedUARTPortsToScan();
			if (uartPorts != null)
				totalWork+=uartPorts.length;
		}

		return totalWork;
	}

	private void addDiscoveredDevices(final List<IDevice> devices, IProgressMonitor monitor){
		if (monitor == null)
			monitor = new NullProgressMonitor();
		monitor.subTask("Adding devices...");
		// The list is replaced before the UI update so fillTable and the device count read the new
		// list.
		rootPanel.setDeviceList(devices);
		// SWT widgets may be touched only on the UI thread, and searchDevices may run on a worker;
		// syncExec blocks until the table is rebuilt.
		AddpPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					fillTable(getDeviceTable().getTable()); 
					// Clears the selection, because an old index would now point into the new
					// list; updateState then sees no device.
					getDeviceTable().getTable().setSelection(-1);
					if( getDeviceTable().getTable().getItemCount() == 0 ) {
						rootPanel.getDetailsPanel().displayMessageInDeviceInfo("No Devices Found");
					}
					updateState();

					rootPanel.setMessageLabelText(rootPanel.getDeviceList().size() + " devices found");
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		monitor.worked(1);
	}

	private void searchLANDevices(List<IDevice> devices, IProgressMonitor monitor){
		if (monitor == null)
			monitor = new NullProgressMonitor();

		monitor.subTask("Searching TCP devices...");

		// Devices found by the ADDP finder are appended to the shared result list.
		ArrayList<? extends IDevice> addpDevices = DevicePlugin.getAddpFinder().discoverAddpDevices(true);

		if (addpDevices != null)
			devices.addAll(addpDevices);

		monitor.worked(1);
	}

	private void searchiDigiDevices(List<IDevice> devices, IProgressMonitor monitor){

		if (monitor == null)
			monitor = new NullProgressMonitor();

		monitor.subTask("Searching iDigi devices...");

		iDigiAccountInfo iDigiInfo = rootPanel.getiDigiInfo();

		// With no account information, the stage still reports its unit of work and adds no
		// devices.
		if (iDigiInfo == null){
			monitor.worked(1);
			return;
		}

		// Login and password are looked up by account name from the workbench configuration, and
		// the finder is built for the stored server.
		ArrayList<? extends IDevice> iDigiDevices = DevicePlugin.getiDigiFinder(iDigiInfo.getServer(), 
				WorkbenchPlugin.getDefault().getIDigiLoginConfiguration(iDigiInfo.getAccountName()), 
				WorkbenchPlugin.getDefault().getIDigiPasswordConfiguration(iDigiInfo.getAccountName()), 
				10).discoveriDigiDevices(true);

		if (iDigiDevices != null)
			devices.addAll(iDigiDevices);

		monitor.worked(1);
	}

	private void searchUsbDevices(List<IDevice> devices, IProgressMonitor monitor){

		if (monitor == null)
			monitor = new NullProgressMonitor();

		monitor.subTask("Searching USB devices...");

		String[] comPorts = CWCFinder.getSelectedUSBPortsToScan();

		// No selected ports means no devices and no work reported for this stage.
		if (comPorts == null)
			return;

		for (int i = 0; i < comPorts.length;i++){
			monitor.subTask("Searching USB devices... " + comPorts[i]);
			// Checked before each port, so a cancel stops the scan at the next port and skips the
			// rest.
			if (monitor.isCanceled())
				return;
			// Each port is probed on its own; null means nothing answered there, and the port
			// still counts as one unit of work.
			CWCDevice cwcDevice = DevicePlugin.getCWCFinder().getCWCDevice(comPorts[i]);
			if (cwcDevice != null)
				devices.add(cwcDevice);
			monitor.worked(1);
		}
	}

	private void searchUartDevices(List<IDevice> devices, IProgressMonitor monitor){

		if (monitor == null)
			monitor = new NullProgressMonitor();

		monitor.subTask("Searching Serial devices...");

		String[] comPorts = CWCFinder.getSelectedUARTPortsToScan();

		if (comPorts == null)
			return;

		// Same per-port scan as searchUsbDevices, over the selected UART ports instead.
		for (int i = 0; i < comPorts.length;i++){
			monitor.subTask("Searching Serial devices... " + comPorts[i]);
			if (monitor.isCanceled())
				return;
			CWCDevice cwcDevice = DevicePlugin.getCWCFinder().getCWCDevice(comPorts[i]);
			if (cwcDevice != null)
				devices.add(cwcDevice);
			monitor.worked(1);
		}
	}

	/*
	 * Performs a reset in the selected device.
	 */
	private void resetDevice() {
		IDevice device = rootPanel.getSelectedDevice();

		// Nothing happens unless the user confirms.
		if (!MessageDialog.openQuestion(getShell(), "Reboot device", "Do you really want to reboot the selected device?"))
			return;

		try {
			boolean cont = false;
			// Type 2 devices reboot through ptp, which runs the task from the constructor; its
			// boolean result decides whether to refresh.
			if (device.getType() == 2) {
				cont = ptp.performPrivilegedTask(device);
			} else {
				try {

					int timeout = device.getRebootTimeout();
					// A timeout of 0 means none was specified, so 240 is used instead.
					if ( timeout == 0) timeout = 240;//Override in case it has not been specified.
					cont = device.reboot(timeout);
				} catch (DeviceException e) {
					// A DeviceException from a direct reboot is shown here; an AddpException from
					// the privileged path reaches the outer catch.
					MessageDialog.openError(getShell(), "Device reboot", "Could not reboot the '"
							+ device.getDeviceInfo() + "' device.\n\n"
							+ e.getMessage());
				}
			}
			// The list is rediscovered only when the reboot reported success.
			if (cont)
				refreshTable(true);
		} catch (AddpException e) {
			MessageDialog.openError(getShell(), "Device reboot", "Could not reboot the '"
					+ device.getDeviceInfo() + "' device.\n\n"
					+ e.getMessage());
		}
	}

	/**
	 * Performs the registration process.
	 * 
	 * Requires the iDigi connection settings; if they are missing, the
	 * preferences are shown so the user can fill them.
	 */
	private void registerDevice(boolean register) {
		// First of all we need the iDigi account settings.
		String iDigiUser = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
		String iDigiPass = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
		String iDigiServer = WorkbenchPlugin.getDefault().getConfiguredIDigiServer();

		// All three settings must be non-null and non-empty before registration can start.
		if (iDigiUser == null || iDigiPass == null || iDigiServer == null
				|| iDigiUser.length() == 0 || iDigiPass.length() == 0 || iDigiServer.length() == 0) {

			MessageDialog.openError(getShell(), "iDigi Settings not found", "You must fill the iDigi connection "
					+ "settings from the IDE preferences in order to connect to iDigi Platform");

			// A false result from the preferences dialog ends the process without retrying.
			if(!WorkbenchPlugin.getDefault().showiDigiPreferences())
					return;
			iDigiUser = WorkbenchPlugin.getDefault().getIDigiLoginPreference();
			iDigiPass = WorkbenchPlugin.getDefault().getIDigiPasswordPreference();
			iDigiServer = WorkbenchPlugin.getDefault().getConfiguredIDigiServer();
			// The settings are read again after the dialog, and the process stops if any is still
			// missing.
			if (iDigiUser == null || iDigiPass == null || iDigiServer == null
					|| iDigiUser.length() == 0 || iDigiPass.length() == 0 || iDigiServer.length() == 0) {
				return;// If there is any setting missing the process is broken.
			}
		}

		IDevice device = rootPanel.getSelectedDevice();
		RegisterToiDigi iDigiRegistrator = new RegisterToiDigi(getShell(),device);
		// register is false for type 3 devices, so the same action removes them.
		iDigiRegistrator.performiDigiRegistration(register);
		// The list is refreshed after every registration attempt, whatever its outcome.
		refreshTable(true);
	}

	/**
	 * Opens a dialog to modify the network settings (ip address, etc..) of an ADDP device.
	 */
	private void configDeviceSettings() {
		IDevice device = rootPanel.getSelectedDevice();
		// Only type 2 devices have a network settings dialog; the action is also disabled for
		// other types.
		if( device.getType() != 2 ) return;
		
		NetworkConfigDialog networkConfigDialog = new NetworkConfigDialog(device, rootPanel, getShell());
		networkConfigDialog.open();
	}

	// Label provider for the table
	private class DeviceLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {

			IDevice device = null;
			// Elements that are not IDevice get no image.
			if (element instanceof IDevice) {
				device = (IDevice) element;
			} else {
				return null;
			}

			switch( columnIndex ) {
			case 0:
				return UIImages.getImageFromURL(device.getImageURL());
			case 1:
				// Connection type 128 devices show as connected whatever isConnected returns.
				if (device.getConnectionType() == 128 || device.isConnected())
					return UIImages.getImage("IMG_DEVICE_CONNECTED");
				else 
					return UIImages.getImage("IMG_DEVICE_DISCONNECTED");
			default:
				return null;
			}
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {

			IDevice device = null;
			String result = "";

			if (element instanceof IDevice) {
				device = (IDevice) element;
			} else {
				return null;
			}

			switch( columnIndex ) {
			case 0: // just for the image.
				result =  "";
				break;
			case 1:
				result =  "";
				break;
			case 2:
				// Connection type 128 devices have no IP or MAC to show, so both columns read
				// "NA".
				if (device.getConnectionType() == 128)
					result = "NA";
				else
					result =  device.getIp(false);
				break;
			case 3:
				if (device.getConnectionType() == 128)
					result = "NA";
				else
					result =  device.getMacAddress(false);
				// MAC addresses are shown in upper case, e.g. "ab:cd" becomes "AB:CD"; a null
				// value is left for the empty-string check below.
				if (result != null)
					result = result.toUpperCase();
				break;
			case 4:
				result =  device.getDeviceDescription(false);
				break;
			case 5:
				try {
					// If the device type cannot be read, the cell is left blank.
					result =  device.getDeviceType(false, 3);
				} catch (DeviceException e) {
					result = "";
				}
				break;
			case 6:
				result =  device.getDeviceID(false);
				break;
			default:
				// Column indexes outside 0–6 show "unknow" with the index.
				return "unknow " + columnIndex;
			}

			// Null or empty values become an empty cell, so the viewer never gets null for a
			// device.
			if( result == null || result.length() == 0) {
				result = "";
			}
			return result;
		}
	}
}
