/*
 * A Swing window for testing an MCI device over a local serial port. The user picks a port and
 * presses Start, then lists, downloads and uploads files under the remote /WEB/python directory.
 * The Start handler gets the device from MCIPlugin's devices manager and keeps it in a static
 * field, which the list, download and upload handlers then use. Those file controls are disabled
 * at construction and enabled only after openConnection succeeds, so they cannot fire before a
 * device exists. Every device call runs inside a button handler on the event dispatch thread, and
 * all results are appended to one read-only text area.
 */
package com.pelviza.workbench.mci.test;

import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.mci.MCIPlugin;
import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.rci.model.RemoteFile;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class MCITestTool extends JPanel {
	
	private static final long serialVersionUID = 1L;

	public static final String VERSION = "1.3";
	
	private static JFrame frame;
	
	/**
	 * Replaced on every Start press; the file handlers read whichever device was fetched last.
	 */
	private static MCIDevice device;
	
	private JComboBox portCombo;
	private JButton startButton;
	private JButton listFilesButton;
	private JButton uploadButton;
	private JButton uploadFileButton;
	private JButton downloadButton;
	private JButton downloadDirectory;
	
	private JTextArea outputText;
	
	private JLabel fileToDownloadLabel;
	private JLabel whereToUploadLabel;
	
	private JTextField downloadFile;
	private JTextField downloadFile2;
	private JTextField uploadFile;
	private JTextField uploadFile2;
	
	/**
	 * These hold the last paths picked in the file choosers. They are copied into the read-only
	 * text fields, and the action handlers read those fields, not these strings.
	 */
	private String fileToUpload;
	private String directoryToDownload;
	
	/**
	 * Swing components must be created on the event dispatch thread, so the window is built
	 * through invokeLater.
	 */
	public static void main(String[] args) {
		// Schedule a job for the event dispatch thread:
	    // creating and showing this application's GUI.
	    SwingUtilities.invokeLater(new Runnable() {
	        public void run() {
	        	createAndShowGUI(); 
	        }
	    });
	}
	
	/**
	 * pack sizes the window from the preferred sizes, including the output area's 500-pixel
	 * padding. The size is then fixed, and closing the window exits the JVM.
	 */
	private static void createAndShowGUI() {
	    //Create and set up the window.
	    frame = new JFrame("MCI test tool" + VERSION);
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

	    //Create and set up the content pane.
	    MCITestTool newContentPane = new MCITestTool(frame);
	    newContentPane.setOpaque(true); //content panes must be opaque
	    frame.setContentPane(newContentPane);

	    //Display the window.
	    frame.pack();
	    frame.setResizable(false);
	    frame.setVisible(true);
	}
	
	/**
	 * Builds rows 0 to 7 of a three-column grid with one GridBagConstraints object. GridBagLayout
	 * copies the constraints on each add, so every change to insets, gridwidth or ipady carries
	 * over to all later components until it is set again.
	 */
	public MCITestTool(JFrame frame) {
		super();
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,5,5,5); 
		String[] ports = {"COM5"};
		JLabel portLabel = new JLabel("Local COM port: ");
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		this.add(portLabel, c);
		// The combo is filled once, so a port that appears later is listed only when the tool is
		// restarted.
		ArrayList<String> comList = COMPortUtils.getPortsList();
		portCombo = new JComboBox(comList.toArray());
		c.gridx = 1;
		c.gridy = 0;
		this.add(portCombo, c);
		startButton = new JButton("Start");
		startButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The button's label doubles as the session state: "Start" means no connection is
				// open.
				if(startButton.getText().equals("Start")){
					if(portCombo.getSelectedItem() == null){
						outputText.append("No COM port selected\n");
						return;
					}
					startButton.setText("Stop");
					outputText.setText("");
					outputText.append("Starting session...\n");
					// Paints the text area at once. The handler keeps the event thread busy until
					// it returns, so a normal repaint would not show this message until then.
					outputText.update(outputText.getGraphics());
					outputText.setCaretPosition(
							outputText.getDocument().getLength());
					try { Thread.sleep(1000); }catch(InterruptedException ex){}
					device = MCIPlugin.getMCIDevicesManager().getMCIDevice(
							portCombo.getSelectedItem().toString(), 3);
					// If the connection fails, the label goes back to "Start" so the next press
					// tries again, and the file controls stay disabled.
					if(device.openConnection()){
						outputText.append("Session opened at "+ portCombo.getSelectedItem().toString() +"\n");
						enableControls();
					} else {
						outputText.append("FAIL: " + "Opening sesstion at " + 
								portCombo.getSelectedItem().toString() + "\n" + 
								device.getErrorMessage() + "\n");
						startButton.setText("Start");
						disableControls();
					}
				}else{
					startButton.setText("Start");
					outputText.append("\nClosing session...\n");
					outputText.update(outputText.getGraphics());
					// Closes the connection of the device from the most recent Start.
					device.closeConnection();
					outputText.append("Session closed!\n");
					disableControls();
				}
			}
		});
		c.gridwidth = 1;
		c.ipady = 15;
		c.gridx = 2;
		c.gridy = 0;
		this.add(startButton, c);
		listFilesButton = new JButton("List Files");
		listFilesButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				outputText.append("\nListing files...\n");
				outputText.update(outputText.getGraphics());
				outputText.setCaretPosition(
						outputText.getDocument().getLength());
				// A null map means the listing failed, and the reason comes from
				// device.getErrorMessage(). Otherwise each value is cast to RemoteFile and printed
				// as name and size, in the map's iteration order.
				HashMap<String, Object> fileList = 
					device.getFileList("/WEB/python", 40);
				if(fileList != null){
					outputText.setText(outputText.getText() +
							"\n-------------\nFILE LIST\n-------------\n");
					Iterator<Object> fileListIterator = fileList.values().iterator();
					while(fileListIterator.hasNext()){
						RemoteFile remoteFile = (RemoteFile) fileListIterator.next();
						outputText.append(remoteFile.getName() + " - " + remoteFile.getSize() + "\n");
					}
				}else outputText.append("ERROR READING FILE LIST: " + 
						device.getErrorMessage() + "\n");
				outputText.setCaretPosition(
						outputText.getDocument().getLength());
			}
		});
		c.insets = new Insets(2,5,10,5);
		c.ipady = 0;
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = 2;
		this.add(listFilesButton, c);
		downloadButton = new JButton("Download");
		downloadButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The destination field is not editable and is filled only by the directory
				// chooser. An empty destination therefore means no directory has been picked.
				if(downloadFile.getText().equals("")||downloadFile2.getText().equals("")){
					outputText.append("\nUnable to download, file not entered or destination path missing\n");
				}
				else{
					outputText.append("\nDownloading " + downloadFile.getText() + "... to " + downloadFile2.getText() + "\\" + downloadFile.getText() + "\n");
					outputText.update(outputText.getGraphics());
					outputText.setCaretPosition(
							outputText.getDocument().getLength());
					// The remote path is /WEB/python/ plus the typed name. The local file is the
					// chosen directory, "/" and that name, e.g. a.py with C:\tmp gives
					// C:\tmp/a.py.
					boolean success = device.getFile("/WEB/python/" + downloadFile.getText() , new File(downloadFile2.getText() + "/" +downloadFile.getText()), 40);
					if(!success)outputText.append("ERROR DOWNLOADING FILE: " + 
							device.getErrorMessage() + "\n");
					else{
						outputText.append("Success Downloading File : " + downloadFile.getText() + "\n") ;
					}
				}
				outputText.setCaretPosition(
						outputText.getDocument().getLength());
				}
			});
		c.insets = new Insets(0,1,0,1);
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 3;
		this.add(downloadButton, c);
		fileToDownloadLabel = new JLabel("file to download (at /WEB/python): ");
		c.gridx = 1;
		c.gridy = 3;
		this.add(fileToDownloadLabel, c);
		// This is the only editable text field; the user types the remote file name into it.
		downloadFile = new JTextField(4);
		c.gridx = 2;
		c.gridy = 3;
		this.add(downloadFile, c);
		JLabel emptyLabel2 = new JLabel("");
		c.insets = new Insets(0,0,10,0);
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 4;
		this.add(emptyLabel2, c);
		downloadDirectory = new JButton("where to save the download: ");
		downloadDirectory.addActionListener(new ActionListener() {

		      public void actionPerformed(ActionEvent e) {
		        JFileChooser chooser = new JFileChooser();
		        chooser.setDialogTitle("Select Directory");
		        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		        int selectedOption = chooser.showOpenDialog(null);
		        if (selectedOption == JFileChooser.APPROVE_OPTION) {
		          // The destination starts as the chosen directory. If the typed name contains
		          // "//WEB//python" after its first character, that part of the name is appended.
		          // For example, "x//WEB//python/a.py" gives index 1, so the field becomes the
		          // directory plus "//WEB//python/a.py".
		          directoryToDownload = chooser.getSelectedFile().toString();
		          downloadFile2.setText(directoryToDownload);
		          if(!downloadFile.getText().equals("") && downloadFile.getText().indexOf("//WEB//python") > 0){
		        	  downloadFile2.setText(directoryToDownload + downloadFile.getText().substring(downloadFile.getText().indexOf("//WEB//python")));
		          }
		        }
		      }
		    });
		c.gridx = 1;
		c.gridy = 4;
		this.add(downloadDirectory, c);
		downloadFile2 = new JTextField(4);
		downloadFile2.setEditable(false);
		c.gridx = 2;
		c.gridy = 4;
		this.add(downloadFile2, c);
		uploadButton = new JButton("Upload");
		uploadButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The chooser fills both fields together, so an empty one means no file has been
				// chosen yet.
				if(uploadFile.getText().equals("")||uploadFile2.getText().equals("")){
					outputText.append("\nUnable to upload, file not selected\n");
				}
				else{
					outputText.append("\nUploading " + uploadFile.getText() + "... to " + uploadFile2.getText() + "\n");
					outputText.update(outputText.getGraphics());
					outputText.setCaretPosition(
							outputText.getDocument().getLength());
					try { Thread.sleep(1000); }catch(InterruptedException ex){}
					// Sends the local file named in uploadFile to the remote path in uploadFile2.
					// The trailing 40 is the same value the list and download calls pass.
					boolean success = device.uploadFile(uploadFile2.getText(), new File(uploadFile.getText()), 40);
					if(!success)outputText.append("ERROR UPLOADING FILE: " + 
							device.getErrorMessage() + "\n");
					else{
						outputText.append("Success Uploading File : " + uploadFile.getText() + "\n") ;
					}
				}
				outputText.setCaretPosition(
						outputText.getDocument().getLength());
				}
			});
		c.insets = new Insets(0,1,0,1);
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 5;
		this.add(uploadButton, c);
		uploadFileButton = new JButton("file to upload: ");
		uploadFileButton.addActionListener(new ActionListener() {

		      public void actionPerformed(ActionEvent e) {
		        JFileChooser chooser = new JFileChooser();
		        chooser.setDialogTitle("Select Directory");
		        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		        chooser.setMultiSelectionEnabled(false);
		        int selectedOption = chooser.showOpenDialog(null);
		        if (selectedOption == JFileChooser.APPROVE_OPTION) {
		          fileToUpload = chooser.getSelectedFile().toString();
		          if(fileToUpload != null){
		        	  uploadFile.setText(fileToUpload);
		        	  // The remote target is /WEB/python/ plus the local file's base name, e.g.
		        	  // C:\work\main.py becomes /WEB/python/main.py.
		        	  uploadFile2.setText("/WEB/python/" + new File(fileToUpload).getName());
		          }
		        }
		      }
		    });
		c.gridx = 1;
		c.gridy = 5;
		this.add(uploadFileButton, c);
		uploadFile = new JTextField(4);
		uploadFile.setEditable(false);
		c.gridx = 2;
		c.gridy = 5;
		this.add(uploadFile, c);
		JLabel emptyLabel3 = new JLabel("");
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 6;
		this.add(emptyLabel3, c);
		whereToUploadLabel = new JLabel("         where to upload the file: ");
		c.gridx = 1;
		c.gridy = 6;
		this.add(whereToUploadLabel, c);
		uploadFile2 = new JTextField(4);
		uploadFile2.setEditable(false);
		c.gridx = 2;
		c.gridy = 6;
		this.add(uploadFile2, c);
		// The 500-pixel internal padding and the full three-column width make the output area the
		// large bottom row.
		outputText = new JTextArea(1,1);
		JScrollPane scrollPane = new JScrollPane(outputText);
		c.ipady = 500;
		c.ipadx = 500;
		c.gridwidth = 3;
		c.weightx = 0.0;
		c.gridx = 0;
		c.gridy = 7;
		this.add(scrollPane, c);
		outputText.setEditable(false);
		outputText.setLineWrap(true);
		// File controls start disabled; only a successful Start enables them.
		disableControls();
	}
	
	/**
	 * Mirrors disableControls item for item. The port combo, the Start button and the output area
	 * are never toggled.
	 */
	private void enableControls(){
		listFilesButton.setEnabled(true);
		uploadButton.setEnabled(true);
		uploadFileButton.setEnabled(true);
		downloadButton.setEnabled(true);
		downloadDirectory.setEnabled(true);
		downloadFile.setEnabled(true);
		downloadFile2.setEnabled(true);
		uploadFile.setEnabled(true);
		uploadFile2.setEnabled(true);
		fileToDownloadLabel.setEnabled(true);
		whereToUploadLabel.setEnabled(true);
	}
	
	private void disableControls(){
		listFilesButton.setEnabled(false);
		uploadButton.setEnabled(false);
		uploadFileButton.setEnabled(false);
		downloadButton.setEnabled(false);
		downloadDirectory.setEnabled(false);
		downloadFile.setEnabled(false);
		downloadFile2.setEnabled(false);
		uploadFile.setEnabled(false);
		uploadFile2.setEnabled(false);
		fileToDownloadLabel.setEnabled(false);
		whereToUploadLabel.setEnabled(false);
	}
	
}
