package com.pelviza.workbench.ui.dialogs;

import com.pelviza.workbench.core.registers.configuration.BitField;
import com.pelviza.workbench.core.registers.configuration.Register;
import com.pelviza.workbench.ui.AutoResizeTableLayout;
import com.pelviza.workbench.ui.Dialog;
import com.pelviza.workbench.ui.WorkbenchUIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class AbstractRegisterDetailsDialog extends Dialog {
	/**
	 * For example, a 1920-pixel-wide screen gives 65% of 1920, which is 1248.
	 */
	public static final int WIDTH = 65 * screenSize.width / 100;
	public static final int HEIGHT = 15 * screenSize.height / 100;
	public static final int MINIMUM_WIDTH = 835;
	public static final int REVERT_ID = 1025;

	/**
	 * These are display-owned system colors and must not be disposed here.
	 */
	private static final Color YELLOW_COLOR = WorkbenchUIPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_YELLOW);
	private static final Color RED_COLOR = WorkbenchUIPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_RED);

	private Composite tableInfoArea;
	private Text regValueTextBox;
	private Table table;
	private Button buttonOK;
	private ProgressMonitorPart fProgressMonitorPart;
	private Cursor arrowCursor;
	private Cursor waitCursor;

	private Register register;
	private String initialValue;
	private String finalValue;
	private String[] columnNames;
	private String[] columnToolTips;
	private int[] columnWeights;
	private BitField[][] sectionBitFields;
	private List<TableEditor> editors;

	private FormToolkit toolkit;
	
	boolean written = false;

	/**
	 * Constructor.
	 * 
	 * @param shell Parent shell.
	 * @param register Register information.
	 */
	public AbstractRegisterDetailsDialog(Shell shell, String shellTitle, String title,
			String message, int imageCode, Register register) {
		super(shell, shellTitle, title, message, imageCode);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);

		this.register = register;
		// One entry per byte, indexed from the most significant byte: createTableHeader stores
		// each byte's bit fields here, and revert reads them back to restore the original digits.
		sectionBitFields = new BitField[register.getLength()][];

		// Set the initial binary value.
		if (register.getRegValue().indexOf('?') != -1) {
			// A '?' anywhere in the register value makes every bit unknown, so the string is
			// length * 8 '?' characters. OK then stays disabled, because the modify listener only
			// enables it when finalValue has no '?'.
			initialValue = "";
			for (int i = 0; i < register.getLength() * 8; i++)
				initialValue = "?" + initialValue;
		} else {
			// The hex value is parsed into a long and left-padded with zeros to length * 8 binary
			// digits, with the most significant bit first. For example, length 2 and value "1F"
			// give "11111", padded to "0000000000011111". Text that is not hex makes Long.valueOf
			// throw NumberFormatException.
			initialValue = Long.toBinaryString(Long.valueOf(register.getRegValue(), 16));
			int diff = register.getLength() * 8 - initialValue.length();
			if (diff > 0) {
				for (int i = 0; i < diff; i++)
					initialValue = "0" + initialValue;
			}
		}
		// finalValue starts equal to initialValue. Each bit box edits one character of it, and OK
		// is enabled only while the two differ.
		finalValue = initialValue;

		setHelpContext(shell);
	}

	/**
	 * Abstract method to set the help context to be used by the subclasses.
	 * 
	 * @param shell Parent shell.
	 */
	protected abstract void setHelpContext(Shell shell);

	@Override
	protected void addContent(Composite composite) {

		setTitleImage(getBannerImage());
		Display display = Display.getCurrent();

		toolkit = new FormToolkit(display);

		// Create the main composite.
		final Composite informationArea = new Composite(composite, SWT.NONE);
		informationArea.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent e) {
				toolkit.dispose();
			}
		});
		informationArea.setLayout(new GridLayout(1, false));
		informationArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		informationArea.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// General information section.
		final Section generalSection = toolkit.createSection(informationArea,
				Section.TITLE_BAR | Section.TWISTIE | Section.CLIENT_INDENT | Section.EXPANDED);
		generalSection.setText("General information");
		generalSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		generalSection.setTitleBarBackground(display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND));
		generalSection.setTitleBarBorderColor(display.getSystemColor(SWT.COLOR_GRAY));
		generalSection.setTitleBarGradientBackground(display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT));
		generalSection.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// Create the composite that will contain the general section info.
		final Composite generalInfoArea = toolkit.createComposite(generalSection, SWT.NONE);
		generalInfoArea.setLayout(new GridLayout(2, false));
		generalInfoArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		generalInfoArea.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// Address.
		createInfoField(generalInfoArea, "Address:", register.getAddress(), false);
		// Length
		createInfoField(generalInfoArea, "Length (# bytes):", register.getLength() + "", false);
		// Reg.Value
		regValueTextBox = createInfoField(generalInfoArea, "Value:", register.getRegValue(), false);
		// Comment
		createInfoField(generalInfoArea, "Comment:", register.getComment(), true);

		generalSection.setClient(generalInfoArea);

		// Register's bits section.
		final Section fieldsSection = toolkit.createSection(informationArea,
				Section.TITLE_BAR | Section.TWISTIE | Section.CLIENT_INDENT);
		fieldsSection.setText(register.getMnemonic() + " bit field details");
		fieldsSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		fieldsSection.setTitleBarBackground(display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND));
		fieldsSection.setTitleBarBorderColor(display.getSystemColor(SWT.COLOR_GRAY));
		fieldsSection.setTitleBarGradientBackground(display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT));
		fieldsSection.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// Create the composite that will contain the byte tables.
		tableInfoArea = toolkit.createComposite(fieldsSection, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		// For example, a dialogHeight of 600 gives 18 pixels between byte tables.
		layout.verticalSpacing = 3 * dialogHeight / 100;
		tableInfoArea.setLayout(layout);
		tableInfoArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		tableInfoArea.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		IExpansionListener  expListener = new IExpansionListener() {
			@Override
			public void expansionStateChanging(final ExpansionEvent e) {
				
			}

			@Override
			public void expansionStateChanged(final ExpansionEvent e) {
				// Set the new preferred size.
				getShell().setSize(getShell().getSize().x,
						getShell().computeSize(getShell().getSize().x, SWT.DEFAULT).y);
				
				// Nested tables are placed by TableEditor relative to cell bounds. Those bounds
				// change when the section opens, so the editors must be laid out again.
				if (e.getSource().equals(fieldsSection) && e.getState() == true) {
					for(int i = 0; i < editors.size(); i++)
						editors.get(i).layout();
				}
			}
		};
		generalSection.addExpansionListener(expListener);
		fieldsSection.addExpansionListener(expListener);

		// Create the bits tables.
		int index = 1;
		// Bytes are laid out from the most significant one down. For length 2 the first table
		// covers bits 15..8 and the second covers 7..0. index carries the 1-based position of the
		// next unshown bit field from one byte to the next.
		int max = register.getLength() * 8 - 1;
		int min = max - 7;
		editors = new ArrayList<TableEditor>();
		for (int i = 0; i < register.getLength(); i++) {
			index = createBitsTable(index, max, min, i, tableInfoArea);
			max = min - 1;
			min = max - 7;
		}
		fieldsSection.setClient(tableInfoArea);

		// Create the buttons area.
		Composite buttonsArea = new Composite(informationArea, SWT.NONE);
		buttonsArea.setLayout(new GridLayout(1, false));
		buttonsArea.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		buttonsArea.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// Create the revert button.
		createButton(buttonsArea, REVERT_ID, "Revert", false).setEnabled(initialValue.indexOf('?') == -1);

		// Set the preferred size.
		composite.pack();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);

		switch (buttonId) {
		case REVERT_ID:
			finalValue = initialValue;
			regValueTextBox.setText(register.getRegValue());
			// Revert walks every byte table: its nested tables hold the StyledText boxes. It
			// rebuilds each byte's original digits from sectionBitFields.
			Control[] control = tableInfoArea.getChildren();
			StyledText[] textBoxes;
			Control[] tables;
			Control[] texts;
			BitFieldItem[] items;
			String[] aux;
			String[] its;
			for (int numTable = 0; numTable < control.length; numTable++) {
				tables = ((Table) control[numTable]).getChildren();
				// This assumes exactly 8 bit boxes per byte table. A byte with more would overflow
				// this array in arraycopy.
				textBoxes = new StyledText[8];
				int total = 0;
				for (int i = 0; i < tables.length; i++) {
					texts = ((Table) tables[i]).getChildren();
					System.arraycopy(texts, 0, textBoxes, total, texts.length);
					total += texts.length;
				}

				items = new BitFieldItem[sectionBitFields[numTable].length];
				for (int i = 0; i < items.length; i++) {
					items[i] = new BitFieldItem(sectionBitFields[numTable][i].getBitFieldValue().trim(),
							sectionBitFields[numTable][i].getAccessType(), sectionBitFields[numTable][i].getComment());
				}

				its = new String[8];
				total = 0;
				for (int i = 0; i < items.length; i++) {
					int bitLen = items[i].getValue().length();
					aux = new String[bitLen];
					for (int j = 0; j < bitLen; j++) {
						aux[j] = new String(new char[] { items[i].getValue().charAt(j) });
					}
					System.arraycopy(aux, 0, its, total, bitLen);
					total += bitLen;
				}

				for (int i = 0; i < textBoxes.length; i++) {
					textBoxes[i].setText(its[i]);
					// The background is reset after setText, because setText fires the modify
					// listener, which may repaint the box yellow.
					textBoxes[i].setBackground(((Table) control[numTable]).getBackground());
				}
			}
			break;
		}
	}

	@Override
	protected void okPressed() {
		// The hex text is read before the confirmation prompt, so the value written is the one
		// shown when OK was pressed.
		final String textBoxValue = regValueTextBox.getText();
		
		boolean confirm = MessageDialog.openConfirm(getShell(), "Register Inspector", "Do you really want to change this register value?");
		
		if (!confirm)
			return;
		
		final IRunnableWithProgress operation = new IRunnableWithProgress() {
			public void run(final IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Writting register value ...", 2);
				// Write register value.
				written = writeRegisterValue(textBoxValue, monitor, register);
			}
		};

		try {
			// This runs without forking and without cancel, so writeRegisterValue runs on the UI
			// thread while the progress part is shown.
			run(false, false, operation);
		} catch (final InvocationTargetException e) {
			WorkbenchUIPlugin.log("Error while writting register value.", e);
			return;
		} catch (final InterruptedException e) {
			WorkbenchUIPlugin.log("Error while writting register value.", e);
			return;
		} finally {
			// The dialog closes only after a successful write. A false return or an exception
			// leaves it open with the edited bits.
			if (written)
				super.okPressed();
		}
	}

	/**
	 * Abstract method to write the register value using the subclasses implementation.
	 * 
	 * @param registerValue The new register value in hexadecimal.
	 * @param monitor Progress monitor.
	 * @param register The register to write.
	 * 
	 * @return {@code true} if the value was correctly written, {@code false} otherwise.
	 */
	protected abstract boolean writeRegisterValue(final String registerValue,
			final IProgressMonitor monitor, final Register register);

	/**
	 * Shows an error message using the register inspector title.
	 * 
	 * @param errorMessage The error message.
	 */
	protected void showError(final String errorMessage) {
		final IWorkbenchWindow window = WorkbenchUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		// The error is shown on the active workbench window's shell, not on this dialog's shell.
		MessageDialog.openError(window.getShell(), "Register Inspector", errorMessage);
	}

	@Override
	protected void initializeContent() {
		// We do not need to implement this method.
	}

	@Override
	protected Control createButtonBar(final Composite parent) {
		Font font = parent.getFont();
		// Create composite.
		Composite composite = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2; // this is incremented by createButton
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(data);
		composite.setFont(font);

		// Create the progress monitor part (hidden initially).
		final Composite monitorComposite = new Composite(composite, SWT.NONE);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		monitorComposite.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		monitorComposite.setLayoutData(data);

		final GridLayout pmLayout = new GridLayout();
		fProgressMonitorPart = new ProgressMonitorPart(monitorComposite, pmLayout);
		fProgressMonitorPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fProgressMonitorPart.setFont(font);
		monitorComposite.setVisible(false);

		return super.createButtonBar(composite);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		buttonOK = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		// OK stays disabled until at least one bit differs from the initial value.
		buttonOK.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	}

	/**
	 * Creates a text field to show the register information.
	 * 
	 * @param parent Parent composite.
	 * @param infoText Text for the label that describes the information.
	 * @param infoValue Register information.
	 * @param wrap Whether the text field is a multi-line wrapping one.
	 * 
	 * @return The configured text field.
	 */
	private Text createInfoField(Composite parent, String infoText, String infoValue, boolean wrap) {
		Display display = Display.getCurrent();
		// Create the label.
		Label label = toolkit.createLabel(parent, infoText);
		label.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		// Create the value text field.
		Text text;
		if (wrap) {
			text = toolkit.createText(parent, infoValue,
					SWT.LEFT | SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 6);
			gd.heightHint = 35;
			text.setLayoutData(gd);
		} else {
			text = toolkit.createText(parent, infoValue);
			text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		}
		text.setEditable(false);
		return text;
	}

	@Override
	public void create() {
		super.create();

		// Cell bounds are only meaningful once the shell has been created, so each editor is laid
		// out after super.create().
		for(int i = 0; i < editors.size(); i++)
			editors.get(i).layout();
		
		// Set the preferred size.
		getShell().setSize(getShell().getSize().x,
				getShell().computeSize(getShell().getSize().x, SWT.DEFAULT).y);
	}

	/**
	 * Creates the table for the selected byte and set its values.
	 * 
	 * @param index Index (1-based) of the first bit field of this byte.
	 * @param max Highest bit of this byte.
	 * @param min Lowest bit of this byte.
	 * @param numTable Number of the byte table.
	 * @param informationArea Parent composite.
	 * 
	 * @return The index of the first bit field of the next byte.
	 */
	private int createBitsTable(int index, int max, int min, int numTable, Composite informationArea) {
		// Compute the number of columns of the table.
		index = createTableHeader(max, min, index);
		// Create the table.
		createTable(informationArea, columnNames, columnWeights, columnToolTips);

		// createTableHeader has just filled columnNames, columnWeights, columnToolTips and
		// sectionBitFields[numTable] for this byte. It must run before createTable and before this
		// loop.
		BitFieldItem[] items = new BitFieldItem[sectionBitFields[numTable].length];
		for (int i = 0; i < items.length; i++) {
			items[i] = new BitFieldItem(sectionBitFields[numTable][i].getBitFieldValue().trim(),
					sectionBitFields[numTable][i].getAccessType(), sectionBitFields[numTable][i].getComment());
		}

		// Selection is cleared at once so a clicked row never stays highlighted over the bit
		// boxes.
		this.table.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Deselect the table.
				((Table) e.widget).deselectAll();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				// Deselect the table.
				((Table) e.widget).deselectAll();
			}
		});

		setItem(this.table, items, max, min);
		return index;
	}

	/**
	 * Set the values and text for one bit field table.
	 * 
	 * @param table The byte table.
	 * @param item Bit fields of the byte.
	 * @param max Highest bit of the byte.
	 * @param min Lowest bit of the byte.
	 */
	private void setItem(final Table table, final BitFieldItem[] item, final int max, final int min) {
		// current counts down from max, so each box is tagged with the register bit number it
		// shows.
		int current = max;

		// Add the information to the table.
		TableItem tableItem = new TableItem(table, SWT.NONE);

		TableItem tit;
		TableEditor textEditors;
		AutoResizeTableLayout tableLayout;
		TableColumn tableColumn;
		int bitLen;
		String[] its;
		StyledText[] textBoxes;
		TableEditor editor;
		for (int i = 0; i < item.length; i++) {
			// Create the table that will contain the bit's info.
			editor = new TableEditor(table);
			final Table t = new Table(table, SWT.FLAT);
			t.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			t.setHeaderVisible(true);
			t.setLinesVisible(true);
			t.setToolTipText(item[i].getComment());

			tableLayout = new AutoResizeTableLayout(t);

			// Get the value and the text boxes for the bit field.
			bitLen = item[i].getValue().length();
			its = new String[bitLen];
			textBoxes = new StyledText[bitLen];

			// Each bit of the field becomes one single-character column with a StyledText editor.
			// Revert relies on every byte table holding exactly 8 such boxes.
			for (int j = 0; j < bitLen; j++) {
				its[j] = new String(new char[] { item[i].getValue().charAt(j) });
				tableColumn = new TableColumn(t, SWT.CENTER, j);
				tableColumn.setResizable(false);
				tableColumn.setText(current + "");
				tableColumn.setToolTipText(item[i].getComment());

				tableLayout.addColumnData(new ColumnWeightData(1, 50, true));
				tableColumn.pack();

				textBoxes[j] = new StyledText(t, SWT.FLAT | SWT.WRAP);
				textBoxes[j].setTextLimit(1);
				textBoxes[j].setText(its[j]);
				textBoxes[j].setToolTipText(item[i].getComment());
				// The modify listener reads this bit number back to find which character of
				// finalValue to change.
				textBoxes[j].setData(new Integer(current));
				textBoxes[j].setEditable(item[i].canWrite());

				// If the text can be modified add the listeners.
				if (textBoxes[j].getEditable()) {
					// This is the digit the box started with. A box that differs from it is
					// painted yellow.
					final String o = its[j];
					textBoxes[j].addVerifyListener(new VerifyListener() {
						@Override
						public void verifyText(final VerifyEvent e) {
							// Input is upper-cased, and anything other than '0' or '1' is
							// rejected. A deletion passes because the loop sees no characters,
							// which leaves the box empty.
							e.text = e.text.toUpperCase();
							boolean doit = true;
							for (int i = 0; i < e.text.length(); i++) {
								if ("01".indexOf(e.text.charAt(i)) == -1) {
									doit = false;
									break;
								}
							}
							e.doit = doit;
						}
					});
					textBoxes[j].addModifyListener(new ModifyListener() {
						@Override
						public void modifyText(final ModifyEvent e) {
							if (e.getSource() instanceof StyledText) {
								((StyledText) e.getSource()).setLineAlignment(0, 1, SWT.CENTER);
								// Check if it has text.
								if (((StyledText) e.getSource()).getText().length() > 0) {
									int index = (Integer) ((StyledText) e.getSource()).getData();
									// Check if the index is valid.
									if (index >= 0 && index < finalValue.length()) {
										// Set the new value to the final value.
										StringBuffer buffer = new StringBuffer(finalValue);
										// Bit numbers count from the right, so bit n is character
										// length - n - 1. In a 16-character value, bit 15 is
										// character 0 and bit 0 is character 15.
										buffer.setCharAt(buffer.length() - index - 1, ((StyledText) e.getSource())
												.getText().charAt(0));
										finalValue = buffer.toString();
									}

									if (finalValue.indexOf('?') == -1) {
										// The binary value is turned back into hex, padded to two
										// digits per byte, and upper-cased. For length 1,
										// "00001010" becomes "a" and then "0A".
										String value = Long.toHexString(Long.valueOf(finalValue, 2));
										int diff = register.getLength() * 2 - value.length();
										if (diff > 0) {
											for (int i = 0; i < diff; i++)
												value = "0" + value;
										}
										value = value.toUpperCase();
										regValueTextBox.setText(value);
										buttonOK.setEnabled(!finalValue.equals(initialValue));
									} else {
										buttonOK.setEnabled(false);
									}
									// Set the text box background.
									if (!o.equals((((StyledText) e.getSource()).getText())))
										((StyledText) e.getSource()).setBackground(YELLOW_COLOR);
									else {
										((StyledText) e.getSource()).setBackground(((StyledText) e.getSource())
												.getParent().getBackground());
									}
								} else {
									// An emptied box marks the value incomplete: OK is disabled
									// and the box turns red until a digit is typed or focus
									// leaves.
									buttonOK.setEnabled(false);
									((StyledText) e.getSource()).setBackground(RED_COLOR);
								}
							}
						}
					});
					textBoxes[j].addFocusListener(new FocusListener() {
						// This is the text captured when the box gains focus. It is restored if
						// the box is left empty, so a bit is never left blank after editing.
						private String oldValue = "";

						@Override
						public void focusLost(final FocusEvent e) {
							if (e.getSource() instanceof StyledText) {
								if (((StyledText) e.getSource()).getText().length() == 0)
									((StyledText) e.getSource()).setText(oldValue);
							}
						}

						@Override
						public void focusGained(final FocusEvent e) {
							if (e.getSource() instanceof StyledText)
								oldValue = ((StyledText) e.getSource()).getText();
						}
					});
				}
				textBoxes[j].setLineAlignment(0, 1, SWT.CENTER);
				textBoxes[j].setEnabled(item[i].canWrite());
				if (!item[i].canWrite())
					textBoxes[j].setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				current--;
			}

			tit = new TableItem(t, SWT.NONE);
			tit.setText(its);

			for (int j = 0; j < bitLen; j++) {
				textEditors = new TableEditor(t);
				textEditors.horizontalAlignment = SWT.CENTER;
				textEditors.grabHorizontal = true;
				textEditors.grabVertical = true;
				textEditors.setEditor(textBoxes[j], tit, j);
				textEditors.layout();
			}

			t.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					// Deselect the table.
					t.deselectAll();
				}

				@Override
				public void widgetDefaultSelected(final SelectionEvent e) {
					// Deselect the table.
					t.deselectAll();
				}
			});

			editor.horizontalAlignment = SWT.CENTER;
			editor.grabHorizontal = true;
			editor.grabVertical = true;
			editor.setEditor(t, tableItem, i);
			// A 1-pixel-wide image sets the height of the outer row so the nested field table
			// fits: three inner rows plus 4 pixels.
			final Image rowImage = new Image(null, 1, tit.getBounds(0).height * 3 + 4);
			tableItem.setImage(0, rowImage);
			table.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(final DisposeEvent e) {
					rowImage.dispose();
				}
			});
			editor.layout();
			// Every nested table editor is kept so it can be laid out again once the shell exists
			// and whenever the fields section expands.
			editors.add(editor);
		}
	}

	/**
	 * Creates the header of the table with all the column names.
	 * 
	 * @param max Highest bit of the byte.
	 * @param min Lowest bit of the byte.
	 * @param index Index (1-based) of the first bit field of the byte.
	 * 
	 * @return The index of the first bit field of the next byte.
	 */
	private int createTableHeader(int max, int min, int index) {
		BitField[] registerBits = register.getBitFields();

		// Get the number of columns for the table.
		int numColumns;
		// Bit fields are ordered from high bits to low, each with start >= end. The loop counts
		// the fields from index onward whose lowest bit lies at or above min, which means they end
		// in this byte or earlier.
		int bitsIndex = index - 1;
		while (bitsIndex < registerBits.length && registerBits[bitsIndex].getEnd() >= min)
			bitsIndex++;
		numColumns = bitsIndex - index + 1;
		if (bitsIndex == registerBits.length)
			bitsIndex--;
		// After this step, registerBits[bitsIndex + 1] is the first field that reaches below min.
		// If the loop ran past the end of the array, it is the last field instead. A field whose
		// end is above max was already shown by the previous byte and loses its column. A field
		// that starts in this byte but ends below min gains one.
		bitsIndex--;
		// If the first field belongs to the previous section.
		if (registerBits[index - 1].getEnd() > max)
			numColumns--;
		// If the last field finishes in the next section.
		if (registerBits[bitsIndex + 1].getStart() > min && registerBits[bitsIndex + 1].getEnd() < min)
			numColumns++;
		else if (registerBits[bitsIndex + 1].getStart() == min && registerBits[bitsIndex + 1].getEnd() < min)
			numColumns++;

		columnNames = new String[numColumns];
		columnToolTips = new String[numColumns];
		columnWeights = new int[numColumns];
		BitField[] sectionBits = new BitField[numColumns];

		int start;
		// start is 1 when the first counted field belongs only to the previous byte, so loop entry
		// i fills column i - 1. Otherwise column 0 is the first field, filled in below, and the
		// loop starts at column 1.
		if (registerBits[index - 1].getEnd() > max)
			start = 1;
		else {
			if (registerBits[index - 1].getStart() >= max) {
				// In this case the first bit field has at least 1
				// bit inside this byte section.
				sectionBits[0] = new BitField();
				sectionBits[0].setStart(registerBits[index - 1].getStart());
				sectionBits[0].setEnd(registerBits[index - 1].getEnd());
				sectionBits[0].setName(registerBits[index - 1].getName());
				if (registerBits[index - 1].getBitFieldValue() == null) {
					sectionBits[0].setBitFieldValue("?");
					sectionBits[0].setAccessType("r");
				} else {
					sectionBits[0].setBitFieldValue(registerBits[index - 1].getBitFieldValue().substring(
							registerBits[index - 1].getStart() - max));
					sectionBits[0].setAccessType(registerBits[index - 1].getAccessType());

				}
				sectionBits[0].setComment(registerBits[index - 1].getComment());
				// The column weight is the number of this field's bits inside the byte. For
				// example, max 15 and end 12 give a weight of 4.
				columnWeights[0] = max - registerBits[index - 1].getEnd() + 1;
				columnNames[0] = registerBits[index - 1].getName() + " [" + max;
				columnToolTips[0] = registerBits[index - 1].getComment();
				if (columnWeights[0] > 1 && columnWeights[0] < 9) {
					columnNames[0] += ".." + registerBits[index - 1].getEnd();
				} else if (columnWeights[0] > 9) {
					columnNames[0] += ".." + min;
				}
				columnNames[0] += "]";
			}
			start = 0;
		}

		int last = numColumns;
		int end;
		// Each middle column takes the part of its field's value string that falls in this byte. A
		// field that starts above max skips its first start - max characters. For example, a field
		// 11..4 shown in byte 7..0 skips 4 characters.
		for (int i = 1; i < last; i++) {
			sectionBits[i - start] = new BitField();
			sectionBits[i - start].setStart(registerBits[i + index - 1].getStart());
			sectionBits[i - start].setEnd(registerBits[i + index - 1].getEnd());
			sectionBits[i - start].setName(registerBits[i + index - 1].getName());

			columnToolTips[i - start] = registerBits[i + index - 1].getComment();
			columnNames[i - start] = registerBits[i + index - 1].getName() + " [";

			// Check if the current bit field starts in the previous byte section.
			if (registerBits[i + index - 1].getStart() > max) {
				// Get the length to shows inside this section.
				if (registerBits[i + index - 1].getEnd() <= min) {
					end = min - registerBits[i + index - 1].getEnd() + registerBits[i + index - 1].getBitFieldValue()
							.length();
					if (end > registerBits[i + index - 1].getBitFieldValue().length())
						end = registerBits[i + index - 1].getBitFieldValue().length();
				} else
					end = registerBits[i + index - 1].getBitFieldValue().length();

				sectionBits[i - start].setBitFieldValue(registerBits[i + index - 1].getBitFieldValue().substring(
						registerBits[i + index - 1].getStart() - max, end));
				sectionBits[i - start].setAccessType(registerBits[i + index - 1].getAccessType());
				sectionBits[i - start].setComment(registerBits[i + index - 1].getComment());
				columnNames[i - start] += max;
				columnWeights[i - start] = max - registerBits[i + index - 1].getEnd() + 1;
			} else {
				// Get the length to shows inside this section.
				if (registerBits[i + index - 1].getEnd() <= min) {
					end = min - registerBits[i + index - 1].getEnd() + registerBits[i + index - 1].getBitFieldValue()
							.length();
					if (end > registerBits[i + index - 1].getBitFieldValue().length())
						end = registerBits[i + index - 1].getBitFieldValue().length();
				} else
					end = registerBits[i + index - 1].getBitFieldValue().length();

				sectionBits[i - start].setBitFieldValue(registerBits[i + index - 1].getBitFieldValue()
						.substring(0, end));
				sectionBits[i - start].setAccessType(registerBits[i + index - 1].getAccessType());
				sectionBits[i - start].setComment(registerBits[i + index - 1].getComment());
				columnNames[i - start] += registerBits[i + index - 1].getStart();
				columnWeights[i - start] = registerBits[i + index - 1].getStart()
						- registerBits[i + index - 1].getEnd() + 1;
			}

			if (columnWeights[i - start] > 1)
				columnNames[i - start] += ".." + registerBits[i + index - 1].getEnd();
			columnNames[i - start] += "]";
		}
		// Last byte section now.
		last = bitsIndex;
		// The last column gets the field after bitsIndex when that field starts at or above min.
		// Otherwise it gets the field at bitsIndex.
		if (registerBits[bitsIndex + 1].getStart() >= min)
			last = bitsIndex + 1;

		if (sectionBits[sectionBits.length - 1] == null)
			sectionBits[sectionBits.length - 1] = new BitField();
		// Fill the last column with the last bit field of this section.
		if (registerBits[last].getStart() == registerBits[last].getEnd()) {
			sectionBits[sectionBits.length - 1].setStart(registerBits[last].getStart());
			sectionBits[sectionBits.length - 1].setEnd(registerBits[last].getEnd());
			sectionBits[sectionBits.length - 1].setName(registerBits[last].getName());
			sectionBits[sectionBits.length - 1].setBitFieldValue(registerBits[last].getBitFieldValue());
			sectionBits[sectionBits.length - 1].setAccessType(registerBits[last].getAccessType());
			sectionBits[sectionBits.length - 1].setComment(registerBits[last].getComment());

			columnNames[columnNames.length - 1] = registerBits[last].getName() + " ["
					+ registerBits[last].getStart() + "]";
			columnWeights[columnWeights.length - 1] = registerBits[last].getStart() - registerBits[last].getEnd() + 1;
			columnToolTips[columnToolTips.length - 1] = registerBits[last].getComment();
		} else if (registerBits[last].getStart() >= max) {
			sectionBits[sectionBits.length - 1].setStart(registerBits[last].getStart());
			sectionBits[sectionBits.length - 1].setEnd(registerBits[last].getEnd());
			sectionBits[sectionBits.length - 1].setName(registerBits[last].getName());
			// Get the length to shows inside this section.
			end = registerBits[last].getStart() - min + 1;
			if (end >= registerBits[last].getBitFieldValue().length())
				end = registerBits[last].getBitFieldValue().length();

			sectionBits[sectionBits.length - 1].setBitFieldValue(registerBits[last].getBitFieldValue().substring(
					registerBits[last].getStart() - max, end));
			sectionBits[sectionBits.length - 1].setAccessType(registerBits[last].getAccessType());
			sectionBits[sectionBits.length - 1].setComment(registerBits[last].getComment());

			columnNames[columnNames.length - 1] = registerBits[last].getName() + " [" + max + ".." + min
					+ "]";
			columnWeights[columnWeights.length - 1] = max - min + 1;
			columnToolTips[columnToolTips.length - 1] = registerBits[last].getComment();
		} else if (registerBits[last].getStart() >= min && registerBits[last].getStart() < max) {
			sectionBits[sectionBits.length - 1].setStart(registerBits[last].getStart());
			sectionBits[sectionBits.length - 1].setEnd(registerBits[last].getEnd());
			sectionBits[sectionBits.length - 1].setName(registerBits[last].getName());
			// Get the length to shows inside this section.
			end = registerBits[last].getStart() - min + 1;
			if (end >= registerBits[last].getBitFieldValue().length())
				end = registerBits[last].getBitFieldValue().length();

			sectionBits[sectionBits.length - 1].setBitFieldValue(registerBits[last].getBitFieldValue().substring(0,
					end));
			sectionBits[sectionBits.length - 1].setAccessType(registerBits[last].getAccessType());
			sectionBits[sectionBits.length - 1].setComment(registerBits[last].getComment());

			columnNames[columnNames.length - 1] = registerBits[last].getName() + " ["
					+ registerBits[last].getStart();
			if (registerBits[last].getEnd() <= min && registerBits[last].getStart() != min) {
				columnNames[columnNames.length - 1] += ".." + min;
			}
			columnNames[columnNames.length - 1] += "]";

			columnWeights[columnWeights.length - 1] = registerBits[last].getStart() - min + 1;
			columnToolTips[columnToolTips.length - 1] = registerBits[last].getComment();
		}

		// This maps the byte's highest bit back to its table number. For length 2, max 15 gives 0
		// and max 7 gives 1. This equals the numTable that createBitsTable passes for the same
		// byte.
		sectionBitFields[(register.getLength() * 8 - 1 - max) / 8] = sectionBits;
		// This keeps the returned index at 1 or more, so the next byte never reads
		// registerBits[-1].
		if (bitsIndex == -1)
			bitsIndex = 0;
		return bitsIndex + 1;
	}

	/**
	 * Creates the table with the register information.
	 * 
	 * @param composite Parent composite.
	 * @param columnNames Column names.
	 * @param columnWeights Column weights.
	 * @param columnToolTips Column tooltips.
	 * 
	 * @return The created table.
	 */
	private Table createTable(Composite composite, String[] columnNames, int[] columnWeights, String[] columnToolTips) {
		// Create the table.
		table = toolkit.createTable(composite, SWT.HIDE_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Set the data displayed in the table.
		AutoResizeTableLayout tableLayout = new AutoResizeTableLayout(table);

		// Create and configure the columns.
		TableColumn tableColumn;
		for (int i = 0; i < columnNames.length; i++) {
			tableColumn = new TableColumn(table, SWT.CENTER);
			tableColumn.setAlignment(SWT.CENTER);
			tableColumn.setText(columnNames[i]);
			tableLayout.addColumnData(new ColumnWeightData(columnWeights[i], 15, true));
			tableColumn.setToolTipText(columnToolTips[i]);
		}

		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gridData.horizontalSpan = 1;
		table.setLayoutData(gridData);
		table.pack();

		return table;
	}

	@Override
	protected String getDialogSettingsSectionName() {
		return "com.pelviza.workbench.ui.REGISTER_DETAILS_DIALOG_SECTION";
	}

	@Override
	protected Image getBannerImage() {
		// The banner image is created once and cached in fBannerImage. It stays null if the
		// descriptor cannot be found.
		if (fBannerImage == null) {
			final ImageDescriptor descriptor = WorkbenchUIPlugin
					.getImageDescriptor("icons/full/wizban/reg_details_wiz.gif");
			if (descriptor != null)
				fBannerImage = descriptor.createImage();
		}
		return fBannerImage;
	}

	/**
	 * Runs a operation.
	 * 
	 * @param fork Whether to run the operation in a separate thread.
	 * @param cancelable Whether the operation can be cancelled.
	 * @param runnable The operation to run.
	 * @throws InvocationTargetException
	 * @throws InterruptedException
	 */
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		// While the dialog is showing, the embedded progress part reports progress. Otherwise the
		// workbench progress service runs the operation.
		if (isVisible()) {
			Object state = null;
			state = aboutToStart();
			try {
				// stopped runs in finally so the wait cursor and progress part are cleared even
				// when the operation throws.
				ModalContext.run(runnable, fork, fProgressMonitorPart, getShell().getDisplay());
			} finally {
				stopped(state);
			}
		} else {
			PlatformUI.getWorkbench().getProgressService().run(fork, cancelable, runnable);
		}
	}

	/**
	 * Prepare the dialog to launch a operation.
	 * 
	 * @return The saved state (always {@code null}).
	 */
	private Object aboutToStart() {
		Map<?, ?> savedState = null;
		if (getShell() != null) {
			Display d = getShell().getDisplay();
			waitCursor = new Cursor(d, SWT.CURSOR_WAIT);
			setDisplayCursor(waitCursor);
			arrowCursor = new Cursor(d, SWT.CURSOR_ARROW);
			fProgressMonitorPart.getParent().setVisible(true);
		}
		return savedState;
	}

	/**
	 * Reset the dialog after a operation have been launched.
	 * 
	 * @param savedState The state returned by {@link #aboutToStart()}.
	 */
	private void stopped(Object savedState) {
		if (getShell() != null) {
			fProgressMonitorPart.getParent().setVisible(false);
			setDisplayCursor(null);
			// The cursors are disposed here. This relies on aboutToStart having created them under
			// the same getShell() != null check.
			waitCursor.dispose();
			waitCursor = null;
			arrowCursor.dispose();
			arrowCursor = null;
		}
	}

	/**
	 * Returns {@code true} if the dialog is visible, {@code false} otherwise.
	 * 
	 * @return {@code true} if the dialog is visible, {@code false} otherwise.
	 */
	private boolean isVisible() {
		if (getShell() == null || !getShell().isVisible()) {
			return false;
		}
		return true;
	}

	/**
	 * Sets a cursor for all the shells of the display.
	 * 
	 * @param cursor The cursor to set.
	 */
	private void setDisplayCursor(Cursor cursor) {
		Shell[] shells = getShell().getDisplay().getShells();
		for (int i = 0; i < shells.length; i++)
			shells[i].setCursor(cursor);
	}

	private class BitFieldItem {
		private String value;
		private String accessType;
		private String comment;

		public BitFieldItem(String value, String accessType, String comment) {
			this.value = value;
			this.accessType = accessType;
			this.comment = comment;
		}

		public String getValue() {
			return value;
		}

		public boolean canRead() {
			// Access is decided by the letters 'r' and 'w' in the access type string. A null or
			// empty type grants neither.
			if (accessType != null && accessType.length() > 0 && accessType.indexOf('r') > -1)
				return true;
			return false;
		}

		public boolean canWrite() {
			// Only fields with 'w' get editable boxes with listeners. Fields without it get
			// disabled, read-only boxes.
			if (accessType != null && accessType.length() > 0 && accessType.indexOf('w') > -1)
				return true;
			return false;
		}

		public String getComment() {
			return comment;
		}
	}
}
