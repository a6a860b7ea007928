/*
 * Lets the register table edit only the value column: JFace asks for a cell's starting text and
 * hands back the edited text, which is fitted to the register's width, stored and the row
 * refreshed. Columns are found by looking up the property name in the viewer's column names, and
 * only index 3 is acted on.
 */
package com.pelviza.workbench.ui.internal;

import com.pelviza.workbench.core.registers.configuration.Register;
import com.pelviza.workbench.ui.registers.AbstractTableViewerRegisters;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

public class CellModifier implements ICellModifier {

	private AbstractTableViewerRegisters tableViewer;
	
	public CellModifier(AbstractTableViewerRegisters tableViewer) {
		this.tableViewer = tableViewer;
	}
	
	public boolean canModify(Object element, String property) {
		return true;
	}

	public Object getValue(Object element, String property) {
		int columnIndex = tableViewer.getColumnNames().indexOf(property);
		Object result = null;
		Register register = (Register) element;
				
		switch (columnIndex) {
		case 3: //Values
			result = register.getRegValue();
			break;
		default:
			result = "";
		}
		return result;
	}

	public void modify(Object element, String property, Object value) {
		
		if(element == null){
			return;
		}
		
		int columnIndex = tableViewer.getColumnNames().indexOf(property);
		
		// Unlike getValue, which receives the Register, modify receives the table item and takes
		// the Register from its data.
		TableItem item = (TableItem)element;
		Register register = (Register)item.getData();
		
		switch (columnIndex) {
		case 3: //Values
			String valueString = ((String)value).trim();
			if(valueString.length() == 0){
				break;
			}
			
			// Pad with leading zeros or truncate to the register's hex length.
			int zeros = register.getLength()*2 - valueString.length();
			if(zeros>0){
				for(int i=0; i<zeros; i++){
					valueString = "0"+valueString;
				}
			} else {
				valueString = valueString.substring(0, register.getLength()*2);
			}
			register.setRegValue(valueString);
			break;
		default:
		}
		// Runs even for other columns or blank input, so the row is redrawn with its unchanged
		// value.
		tableViewer.update(register);
	}

}
