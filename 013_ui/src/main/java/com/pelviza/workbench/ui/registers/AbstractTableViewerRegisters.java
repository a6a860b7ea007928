package com.pelviza.workbench.ui.registers;

import com.pelviza.workbench.core.registers.configuration.Register;
import com.pelviza.workbench.ui.AutoResizeTableLayout;
import com.pelviza.workbench.ui.internal.WbViewerSorter;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IMemento;

/**
 * This class creates the table and the table viewer to show all accessible
 * registers inside a tab.
 * 
 */
public abstract class AbstractTableViewerRegisters {

    // Constants
	private final static String[] COLUMN_NAMES = { "Register Name", "Address",
         "Description", "Value", "Details" };
    /**
     * WIDTHS, WEIGHTS and ALIGNMENTS are parallel to COLUMN_NAMES by index. Indexes 3 (Value) and
     * 4 (Details) are also hard-coded in the editors, CellModifier and RegistersLabelProvider.
     */
    private final static int[] COLUMN_WIDTHS = { 60, 60, 100, 60, 40 };
    private final static int[] COLUMN_WEIGHTS = { 1, 2, 3, 2, 1 };
    private final static int[] COLUMN_ALIGNMENTS = { SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.CENTER };

    // Variables
    private int tabIndex;
    private String currentRegGroup;
    /**
     * update() casts every entry to AbstractTableViewerRegisters.
     */
    private Set changeListeners = new HashSet();

    // Viewer objects
    private TableViewer tableViewer;
    private Table table;
    private TableColumn[] tableColumns;

    // SWT memento
    private IMemento memento;
    private WbViewerSorter sorter;

    /**
     * Creates a new table viewer within the given parent
     * 
     * @param parent
     *            the parent composite
     * @param tabIndex
     *            the index of the parent tab
     * 
     * @param memento
     *            the swt memento
     */
    public AbstractTableViewerRegisters(Composite parent, int tabIndex, IMemento memento) {
        this.tabIndex = tabIndex;
        if (memento != null) {
            // Each tab uses its own memento child, e.g. tab 2 reads "table2".
            this.memento = memento.getChild("table" + tabIndex);
        }
        // Runs in the constructor, so the abstract factories are called before subclass field
        // initializers have run.
        addChildControls(parent);
    }

    /**
     * Returns the current tab index
     * 
     * @return the current tab index
     */
    public int getCurrentTabIndex() {
        return this.tabIndex;
    }

    /**
     * Returns the current register group
     * 
     * @return the current register group
     */
    public String getCurrentRegGroup() {
        return this.currentRegGroup;
    }

    private void addChildControls(Composite composite) {
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout gl = new GridLayout();
        gl.marginWidth = 4;
        composite.setLayout(gl);
        // Order matters: the viewer wraps the table, and the sorter needs both the viewer and
        // tableColumns.
        createTable(composite);
        createTableViewer();
        tableViewer.setContentProvider(new ArrayContentProvider());
        tableViewer.setLabelProvider(new RegistersLabelProvider());
        createTableSorter();
    }

