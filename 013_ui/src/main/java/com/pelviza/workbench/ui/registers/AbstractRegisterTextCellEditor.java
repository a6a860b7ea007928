/*
 * Edits a register value in a text cell of the registers table, and writes it to the device
 * through the subclass's connect, write, load and disconnect methods when the text loses focus.
 * The focus listener records the selected row and the text shown before editing. Pressing Return
 * stores the trimmed text in that row's Register and sets keyPressed. After a confirmed,
 * successful write the register is read back and shown in upper case without a "0x" prefix; a
 * refused change restores the recorded text.
 */
package com.pelviza.workbench.ui.registers;

import com.pelviza.workbench.core.registers.configuration.Register;
import com.pelviza.workbench.ui.WorkbenchUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Wraps the TextCellEditor
 * 
 */
public abstract class AbstractRegisterTextCellEditor extends TextCellEditor {

    // Registers table
    private Table table;

    // Register at edition
    private int registerSelected;

    // Cell editor dependences
    private Register register;
	private String oldValue;
	/**
	 * Set by Return and cleared at the end of focusLost, so focusLost still proceeds when
	 * isActivated() is already false.
	 */
	private boolean keyPressed = false;

    /**
     * Creates a new editor cell, wrapping the text cell editor
     * 
     * @param parent
     *            the swt parent component
     */
    public AbstractRegisterTextCellEditor(Composite parent) {
        super(parent);
        // The parent must be a Table; any other composite throws ClassCastException here.
        this.table = (Table) parent;
    }

    public abstract boolean connect();

    public abstract boolean disconnect();
    
    /**
     * Creates the control, and adds FocusListener
     */
    @Override
    protected Control createControl(Composite parent) {
        Control control = super.createControl(parent);

        this.text.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                AbstractRegisterTextCellEditor.this.focusLost();
            }

            @Override
            public void focusGained(FocusEvent e) {
                // Focus loss later writes to, or restores, this recorded row index and text rather
                // than the row selected at that moment.
                registerSelected = table.getSelectionIndex();
                oldValue = text.getText();
            }
        });

        return control;
    }

    public abstract boolean writeRegisterValue(Register register);

    public abstract String loadRegisterValue(Register register);

	public abstract String getConnectionErrorMessage();
    
    /**
     * Asks for confirmation and writes the edited value to the register,
     * restoring the previous value when the change is refused.
     */
    protected void focusLost() {
    	System.out.println("focus lost");
    	// Runs only while the editor is active or right after Return; any other focus loss does
    	// nothing.
    	if(this.isActivated() || keyPressed) {
        	this.register = (Register) this.table.getItem(registerSelected).getData();
        	// Writing needs a register with an address and the user's confirmation; a refused
        	// dialog or a null address falls through to the restore branch.
        	if(this.register != null && this.register.getAddress() != null && 
        	   MessageDialog.openConfirm(this.text.getShell(), "Register Inspector", "Do you really want to change this register value?")) {
        		if (connect()) {
		        	// If the write fails, the register falls back to its default value and the
		        	// error dialog names the register and the connection error.
		        	if (!writeRegisterValue(this.register)) {
	        			this.register.setDefaultValue();
	        			setError("Error while writting register " + this.register.getMnemonic() + " (" + 
        						this.register.getName() + "). " + getConnectionErrorMessage());
		        	} else {
		        		// For example, a read-back "0x1a2b" becomes "1A2B", and "ff" becomes "FF".
		        		String answer = loadRegisterValue(this.register);
		        		if (answer != null) {
		        			// Remove '0x' characters
		        			if (answer.startsWith("0x"))
		        				answer = answer.substring(2).toUpperCase();
		        			else
		        				answer = answer.toUpperCase();
		        			this.register.setRegValue(answer);
		        		} else {
		        			this.register.setDefaultValue();
		        			setError("Error refreshing register value: " + this.register.getMnemonic() + " (" + 
		        					this.getConnectionErrorMessage() + ")");
		        		}
		        	}
		        	// Called after every write attempt once connect returned true, whether the
		        	// write or the reload succeeded or not.
		        	disconnect();
		        	this.text.setText(this.register.getRegValue());
	        	} else {
        			// When connect fails, nothing is written and both the register and the text
        			// return to the value seen at focus gain.
        			this.register.setRegValue(oldValue);
	        		this.text.setText(oldValue);
	        	}
	        }else if(this.register != null) {
    			// Column 3 is the Value column; it is reset because Return may already have stored
    			// the edited text in the register.
    			TableItem item = this.table.getItem(registerSelected);
	        	item.setText(3, oldValue);
				this.text.setText(oldValue);
				this.register.setRegValue(oldValue);
	        } 
        	// Apply and deactivate run whenever the guard passed, including after a refused or
        	// failed change.
        	this.fireApplyEditorValue();
        	this.deactivate(); 
        	if(keyPressed)
        		keyPressed = false;
        } 
    }

    @Override
    protected void keyReleaseOccured(KeyEvent keyEvent) {
		// Only Return is handled here; every key, Return included, is still passed on to the
		// TextCellEditor handling below.
		if (keyEvent.character == SWT.CR) { // Return key
			this.register = (Register) table.getItem(registerSelected).getData();
			this.register.setRegValue(((Text)keyEvent.getSource()).getText().trim());
			keyPressed = true;
		}
		super.keyReleaseOccured(keyEvent);
	}

    /**
     * Shows the given error message in a dialog.
     * 
     * @param errorMessage
     *            the message to show
     */
	protected void setError(String errorMessage) {
		// The error dialog is parented to the active workbench window's shell rather than the
		// text's shell.
		IWorkbenchWindow window = WorkbenchUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
    	MessageDialog.openError(window.getShell(), "Register Inspector", errorMessage);
	}

}
