/*
 * Shows an AbstractDialogPropertyPage inside the Dialog base class and serves as that page's
 * IPreferencePageContainer. The constructor registers itself as the page's container, and
 * addContent builds the page's controls in a one-column container. OK and Cancel are routed to the
 * page's performOk and performCancel. refreshStatus copies the page's validity into the message
 * area and the OK button. The settings section name, banner image and preference store all come
 * from the page.
 */
package com.pelviza.workbench.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PropertyPageDialog extends Dialog implements IPreferencePageContainer  {

    protected AbstractDialogPropertyPage propertyPage;

    public PropertyPageDialog(Shell shell, AbstractDialogPropertyPage propertyPage) {
        // The page's getters are read through the parameter because the field is not yet assigned
        // when super runs.
        super(shell, propertyPage.getShellTitle(), propertyPage.getTitle(), propertyPage.getMessage(), IMessageProvider.NONE);
        propertyPage.setContainer(this);
        this.propertyPage = propertyPage;
    }

    @Override
	protected void addContent(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout(1, false));
        setTitle(propertyPage.getTitle());
        setMessage(propertyPage.getMessage());
        propertyPage.createControl(container);
        // The button bar is built after the dialog area, so here updateButtons finds no OK button
        // and only the message is refreshed.
        refreshStatus();
    }

    @Override
	protected Control createContents(Composite parent) {
        Control control = super.createContents(parent);
        // This repeats the refresh now that the buttons exist, so the OK button's enabled state
        // matches the page's isValid.
        refreshStatus();
        return control;
    }

    @Override
	protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
	protected void initializeContent() { }

    @Override
	protected void buttonPressed(int buttonId) {
        // OK and Cancel never reach super.buttonPressed; any other id is passed on to it.
        if (buttonId == IDialogConstants.OK_ID)
            handleOKPressed();
        else
            if (buttonId == IDialogConstants.CANCEL_ID)
                handleCancelPressed();
            else
                super.buttonPressed(buttonId);
    }

    protected void handleCancelPressed() {
        propertyPage.performCancel();
        // cancelPressed sets the CANCEL return code and closes, which runs the base close that
        // saves the geometry.
        cancelPressed();
    }

    protected void handleOKPressed() {
        propertyPage.performOk();
        // The base close saves the shell geometry and disposes the page's banner image.
        close();
    }

    @Override
	protected String getDialogSettingsSectionName() { return propertyPage.getSettingsSectionName(); }

    @Override
	protected Image getBannerImage() { return propertyPage.getImage(); }

    protected void refreshStatus() {
        updateMessage();
        updateButtons();
    }

    @Override
	public void updateButtons() {
        // The null check keeps this safe when the page calls it before the button bar exists.
        if (getButton(IDialogConstants.OK_ID) != null)
            getButton(IDialogConstants.OK_ID).setEnabled(propertyPage.isValid());
    }

    public void updateMessage() {
        // There are three cases: a valid page shows its message and clears any error; an invalid
        // page with no error text shows its message as INFORMATION; otherwise the error text is
        // shown.
        if (propertyPage.isValid()) {
            setMessage(propertyPage.getMessage());
            setErrorMessage(null);
        }
        else
            if (propertyPage.getErrorMessage() == null)
                setMessage(propertyPage.getMessage(), IMessageProvider.INFORMATION);
            else
                setErrorMessage(propertyPage.getErrorMessage());
    }

    public void updateTitle() {
        setTitle(propertyPage.getTitle());
        setMessage(propertyPage.getMessage());
    }

    @Override
	public IPreferenceStore getPreferenceStore() { return propertyPage.getPreferenceStore(); }
}
