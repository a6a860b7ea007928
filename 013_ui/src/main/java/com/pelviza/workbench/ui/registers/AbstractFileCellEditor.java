package com.pelviza.workbench.ui.registers;

import com.pelviza.workbench.core.registers.configuration.Register;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

/**
 * Wraps the registers details dialog window
 * 
 */
public abstract class AbstractFileCellEditor extends DialogCellEditor {

    // UI objects
    private Button button;

    /**
     * Assigned only by the constructor that takes a Table parent. The button's selection listener
     * needs it, so the editor must be built that way before the button is pressed.
     */
    private Table table;
    
    private Register register;
    
    /**
     * Row whose details button was pressed. Column 3 of this row is rewritten after the dialog
     * closes.
     */
    private int registerSelected = 0;

    /**
     * Creates a new editor cell, wrapping the details dialog window
     * 
     * @param parent
     *            the swt parent component
     * @param registerTableViewer
     *            the parent table viewer
     */
    public AbstractFileCellEditor(Composite parent, AbstractTableViewerRegisters registerTableViewer) {
        // The registerTableViewer argument is not kept.
        this(parent, SWT.NONE);
        if (parent instanceof Table)
            table = (Table) parent;
    }

    
    /**
     * Creates a new editor cell, wrapping the details dialog window
     * 
     * @param parent
     *            the swt parent component
     * @param style
     *            edit box style
     * 
     * @see org.eclipse.swt.SWT
     */
    public AbstractFileCellEditor(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * editor specific initialization <code>createControl(Composite)</code>
     * implementation
     * 
     */
    @Override
    protected Control createControl(Composite parent) {
        // JFace calls createControl from the CellEditor constructor, before table is assigned, so
        // the listeners read table only when an event fires.
        this.button = new Button(parent, getStyle() | SWT.ARROW);
        this.button.setFont(parent.getFont());
        this.button.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Escape on the button ends the edit without opening the dialog.
                if (e.character == '\u001b') { // Escape character, cancel edit
                    fireCancelEditor();
                }
            }
        });
        this.button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Row and register are captured at click time, so the write-back after the dialog
                // targets the same row.
                registerSelected = table.getSelectionIndex();
	        	register = (Register) table.getItem(registerSelected).getData();
            	openDialogBox(button);
            }
        });
        
        // The button holds no typed value, so the editor is always reported as valid.
        setValueValid(true);
        return button;
    }

    /**
     * Method for that handles low-level focus gained events for this cell
     * editor.
     */
    @Override
    protected void doSetFocus() {
        this.button.setFocus();
    }

    /**
     * Opens the details dialog for the selected register and refreshes the
     * value column when the dialog is applied
     * 
     * 
     * @param cellEditorWindow
     *            the cell editor window
     */
    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
    	// Null when the row item carries no Register data.
    	if (register != null) {
            int returnCode = showDetailsDialog(register);
            if (returnCode == Window.OK) {
            	// Column 3 is "Value". The item text is set directly instead of refreshing the
            	// viewer.
            	table.getItem(registerSelected).setText(3, register.getRegValue());
            	table.redraw();
            }
    	} else {
    		MessageDialog.openError(cellEditorWindow.getShell(), "Register Inspector", "Can't show register details.");
    	}
        // The button listener ignores this result. Null also means no new value for
        // DialogCellEditor.
        return null;
    }

    /**
     * Shows the details dialog for the given register.
     * 
     * @param register
     *            register to be edited
     * @return Window.CANCEL canceled or Window.OK apply
     */    
    public abstract int showDetailsDialog(Register register);

}
