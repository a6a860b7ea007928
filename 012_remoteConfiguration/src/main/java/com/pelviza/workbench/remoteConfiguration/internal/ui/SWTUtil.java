package com.pelviza.workbench.remoteConfiguration.internal.ui;

import com.pelviza.workbench.ui.Dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Creates the controls of the remote configuration tabs, as the workbench's dialogs do.
 */
public class SWTUtil {

	private SWTUtil() {
	}

	/**
	 * Creates a push button with a label and an optional image.
	 */
	public static Button createPushButton(Composite parent, String label, Image image) {
		Button button = new Button(parent, SWT.PUSH);
		if (label != null)
			button.setText(label);
		if (image != null)
			button.setImage(image);
		button.setLayoutData(new GridData());
		return button;
	}

	/**
	 * Creates a radio button.
	 */
	public static Button createRadioButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.RADIO | SWT.LEFT);
		button.setText(label);
		return button;
	}

	/**
	 * Creates a check button.
	 */
	public static Button createCheckButton(Composite parent, String label) {
		return Dialog.createCheckButton(parent, label);
	}

	/**
	 * Creates a label.
	 */
	public static Label createLabel(Composite parent, String text) {
		return Dialog.createLabel(parent, text);
	}

	/**
	 * Creates a single-line text field filling its column.
	 */
	public static Text createTextField(Composite parent) {
		return Dialog.createTextField(parent);
	}

	/**
	 * Creates a combo filling its column.
	 */
	public static Combo createCombo(Composite parent, int style) {
		Combo combo = new Combo(parent, style);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return combo;
	}
}
