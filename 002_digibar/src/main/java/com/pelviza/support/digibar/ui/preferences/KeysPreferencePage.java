/*
 * Shows the installed license keys in a two-column table and lets the user register a new key
 * typed into three five-character fields, remove the selected key, or reset to the product's
 * default key. When the page is built, KeysUtils reads the stored keys inside a progress
 * operation, and the result fills both the installedKeys map and the table. Every add and remove
 * keeps that map and the table rows in step. A new key passes a duplicate check, a length check
 * and a Keyverify search, then is looked up on the configured download sites before falling back
 * to a locally built Key. Apply and OK rewrite the keys file from the map.
 */
package com.pelviza.support.digibar.ui.preferences;

import com.pelviza.support.digibar.digiBarPlugin;
import com.pelviza.support.digibar.internal.core.Keyverify;
import com.pelviza.workbench.ui.AutoResizeTableLayout;
import com.pelviza.support.digibar.utils.Key;
import com.pelviza.support.digibar.utils.KeysUtils;
import com.pelviza.support.digibar.utils.NCViewUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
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
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class KeysPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/*Keys table section*/
	private Text key_descr;
	private Text key1;
	private Text key2;
	private Text key3;
	private Button removekey;
	private Button validate;
	private Table keystable;
	/**
	 * Maps each key string to its Key. initSavedValues replaces the whole map. It must stay in
	 * step with keystable, whose first column holds the string used for lookups on selection and
	 * removal.
	 */
	private Hashtable<String, Key> installedKeys = new Hashtable<String, Key>();
	private Composite tablecomp;
	
	/**
	 * Outcome of the last performApply, which performOk reads to decide whether the dialog may
	 * close. save_keys sets it false when the keys file can't be created.
	 */
	private boolean valid = true;

	
	@Override
	public void dispose() {
		super.dispose();
	}


	/**
	 * Builds the page on a three-column grid where each section spans all three columns, then
	 * fills the table under a busy cursor. The table, key_descr and removekey are created before
	 * that fill because initSavedValues and the listeners write to them.
	 */
	protected Control createContents(Composite parent) {

		Composite composite = new Composite(parent,SWT.NONE);

		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		data.grabExcessHorizontalSpace = true;

		composite.setLayoutData(data);

		GridLayout layout = new GridLayout(3,false);

		composite.setLayout(layout);

		Composite headers = new Composite(composite, SWT.NONE);
		headers.setLayout(new GridLayout(3,false));
		headers.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,3,1));
		
		 //icon
		ImageDescriptor descriptor = digiBarPlugin.getImageDescriptor("icons/keys_image.png");
		Image icon = descriptor.createImage();
		Label image = new Label(headers,SWT.NONE);
		image.setImage(icon);
		
		GridData gridData = new GridData(GridData.CENTER,GridData.CENTER,false,false,1,1);
		image.setLayoutData(gridData);

		Label la_descr = new Label(headers,SWT.WRAP);
		la_descr.setText("Here you can see your currently installed License Keys. These keys enable the availability of additional features.\nYou may add more keys by using the form below.");
		GridData dat = new GridData(GridData.FILL,GridData.FILL,true,false,2,1);
		la_descr.setLayoutData(dat);

		/*Keys table*/


		tablecomp = new Composite(composite, SWT.NONE);
		tablecomp.setLayout(new GridLayout(1,false));
		gridData = new GridData(GridData.FILL,GridData.FILL,true,true,3,1);
		tablecomp.setLayoutData(gridData);
		
		Label currentkeys = new Label(tablecomp, SWT.LEFT);
		currentkeys.setText("Current keys and features:");
		gridData = new GridData(GridData.FILL,GridData.CENTER,true,false,1,1);
		currentkeys.setLayoutData(gridData);

		// Single selection means getSelectionIndex names the one row that the listeners and
		// removekey act on.
		keystable = new Table(tablecomp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		

		keystable.setLayoutData(new GridData(GridData.FILL,GridData.FILL,false,true,1,1));

		TableColumn keys = new TableColumn(keystable,SWT.LEFT);
		keys.setText("Keys");
		TableColumn features = new TableColumn(keystable,SWT.LEFT);
		features.setText("Features");
		keystable.setHeaderVisible(true);
		keystable.setLinesVisible(true);
		keystable.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {

				if(keystable.getSelectionIndex() != -1){
					// The default PRODUCT_KEY is the product's own key. Because it is compared
					// upper-cased and trimmed, its row never enables Remove, while every other row
					// does.
					String key = digiBarPlugin.getDefault().getPreferenceStore().getDefaultString("PRODUCT_KEY").toUpperCase();
					Key tmp = installedKeys.get(keystable.getItem(keystable.getSelectionIndex()).getText(0));
					if(key.equals(keystable.getItem(keystable.getSelectionIndex()).getText(0).trim().toUpperCase()))
						removekey.setEnabled(false);
					else
						removekey.setEnabled(true);
					// A Key whose description is "none" gets the same placeholder as a row with no
					// Key in the map.
					if(tmp != null){
						if(!tmp.getDescription().equals("none"))
							key_descr.setText(tmp.getDescription());
						else
							key_descr.setText("There is not any description available for this key");
					}else
						key_descr.setText("There is not any description available for this key");
				}else
					removekey.setEnabled(false);
			}
		});

		/*description*/

		Composite description_comp = new Composite(composite, SWT.NONE);
		description_comp.setLayout(new GridLayout(1,false));
		description_comp.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,3,1));

		Label description = new Label(description_comp,SWT.NONE);
		description.setText("Key description:");
		gridData = new GridData(GridData.FILL,GridData.CENTER,true,false,1,1);
		description.setLayoutData(gridData);

		key_descr = new Text(description_comp,SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL);
		gridData = new GridData(GridData.FILL,GridData.FILL,true,true,1,1);
		key_descr.setText("\n\n");
		key_descr.setLayoutData(gridData);

		/*remove key button*/

		removekey = new Button(composite,SWT.PUSH);
		removekey.setText("Remove key");
		removekey.setToolTipText("Remove/unregister the selected license key");
		gridData = new GridData(GridData.END,GridData.CENTER,false,false,3,1);
		removekey.setLayoutData(gridData);
		removekey.setEnabled(false);

		removekey.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {

				if(keystable.getSelectionIndex() != -1){
					// The key is removed only after the user confirms.
					boolean confirm = MessageDialog.openConfirm(new Shell(), "Confirm", "Are you sure you want to remove the selected key?");
					if(confirm == true)
						removekey();
				}

			}
		});

		Label separator = new Label(composite,SWT.SEPARATOR|SWT.HORIZONTAL);
		gridData = new GridData(GridData.FILL,GridData.FILL,true,false,3,1);
		separator.setLayoutData(gridData);

		Label new_key = new Label(composite,SWT.LEFT);
		new_key.setText("New Key registration:");
		gridData = new GridData(GridData.FILL,GridData.FILL,true,true,3,1);
		new_key.setLayoutData(gridData);


		Composite key_comp = new Composite(composite, SWT.NONE);
		// Seven columns: three key fields, two dash labels, a spacer and the Add button.
		key_comp.setLayout(new GridLayout(7,false));
		key_comp.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,false,3,1));
		/*key camp 1*/

		key1 = new Text(key_comp,SWT.BORDER);
		gridData = new GridData(GridData.FILL,GridData.CENTER,true,false,1,1);
		key1.setLayoutData(gridData);
		// Each part is five characters, so a full entry joined with dashes is 17 characters long,
		// which is the length validatekey requires.
		key1.setTextLimit(5);

		key1.addModifyListener(new ModifyListener(){

			public void modifyText(ModifyEvent e) {
				// Typing the fifth character moves focus on to the next part.
				if(key1.getText().length() == 5){
					key2.setFocus();
				}
				check_key_camps();

			}

		});

		Label sp1 = new Label(key_comp,SWT.NONE);
		sp1.setText("-");
		gridData = new GridData(GridData.FILL,GridData.CENTER,false,false,1,1);
		sp1.setLayoutData(gridData);
		/*key camp 2*/
		key2 = new Text(key_comp,SWT.BORDER);
		gridData = new GridData(GridData.FILL,GridData.CENTER,true,false,1,1);
		key2.setLayoutData(gridData);
		key2.setTextLimit(5);

		key2.addModifyListener(new ModifyListener(){

			public void modifyText(ModifyEvent e) {
				if(key2.getText().length() == 5){
					key3.setFocus();
				}
				else if(key2.getText().length() == 0){
					// Clearing a field moves focus back to the previous one, so backspacing walks
					// through the parts in reverse.
					key1.setFocus();
				}
				check_key_camps();

			}

		});

		Label sp2 = new Label(key_comp,SWT.NONE);
		sp2.setText("-");
		gridData = new GridData(GridData.FILL,GridData.CENTER,false,false,1,1);
		sp2.setLayoutData(gridData);

		/*key camp 3*/
		key3 = new Text(key_comp,SWT.BORDER);
		gridData = new GridData(GridData.FILL,GridData.CENTER,true,false,1,1);
		key3.setLayoutData(gridData);
		key3.setTextLimit(5);

		key3.addModifyListener(new ModifyListener(){

			public void modifyText(ModifyEvent e) {
				if(key3.getText().length() == 5){
					validate.setFocus();
				}
				else if(key3.getText().length() == 0){
					key2.setFocus();
				}
				check_key_camps();

			}

		});
		Label empty1 = new Label(key_comp,SWT.NONE);
		empty1.setText("   ");
		gridData = new GridData(GridData.CENTER,GridData.CENTER,false,false,1,1);
		empty1.setLayoutData(gridData);

		/*validate button*/
		validate = new Button(key_comp, SWT.PUSH);
		validate.setText("Add key");
		validate.setToolTipText("Add/register this key.");
		gridData = new GridData(GridData.END,GridData.FILL,false,true,1,1);
		validate.setLayoutData(gridData);
		validate.setEnabled(false);

		validate.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {

				// Builds the upper-case dashed form, e.g. abcde, fghij, klmno becomes
				// ABCDE-FGHIJ-KLMNO. The table stores keys in this same form, and the duplicate
				// check compares against it.
				String entered_key = new String(key1.getText().toUpperCase() + "-"+key2.getText().toUpperCase() + "-"+key3.getText().toUpperCase());

				validatekey(entered_key);
			}
		});
		
		// initSavedValues needs the table and description widgets created above. loadPageValues
		// has an empty body.
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
		    @Override
			public void run() {
		    	initSavedValues();
		    	loadPageValues();
		    }
		});
		composite.pack();
		composite.layout();
		return composite;
	}

	/**
	 * Applies first. If that leaves valid false, the dialog stays open and only its buttons are
	 * refreshed, which requires the container to be a PreferenceDialog for the cast below.
	 */
	public boolean performOk() {
		performApply();

		if(valid == true)
			return super.performOk();
		else{
			((PreferenceDialog) getContainer()).updateButtons();
			return false;
		}
	}

	protected void performApply(){

		/* Nothing to do if the key fields were never created */
		if(key1 == null && key2==null && key3==null)
			return;

		// check_empty returns true unless all three fields hold exactly five characters, so valid
		// is false only when a complete key is still sitting unsubmitted in the form.
		valid = check_empty();

		if(valid){
			save_keys();
		}else{

			// Either answer still saves the map and sets valid to true. Yes first runs the same
			// validation as the Add button, which may add the key before the save.
			boolean confirm = MessageDialog.openConfirm(getShell(), "Warning", "There is a key in the key field, do you want to try validate that key?");
			if(confirm){

				String enteredkey = new String(key1.getText().toUpperCase()+ "-"+key2.getText().toUpperCase() + "-"+key3.getText().toUpperCase());
				validatekey(enteredkey);
				save_keys();
				valid = true;
			}else{
				save_keys();
				valid = true;
			}

		}
		
	}

	/**
	 * Retrieves keys information
	 */
	protected void initSavedValues(){
		// read_keys runs inside the progress operation and replaces the whole map. Widgets are
		// touched only after runWithProgress returns.
		IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

            	monitor.beginTask("Retrieving keys information...", IProgressMonitor.UNKNOWN);
            	
            	installedKeys = KeysUtils.read_keys();
                
                monitor.done();
            }
        };
        
        // run the operation
        runWithProgress(runnableWithProgress);

        // A null result becomes an empty map, so later put, remove and clear calls work.
        if(installedKeys != null){
        	Iterator<String> it = installedKeys.keySet().iterator();
        	while(it.hasNext()){
        		Key tmp = installedKeys.get(it.next());
        		TableItem ti = new TableItem(keystable,SWT.LEFT);
        		ti.setText(new String[]{tmp.getKey(), tmp.getMiniDescription()});
        	}

        }else
        	installedKeys = new Hashtable<String, Key>();
        
        if(keystable.getItemCount() != 0)
        	key_descr.setText("Select a key from the table to see its description.\n\n");
        else
        	key_descr.setText("There is not any installed key.\n\n");
		refreshScrolls();
	}

	protected void loadPageValues(){

	}


	protected void performDefaults(){

		// Button index 0 is Yes, so only that answer resets the keys. Any other result leaves the
		// table and map as they are.
		MessageDialog msgbox = new MessageDialog(new Shell(),"Warning!", null,"This action will remove all the registered license keys except the product's original. Are you sure you want to continue?",
		MessageDialog.WARNING,new String[] {"Yes","No"}, 0);
		
		int answer = msgbox.open();
		if(answer == 0){
			initDefaults();
			loadPageValues();
			removekey.setEnabled(false);
			if(keystable.getItemCount() != 0)
				key_descr.setText("Select a key from the table to see its description.\n\n");
			else
				key_descr.setText("There is not any installed key.\n\n");
			super.performDefaults();
		}
	}
	
	protected void initDefaults(){
		
		// Empties the table and map, then re-adds only the default PRODUCT_KEY. With no default
		// key set, the page ends up empty.
		keystable.removeAll();
		installedKeys.clear();
		
		if(!"".equals(digiBarPlugin.getDefault().getPreferenceStore().getDefaultString("PRODUCT_KEY"))){
			String key = digiBarPlugin.getDefault().getPreferenceStore().getDefaultString("PRODUCT_KEY").toUpperCase();
			
			// The preference lists sites separated by '*', e.g. "a*b" yields two sites tried in
			// order. The first site that returns a Key wins, and later sites are not contacted.
			String http = digiBarPlugin.getDefault().getPreferenceStore().getString("downloadpathPreference");
			if(!http.equals("")){
				StringTokenizer lt = new StringTokenizer(http,"*");
					int numberofsites = lt.countTokens();
					String [] httpSites = new String[numberofsites];
					for(int l = 0; l < numberofsites; l++){
						httpSites[l] = lt.nextToken();
					}
					Key basic_key = null;
					int index = 0;

					while((basic_key == null) && (index < httpSites.length)){
						basic_key = KeysUtils.get_server_key(key, httpSites[index]);	
						if(basic_key != null){
							installedKeys.put(basic_key.getKey(), basic_key);
							addKeyToTable(key, basic_key.getMiniDescription());
						}else
							index++;
					}
					// No site returned a Key, so a plain Key built from the string is used
					// instead.
					if(basic_key == null){
						basic_key = new Key(key);
						installedKeys.put(basic_key.getKey(), basic_key);
						addKeyToTable(key, basic_key.getMiniDescription());
					}

			}else{
				Key basic_key = new Key(key);
				installedKeys.put(basic_key.getKey(), basic_key);
				addKeyToTable(key, basic_key.getMiniDescription());
			}
		}
		
	}
	
	   public void init(IWorkbench workbench) {

	    }
	   
	   /**
	    * Returns true when any field is null or not exactly five characters long. For example,
	    * ABCDE, FGH and an empty third field give true, while three full fields give false.
	    */
	   private boolean check_empty(){

		   boolean valid = true;

		   if(key1 == null || key1.getText().length() != 5 ||
				   key2 == null || key2.getText().length() != 5 ||
				   key3 == null || key3.getText().length() != 5	){
			   valid = true;
		   }
		   else{
			   valid = false;
		   }
		   return valid;
	   }
	   public void setVisible(boolean b){

		   super.setVisible(b);

	   }
	   
	   /**
	    * Builds a new AutoResizeTableLayout on each call. The first column gets weight 1 with
	    * minimum 150, and the second gets weight 3 with the table's preferred width, measured
	    * after packing the Features column.
	    */
	   public void refreshScrolls(){

		   AutoResizeTableLayout tableLayout = new AutoResizeTableLayout(keystable);
		   keystable.getColumn(1).pack();
		   Point p = keystable.computeSize(SWT.DEFAULT, SWT.DEFAULT);	
		   tableLayout.addColumnData(new ColumnWeightData(1,150,true));
		   tableLayout.addColumnData(new ColumnWeightData(3,p.x,true));

		   keystable.layout();
	   }
	   
	   /**
	    * Removes the selected row and the map entry named by that row's key text. Remove is
	    * disabled afterwards because no row is left selected.
	    */
	   private void removekey(){

		   if(keystable.getSelectionIndex() != -1){

			   installedKeys.remove(keystable.getItem(keystable.getSelectionIndex()).getText(0));
			   keystable.remove(keystable.getSelectionIndex());
			   refreshScrolls();
			   if(installedKeys.size() != 0)
				   key_descr.setText("Select a key from the table to see its description.\n\n");
			   else
				   key_descr.setText("There is not any installed key.");
		   }
		   removekey.setEnabled(false);
	   }
	   private void validatekey(String enteredkey){

		   String key = enteredkey;
		   Boolean isvalid = true;
		   // Each table row whose key text equals the entered form shows the error and clears the
		   // fields, and the loop still runs to the end.
		   for(int i = 0; i < keystable.getItemCount(); i++){
			   if(enteredkey.equals(keystable.getItem(i).getText(0))){
				   isvalid = false;
				   MessageDialog.openError(getShell(), "Error", "The entered key is already registered.");
				   key1.setText("");key2.setText("");key3.setText("");
			   }
		   }
		   // Seventeen is three five-character parts plus two dashes, so a shorter string means a
		   // part was incomplete.
		   if(enteredkey.length() < 17){
			   isvalid = false;
			   MessageDialog.openError(getShell(), "Error", "The Key entered is invalid. Please try again.”");
		   }

		   if(isvalid){
			   int h = 0; int k = 0;
			   // Tries indices 0 to 16 until Keyverify returns non-zero. k ends one past the index
			   // that stopped the loop, e.g. a hit at index 3 leaves k at 4, hence k-1 below. A
			   // non-zero result other than 1 also stops the search and falls through to the
			   // invalid-key error.
			   while(k < 17 && h == 0){
				   h = Keyverify.verify(4, new String []{"-t",Integer.toString(k),"-s",enteredkey});
				   k++;
			   } 
			   if(h == 1){
				   String feature = Keyverify.get_feature(k-1);
				   String shortcut = Keyverify.get_shortcut(k-1);
				   boolean isvalid2 = true;
				   // Rejects the key if any installed Key already has the same shortcut, so each
				   // shortcut is registered at most once.
				   Iterator<String> it = installedKeys.keySet().iterator();
				   while(it.hasNext()){
					   Key tmp = installedKeys.get(it.next());
					   if(tmp.getShortCut().equals(shortcut))
						   isvalid2 = false;
				   }

				   if(isvalid2){
					   // One feature is refused on Linux and another on Windows. Other systems
					   // accept every feature.
					   if(digiBarPlugin.isLinux()){
						   if(!(feature.equals("NET+OS"))){
							 addKey(key, feature) ;
						   }
						   else{
							   MessageDialog.openError(getShell(), "Error", "The Key entered is invalid for your operating system. Please try again.”");
						   }
					   }
					   else if(digiBarPlugin.isWindows()){
						   if(!((feature.equals("JSK Digi EL")))){
							   addKey(key, feature); 
						   }
						   else
							   MessageDialog.openError(getShell(), "Error", "The Key entered is invalid for your operating system. Please try again.”");
					   }
					   else{
						   addKey(key, feature);
					   }
				   }
				   else{
					   MessageDialog.openError(getShell(), "Error", "There already exists a registered key with the same feature.");
				   }
			   }else{
				   MessageDialog.openError(getShell(), "Error", "The Key entered is invalid. Please try again.”");
			   }

		   }
	   }
	   /**
	    * Uses the same site search as initDefaults, but a Key found on no site gets the verified
	    * feature as its mini description. The table row shows the entered string, while the map
	    * uses the returned Key's own key. The input fields are cleared on every path.
	    */
	   private void addKey(String key, String feature){

		   String http = digiBarPlugin.getDefault().getPreferenceStore().getString("downloadpathPreference");
		   if(!http.equals("")){
			   StringTokenizer lt = new StringTokenizer(http,"*");
			   int numberofsites = lt.countTokens();
			   String [] httpSites = new String[numberofsites];
			   for(int l = 0; l < numberofsites; l++){
				   httpSites[l] = lt.nextToken();
			   }

			   Key tmp = null;
			   int index = 0;
			   while((tmp == null) && (index < httpSites.length)){
				   tmp = KeysUtils.get_server_key(key, httpSites[index]);
				   
				   if(tmp != null){
					   installedKeys.put(tmp.getKey(), tmp);
					   addKeyToTable(key, tmp.getMiniDescription());
				   }else
					   index++;
			   }
			   if(tmp == null){
				   tmp = new Key(key);
				   tmp.setMiniDescription(feature);
				   installedKeys.put(tmp.getKey(), tmp);
				   addKeyToTable(key, feature);
			   } 
		   }else{
			   Key tmp = new Key(key);
			   tmp.setMiniDescription(feature);
			   installedKeys.put(tmp.getKey(), tmp);
			   addKeyToTable(key, feature);
		   }
		   key1.setText("");key2.setText("");key3.setText("");

	   }
	   public void addKeyToTable(String key, String feature){

		   TableItem ti = new TableItem(keystable,SWT.LEFT);
		   ti.setText(new String[]{key, feature});
		   refreshScrolls();

	   }

	   /**
	    * Add is enabled only while all three parts hold five characters.
	    */
	   public void check_key_camps(){
		   if(key1.getText().length() == 5 && key2.getText().length() == 5 && key3.getText().length() == 5){
			   validate.setEnabled(true);
		   }
		   else
			   validate.setEnabled(false);
	   }
	   /**
	    * Recreates the keys file and writes every Key in the map, so the file mirrors the page,
	    * removals included. If the file can't be created, nothing is written and valid is cleared.
	    */
	   public void save_keys(){

		   boolean suceed = KeysUtils.create_keys_file();
		   if(suceed){
			   Iterator<String> it = installedKeys.keySet().iterator();
			   while(it.hasNext()){
				   Key tmp = installedKeys.get(it.next());
				   KeysUtils.write_key(tmp);
			   }

		   }else{
			   MessageDialog.openError(getShell(), 
					   "Error creating file", "Couldn't save keys information, please check your environment folder permissions.");
			   valid = false;
		   }
	   }
        
    /**
     * Runs the provided IRunnableWithProgress in the UI SyncExec UI Thread with a progressService
     */
    private void runWithProgress(final IRunnableWithProgress op)
    {
    	// syncExec waits for the operation, which the progress service forks off the UI thread and
    	// which can't be cancelled. Failures are printed and not rethrown, so the caller goes on
    	// with whatever map is in place.
    	NCViewUtils.getStandardDisplay().syncExec(new Runnable()
    	{
    		public void run()
    		{
    			try
                {
    				// runs the operation (fork: true, cancelable: false)
    				 PlatformUI.getWorkbench().getProgressService().run(true, false, op);
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
    		}
    	});       
            
    }
}
