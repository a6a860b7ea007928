package com.pelviza.workbench.ui.registers;

import com.pelviza.workbench.core.registers.configuration.Register;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

/**
 * CellModifier to change the register value
 * 
 */
public class CellModifier implements ICellModifier {

    /*
     * Viewer of the cell
     */
    private AbstractTableViewerRegisters tableViewer;

    /**
     * Creates a new cell modifier
     * 
     * @param tableViewer
     */
    public CellModifier(AbstractTableViewerRegisters tableViewer) {
        this.tableViewer = tableViewer;
    }

    /**
     * Returns whether the property can be modified
     *
     * @param element
     *            the element
     * @param property
     *            the property
     * @return boolean
     */
    public boolean canModify(Object element, String property) {
        // Cell is modifiable
        return true;
    }

    /**
     * Returns the value for the property
     *
     * @param element
     *            the element
     * @param property
     *            the property
     * @return Object
     */
    public Object getValue(Object element, String property) {

        // Get the index of the column
        int columnIndex = tableViewer.getColumnNames().indexOf(property);
        Object result = null;
        Register register = (Register) element;

        // Only "Value" (3) yields the register value. Other columns give an empty string.
        switch (columnIndex) {
            case 3: // value column
                result = register.getRegValue();
                break;
            default:
                result = "";
        }
        return result;
    }

    /**
     * Modifies the element
     *
     * @param element
     *            the element
     * @param property
     *            the property
     * @param value
     *            the value
     */
    public void modify(Object element, String property, Object value) {

        if (element == null)
            return;

        // Find the index of the column
        int columnIndex = tableViewer.getColumnNames().indexOf(property);
        // JFace passes the TableItem here, not the Register.
        TableItem item = (TableItem) element;
        Register register = (Register) item.getData();

        switch (columnIndex) {
            case 3: {
                String valueString = ((String) value).trim();
                // Blank input leaves the register unchanged, but update() still runs.
                if (valueString.length() == 0)
                    break;

                // Add 0's at the beginning or cut value at register length.
                int zeros = register.getLength() * 2 - valueString.length();
                if (zeros > 0) {
                    for (int i = 0; i < zeros; i++) {
                        valueString = "0" + valueString;
                    }
                } else {
                    valueString = valueString.substring(0, register.getLength() * 2);
                }
                register.setRegValue(valueString);
                break;
            }
        }
        // Listeners and refresh run for every column, not only for Value.
        tableViewer.update(register);
    }
}
