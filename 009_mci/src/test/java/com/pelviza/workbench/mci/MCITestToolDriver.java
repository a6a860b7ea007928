package com.pelviza.workbench.mci;

import com.pelviza.workbench.mci.test.MCITestTool;

import java.awt.Frame;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Starts the MCI test tool (its own main) and works it as a user would: Start, List Files,
 * Download, Upload, List Files, Stop; the file choosers' choices are filled into the fields they
 * fill. Prints what the tool shows.
 * <p>
 * Arguments: the file to download (under /WEB/python), the folder to save it in, the file to
 * upload.
 */
public class MCITestToolDriver {

	public static void main(String[] args) throws Exception {
		MCITestTool.main(new String[0]);
		MCITestTool[] tool = new MCITestTool[1];
		while (tool[0] == null) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (Frame frame : Frame.getFrames())
					if (frame.isShowing() && frame instanceof JFrame)
						tool[0] = (MCITestTool)((JFrame)frame).getContentPane();
			});
		}
		SwingUtilities.invokeAndWait(() -> {
			try {
				click(tool[0], "startButton");
				click(tool[0], "listFilesButton");
				field(tool[0], "downloadFile", args[0]);
				field(tool[0], "downloadFile2", args[1]);
				click(tool[0], "downloadButton");
				field(tool[0], "uploadFile", args[2]);
				field(tool[0], "uploadFile2", "/WEB/python/" + new java.io.File(args[2]).getName());
				click(tool[0], "uploadButton");
				click(tool[0], "listFilesButton");
				click(tool[0], "startButton");
				System.out.println(((JTextArea)get(tool[0], "outputText")).getText());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		System.exit(0);
	}

	private static Object get(MCITestTool tool, String name) throws Exception {
		Field field = MCITestTool.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(tool);
	}

	private static void click(MCITestTool tool, String button) throws Exception {
		((JButton)get(tool, button)).doClick(0);
	}

	private static void field(MCITestTool tool, String name, String text) throws Exception {
		((JTextField)get(tool, name)).setText(text);
	}
}
