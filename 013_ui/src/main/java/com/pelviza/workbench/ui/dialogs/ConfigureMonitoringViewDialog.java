/*
 * Lets the user edit a monitoring view's sample rate, maximum sample count and visible time,
 * prefilled from the view and written back through its change methods. Every edit to a field
 * reruns validatePage, which shows the first problem in a red label and disables OK and Apply
 * until all three fields pass. Apply writes the values and keeps the dialog open, OK writes them
 * and closes, and Cancel closes without writing, though values already applied stay applied.
 * Visible time is shown in seconds while the view works in milliseconds.
 */
package com.pelviza.workbench.ui.dialogs;

import com.pelviza.workbench.ui.WorkbenchUIPlugin;
import com.pelviza.workbench.ui.views.AbstractMonitoringView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConfigureMonitoringViewDialog extends Dialog {

	private String title;
	private Button cancelButton;
	private Button applyButton;
	private Button okButton;
	private Text sampleRateText;
	private Text visibleTimeText;
	private Text maxSamplesText;

	private AbstractMonitoringView view;
	
	private Label errorLabel;
	
	/**
	 * Matches one to five ASCII digits, so the largest accepted value is 99999 and
	 * Integer.parseInt on a matching field cannot overflow; leading zeros such as 00010 also
	 * match.
	 */
	private String numericPattern = "[\\d]{1,5}";

	/**
	 * Constructor.
	 * 
	 * Opens a window to configure the settings of a monitoring view.
	 * 
	 * @param parentShell
	 */
	public ConfigureMonitoringViewDialog(Shell parentShell, String title, AbstractMonitoringView view) {
		super(parentShell);
		this.title = title;
		this.view = view;
	}
	
	/**
	 * Gives a chance to set properties of the shell, just before it is displayed.
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
		// The size is set before the bounds are read below, so the centering uses 350 by 260 and
		// not the shell's default size.
		shell.setSize(350, 260);
		shell.setMinimumSize(350, 260);
		
		// Center the dialog over primary display.
		Display display = WorkbenchUIPlugin.getStandardDisplay();
		Monitor primary = display.getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();
		// Example: on a 1920 by 1080 primary monitor at 0,0 the shell lands at x = (1920 - 350) /
		// 2 = 785 and y = (1080 - 260) / 2 = 410.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
	}
	
	/**
	 * Called when any of the buttons of the dialog are pressed.
	 */
	protected void buttonPressed(int buttonId) {
		// Any other button id is ignored, because this override does not call the superclass.
		if (buttonId == IDialogConstants.CANCEL_ID) {
			close();
		} else if (buttonId == IDialogConstants.OK_ID) {
			// OK is enabled only while validatePage finds no error, so every field can be parsed
			// here.
			applyChanges();
			close();
		}
	}
	
	/**
	 * Creates the buttons for the button bar.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		
		// JFace builds the dialog area before the button bar, so the text fields and the Apply
		// button already exist; this first call sets the initial enabled state of OK and Apply for
		// the prefilled values.
		validatePage();
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite cMain = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, true);
		cMain.setLayout(gridLayout);
		cMain.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group settingsGroup = new Group(cMain, SWT.NONE);
		settingsGroup.setText("General Settings");
		settingsGroup.setLayout(new GridLayout(2, false));
		settingsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		Label sampleRateLabel = new Label(settingsGroup, SWT.NONE);
		sampleRateLabel.setText("Sample rate (ms): ");
		sampleRateText = new Text(settingsGroup, SWT.BORDER);
		sampleRateText.setText(String.valueOf(view.getSampleRate()));
		sampleRateText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The listener is attached after the initial setText, so prefilling the field does not
		// trigger validation.
		sampleRateText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		Label maxSamplesLabel = new Label(settingsGroup, SWT.NONE);
		maxSamplesLabel.setText("Max samples: ");
		maxSamplesText = new Text(settingsGroup, SWT.BORDER);
		maxSamplesText.setText(String.valueOf(view.getMaxSamples()));
		maxSamplesText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		maxSamplesText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		Label visibleTimeLabel = new Label(settingsGroup, SWT.NONE);
		visibleTimeLabel.setText("Visible time (s): ");
		visibleTimeText = new Text(settingsGroup, SWT.BORDER);
		// Shown in whole seconds with any remainder dropped: a visible time of 30500 ms appears as
		// 30, and applying it writes back 30000.
		visibleTimeText.setText(String.valueOf(view.getVisibleTime() / 1000));
		visibleTimeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		visibleTimeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		// Add an empty error field.
		errorLabel = new Label(cMain, SWT.NONE);
		errorLabel.setText("");
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		errorLabel.setForeground(WorkbenchUIPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_RED));
		
		applyButton = new Button(cMain, SWT.PUSH);
		applyButton.setText("Apply");
		setButtonLayoutData(applyButton);
		GridData data = new GridData(SWT.END, SWT.FILL, false, false, 1, 1);
		// Apply is given at least 61 horizontal dialog units, or its own preferred width if that
		// is larger, so it sizes like the button bar buttons.
		int widthHint = convertHorizontalDLUsToPixels(61);
		Point minSize = applyButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		data.widthHint = Math.max(widthHint, minSize.x);
		applyButton.setLayoutData(data);
		// Apply does not re-run validation; it relies on the button being disabled while an error
		// is shown.
		applyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyChanges();
			}
		});

		Label separator = new Label(cMain, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		return parent;
	}
	
	/**
	 * Returns the cancel button.
	 * 
	 * @return Cancel button.
	 */
	protected Button getCancelButton() {
		return cancelButton;
	}

	/**
	 * Returns the OK button.
	 * 
	 * @return OK button.
	 */
	protected Button getOKButton() {
		return okButton;
	}

	/**
	 * Returns the Apply button.
	 * 
	 * @return Apply button.
	 */
	protected Button getApplyButton() {
		return applyButton;
	}
	
	/**
	 * Method called to test if the values inserted are valid.
	 */
	private void validatePage() {
		Pattern p = Pattern.compile(numericPattern);
				
		// Fields are checked in screen order and the method returns at the first failure, so one
		// message is shown at a time and setErrorMessage keeps the buttons disabled.
		if (sampleRateText.getText().length() == 0) {
			setErrorMessage("Sample rate must have a value");
			return;
		}else {
			Matcher m = p.matcher(sampleRateText.getText());
			if (!m.matches()) {
				setErrorMessage("Sample rate must be a numeric value between 1 and 5 digits");
				return;
			} else if (Integer.parseInt(sampleRateText.getText()) == 0) {
				// updateXAxis divides by the sample rate.
				setErrorMessage("Sample rate must be greater than 0");
				return;
			}
		}
		
		// Unlike sample rate, max samples and visible time accept 0 once they match the digit
		// pattern.
		if (maxSamplesText.getText().length() == 0) {
			setErrorMessage("Max samples must have a value");
			return;
		} else {
			Matcher m = p.matcher(maxSamplesText.getText());
			if (!m.matches()) {
				setErrorMessage("Max Samples must be a numeric value between 1 and 5 digits");
				return;
			}
		}
		
		if (visibleTimeText.getText().length() == 0) {
			setErrorMessage("Visible time must have a value");
			return;
		} else {
			Matcher m = p.matcher(visibleTimeText.getText());
			if (!m.matches()) {
				setErrorMessage("Visible time must be a numeric value between 1 and 5 digits");
				return;
			}
		}

		// The buttons are re-enabled here, because setErrorMessage only disables them and does
		// nothing to them for a null message.
		enableButtons();
		setErrorMessage(null);
	}
	
	/**
	 * Sets the error message to be displayed.
	 * 
	 * @param message The error message to be displayed.
	 */
	private void setErrorMessage(String message) {
		if (message == null) {
			errorLabel.setText("");
		}else {
			disableButtons();
			errorLabel.setText(message);
		}
	}
	
	/**
	 * Applies the changes made on this page.
	 * 
	 * This method assumes validatePage() has been called before and 
	 * all values are valid.
	 */
	private void applyChanges() {
		// The values go to the view one at a time in this order; visible time is turned back into
		// milliseconds as a long, so 99999 s becomes 99999000 ms.
		view.changeSampleRate(Integer.parseInt(sampleRateText.getText()));
		view.changeMaxSamples(Integer.parseInt(maxSamplesText.getText()));
		view.changeVisibleMilliseconds(Long.parseLong(visibleTimeText.getText()) * 1000l);
	}

	/**
	 * Disables the apply and ok buttons.
	 */
	private void disableButtons() {
		// The null checks let these helpers run before the buttons have been created.
		if (okButton != null) {
			okButton.setEnabled(false);
		}
		if (applyButton != null) {
			applyButton.setEnabled(false);
		}
	}
	
	/**
	 * Enables the apply and ok buttons.
	 */
	private void enableButtons() {
		if (okButton != null) {
			okButton.setEnabled(true);
		}
		if (applyButton != null) {
			applyButton.setEnabled(true);
		}
	}
	
}
