/*
 * Supplies the text for each register table column: mnemonic, address, name and value from the
 * Register in columns 0 to 3, a fixed "..." in column 4, and "unknow" followed by the index for
 * any other column; no column has an image.
 */
package com.pelviza.workbench.ui.internal;

import com.pelviza.workbench.core.registers.configuration.Register;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class RegistersLabelProvider extends LabelProvider implements ITableLabelProvider {

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		String result = "";
		Register register = (Register) element;
				
		switch (columnIndex) {
		case 0: //Mnemonic
			result = register.getMnemonic();
			break;
		case 1: //Address
			result = register.getAddress();
			break;
		case 2: //Name
			result = register.getName();
			break;
		case 3: //Value
			result = register.getRegValue();
			break;
		case 4:
			result = "...";
			break;
		default:
			return "unknow " + columnIndex;
		}
		return result;
	}
}
