package com.pelviza.workbench.ui.registers;

import com.pelviza.workbench.core.registers.configuration.Register;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * The RegistersLabelProvider
 * 
 */
public class RegistersLabelProvider extends LabelProvider implements ITableLabelProvider {

    /**
     * Returns the table viewer image
     * 
     * @param element
     *            the element
     * @param columnIndex
     *            the column index
     * @return Image
     */
    public Image getColumnImage(Object element, int columnIndex) {
        // No column shows an image.
        return null;
    }

    /**
     * Returns the table viewer labels
     * 
     * @param element
     *            the element
     * @param columnIndex
     *            the column index
     * @return String
     */
    public String getColumnText(Object element, int columnIndex) {

        String result = "";
        Register register = (Register) element;

        // Indexes follow COLUMN_NAMES. "Register Name" shows the mnemonic and "Description" shows
        // getName().
        switch (columnIndex) {
            case 0: // register name column
                result = register.getMnemonic();
                break;
            case 1: // register address column
                result = register.getAddress();
                break;
            case 2: // register description column
                result = register.getName();
                break;
            case 3: // register value column
                result = register.getRegValue();
                break;
            case 4: // register details column
                // Placeholder label in the column that opens the details dialog.
                result = "...";
                break;
            default:
                // An out-of-range column shows text instead of throwing.
                return "unknow " + columnIndex;
        }
        return result;
    }
}