    private void createTableSorter() {
        Comparator nameComp = new Comparator() {
            public int compare(Object o1, Object o2) {
                // A null name, mnemonic, address or value in these comparators throws while
                // sorting.
                return ((Register) o1).getName().compareTo(((Register) o2).getName());
            }
        };
        Comparator mnemonicComp = new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Register) o1).getMnemonic().compareTo(((Register) o2).getMnemonic());
            }
        };
        Comparator addressComp = new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Register) o1).getAddress().compareTo(((Register) o2).getAddress());
            }
        };

        Comparator valueComp = new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Register) o1).getRegValue().compareTo(((Register) o2).getRegValue());
            }
        };
        // Comparators follow column order 0-3: mnemonic, address, name (Description), value.
        // Details has no comparator.
        sorter = new WbViewerSorter(tableViewer, tableColumns, new Comparator[] {
                 mnemonicComp, addressComp, nameComp, valueComp });
        if (memento != null) {
            sorter.init(memento);
        }
        tableViewer.setSorter(sorter);
    }

    /**
     * Creates the table
     * 
     * @param parent
     *            the parent composite
     */
    public void createTable(Composite parent) {
        // SINGLE keeps getSelection()[0] and getSelectionIndex() on one row.
        int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION;
        table = new Table(parent, style);

        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        AutoResizeTableLayout tableLayout = new AutoResizeTableLayout(table);
        tableColumns = new TableColumn[COLUMN_NAMES.length];

        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            tableColumns[i] = new TableColumn(table, COLUMN_ALIGNMENTS[i]);
            tableColumns[i].setText(COLUMN_NAMES[i]);
            // Weights 1,2,3,2,1 share the free width in ratio. Of a total of 9, Description gets
            // 3/9, with each column at least its minimum width.
            tableLayout.addColumnData(new ColumnWeightData(COLUMN_WEIGHTS[i], COLUMN_WIDTHS[i], true));
        }
    }

    /**
     * Creates the table viewer
     */
    @SuppressWarnings("unchecked")
    public void createTableViewer() {

        this.tableViewer = new TableViewer(this.table);
        // Hash lookup maps elements to items, so Register equals/hashCode must stay stable while a
        // row is shown.
        this.tableViewer.setUseHashlookup(true);
        // Properties are the column names, and CellModifier turns them back into indexes with
        // indexOf.
        this.tableViewer.setColumnProperties(COLUMN_NAMES);

        // Columns 0-2 get null editors, so they stay read-only even though canModify returns true.
        CellEditor[] editors = new CellEditor[COLUMN_NAMES.length];
        editors[3] = createRegisterTextCellEditor(this.table);
        editors[4] = getFileCellEditor(this.table, this);
        this.tableViewer.setCellEditors(editors);
        this.tableViewer.setCellModifier(new CellModifier(this));
        this.tableViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                ISelection sel = event.getSelection();
                if (sel == null)
                    return;
                Object selObj = ((IStructuredSelection) sel).getFirstElement();
                if (selObj == null)
                    return;

                Register register = (Register) selObj;
                // Safe to take [0] only because the table is SINGLE and the viewer selection was
                // non-empty.
                TableItem selectedItem = table.getSelection()[0];

                // The screen size is passed on so the dialog can size itself.
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                Dimension dim = toolkit.getScreenSize();
                int screenWidth = dim.width;
                int screenHeight = dim.height;

                // Try to create the dialog to show the register
                int returnCode = showDetailsDialog(screenWidth, screenHeight, register);
                if (returnCode == Window.OK) {
                    // Only the Value cell text is updated, with no viewer refresh.
                    selectedItem.setText(3, register.getRegValue());
                    table.redraw();
                }
            }
        });

    }

    /**
     * Shows the details dialog for the given register.
     * 
     * @param screenWidth
     *            the screen width
     * @param screenHeight
     *            the screen height
     * @param register
     *            register to be edited
     * @return Window.CANCEL canceled or Window.OK apply
     */
    public abstract int showDetailsDialog(int screenWidth, int screenHeight, Register register);

    /**
     * Creates the register cell edit
     * 
     * @param parent
     * @return the cell text editor
     */
    public abstract AbstractRegisterTextCellEditor createRegisterTextCellEditor(Table parent);

    /**
     * Creates the register details editor
     * 
     * @param parent
     *            the swt parent component
     * @param tableRegisters
     *            the parent table viewer
     * @return the new instance of the editor
     */
    public abstract CellEditor getFileCellEditor(Table parent, AbstractTableViewerRegisters tableRegisters);

    /**
     * Sets the Reg data array as the input for table viewer
     * 
     * @param tableItems
     *            the registers source
     */
    public void setInput(Register[] tableItems, String currentRegGroup) {
        this.currentRegGroup = currentRegGroup;
        // Replaces all rows. The sorter then orders them.
        tableViewer.setInput(tableItems);
    }

    /**
     * Returns the column names of the table viewer
     * 
     * @return the column names of the table viewer
     */
    public List<String> getColumnNames() {
        return Arrays.asList(COLUMN_NAMES);
    }

    /**
     * Returns the table viewer
     * 
     * @return the table viewer
     */
    public TableViewer getTableViewer() {
        return tableViewer;
    }

    /**
     * Method invoked when a value in the register changes.
     * 
     * @param register
     *            the register changed
     */
    public void update(Register register) {
        // Listeners are notified before this viewer refreshes.
        Iterator iterator = changeListeners.iterator();
        while (iterator.hasNext()) {
            ((AbstractTableViewerRegisters) iterator.next()).update(register);
        }
        tableViewer.refresh();
    }

    public void saveState(IMemento memento) {
        // sorter is always set, because the constructor builds it.
        sorter.saveSate(memento);
    }
}
