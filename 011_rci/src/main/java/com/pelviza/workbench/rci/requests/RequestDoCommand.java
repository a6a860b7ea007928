/*
 * Builds a "do_command" request whose body is a list of RCICommand children instead of the command
 * groups the base class renders. Each helper assembles one command with its attributes (listing,
 * fetching, removing or uploading a file, channel dump, discover, firmware update, settings query)
 * and appends it through addCommand, which ignores null and anything already in the list.
 * generateRequest then writes the opening tag with the request's attributes, each command one tab
 * deeper, and a closing tag, or a self-closing tag when there are no commands.
 */
package com.pelviza.workbench.rci.requests;

import com.pelviza.workbench.rci.model.RCIAttribute;
import com.pelviza.workbench.rci.model.RCICommand;
import com.pelviza.workbench.rci.utils.Base64Utils;
import com.pelviza.workbench.rci.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RequestDoCommand extends AbstractRCIRequest implements Cloneable {
	
	public static final String REQUEST_DO_COMMAND = "do_command";
	public static final String REQUEST_DESCRIPTION = "The \"do_command\" is a child element of an RCI request that is executed differently based on the value of its \"target\" attribute. Possible values of target: file_system, zigbee";
	public static final String RESPONSE_DESCRIPTION = "Standard success and error answer expected";
	
	/**
	 * setCommands can replace this with null; addCommand, getCommand and hasCommands tolerate
	 * that, but getCommands hands the null back as is.
	 */
	private ArrayList<RCICommand> commands = new ArrayList<RCICommand>();
	
	public RequestDoCommand() {
		
		super(REQUEST_DO_COMMAND, REQUEST_DESCRIPTION, RESPONSE_DESCRIPTION);
		// The no-argument form offers the two target choices named in REQUEST_DESCRIPTION as one
		// attribute.
		RCIAttribute target = new RCIAttribute("target", new String[] { "file_system", "zigbee" });
		addAttribute(target);
	}
	
	public RequestDoCommand(ArrayList<RCIAttribute> attributes) {
		super(REQUEST_DO_COMMAND, REQUEST_DESCRIPTION, RESPONSE_DESCRIPTION);
		// No default "target" attribute here: the given list replaces the attributes outright, and
		// a null list leaves hasAttributes false.
		this.setAttributes(attributes);
	}
	
	public void setCommands(ArrayList<RCICommand> commands) {
		this.commands = commands;
	}
	
	/**
	 * Adds a command to commands ArraysList.
	 */
	public void addCommand(RCICommand command) {
		if (command == null) return;
		if (commands == null) commands = new ArrayList<RCICommand>();
		// Duplicates are judged by equals, so adding an equal command twice keeps a single copy,
		// in its first position.
		if (!commands.contains(command)) commands.add(command);
	}
	
	/**
	 * Returns a command, searching by its RCI element. null if it cannot be found.
	 */
	public RCICommand getCommand(String rciElement) {
		if (commands == null) return null;
		// The first command in insertion order with a matching element name wins when several
		// share one.
		for (RCICommand command : commands) if (command.getRCIElement().equals(rciElement)) return command;
		return null;
	}
	
	public boolean hasCommands() {
		if (commands != null && commands.size() > 0) return true;
		return false;
	}
	
	public ArrayList<RCICommand> getCommands() {
		return commands;
	}
	
	public void addListCommand(String path) {
		
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute dir = new RCIAttribute("dir", null, path);
		attributes.add(dir);
		addCommand(new RCICommand("ls", "", "", true, true, null, attributes));
	}
	
	public void addGetFileCommand(String filePath) {
		
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute name = new RCIAttribute("name", null, filePath);
		attributes.add(name);
		addCommand(new RCICommand("get_file", "", "", true, true, null, attributes));
	}
	
	public void addRemoveFileCommand(String filePath) {
		
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		// Only removal forces a leading slash, so "tmp/a.txt" becomes "/tmp/a.txt"; ls and
		// get_file pass their paths unchanged, and a null path throws here.
		if (!filePath.startsWith("/")) filePath = "/" + filePath;
		RCIAttribute rm = new RCIAttribute("name", null, filePath);
		attributes.add(rm);
		addCommand(new RCICommand("rm", "", "", true, true, null, attributes));
	}
	
	public void addPutFileCommand(File file) {
		
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		String filePath;
		// The local directory is dropped and only the file name kept, so "fw.ebl" goes to
		// "/WEB/mesh/fw.ebl" and "run.py" to "/WEB/python/run.py".
		if (file.getName().endsWith(".ebl")) {
			filePath = "/WEB/mesh/" + file.getName();
		}
		else {
			filePath = "/WEB/python/" + file.getName();
		}
		
		RCIAttribute name = new RCIAttribute("name", null, filePath);
		attributes.add(name);
		RCICommand command = new RCICommand("put_file", "", "", true, true, null, attributes);
		RCICommand subCommand = new RCICommand("data", "", "", true, true, null, null);
		
		// The file bytes are Base64 encoded into a "data" child. If reading fails, an unchecked
		// exception is thrown and no command is added.
		try {
			byte[] data = FileUtils.getByteArrayFromFile(file);
			subCommand.setValue(Base64Utils.encodeBytes(data));
			command.addChild(subCommand);
			addCommand(command);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	public void addPutFileCommand(File file, String remotePath) {
		
		// A null remotePath falls back to the extension-based directory rule; otherwise the path
		// is used verbatim, with no leading slash added.
		if (remotePath == null) {
			addPutFileCommand(file);
			return;
		}
		
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		
		RCIAttribute name = new RCIAttribute("name", null, remotePath);
		attributes.add(name);
		RCICommand command = new RCICommand("put_file", "", "", true, true, null, attributes);
		RCICommand subCommand = new RCICommand("data", "", "", true, true, null, null);
		
		// As in the other overload, a read failure escapes as an unchecked exception before
		// addCommand, so nothing is added.
		try {
			byte[] data = FileUtils.getByteArrayFromFile(file);
			subCommand.setValue(Base64Utils.encodeBytes(data));
			command.addChild(subCommand);
			addCommand(command);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void addChannelDumpCommand() {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		addCommand(new RCICommand("channel_dump", "", "", true, true, null, attributes));
	}
	
	public void addXBeeDiscoverCommand(String start, String size, String option) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		// Each attribute is added only when its argument is non-null, in the order start, size,
		// option, so all nulls give a bare discover command.
		if (start != null) {
			RCIAttribute startAttr = new RCIAttribute("start", null, start);
			attributes.add(startAttr);
		}
		if (size != null) {
			RCIAttribute startAttr = new RCIAttribute("size", null, size);
			attributes.add(startAttr);
		}
		if (option != null) {
			RCIAttribute startAttr = new RCIAttribute("option", null, option);
			attributes.add(startAttr);
		}
		addCommand(new RCICommand("discover", "", "", true, true, null, attributes));
	}
	
	public void addXBeeFirmwareUpdateCommand(String firmwareName) {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		RCIAttribute name = new RCIAttribute("file", null, firmwareName);
		attributes.add(name);
		addCommand(new RCICommand("fw_update", "", "", true, true, null, attributes));
	}
	
	public void addGetXBeeSettingsCommand() {
		ArrayList<RCIAttribute> attributes = new ArrayList<RCIAttribute>();
		// This is a query_setting command nested inside do_command, not the top-level
		// RequestQuerySetting request.
		addCommand(new RCICommand("query_setting", "", "", true, true, null, attributes));
	}
	
	@Override
	public String generateRequest(int numTabs) {
		// Unlike the base class, output does not depend on groups; attributes are always written
		// and commands decide between open and self-closing forms.
		String request = "\n" + writeTabs(numTabs) + "<" + this.request;
		if (hasAttributes()) {
			for (RCIAttribute attr : getAttributes()) request += " " + attr.generateRequest();
		}
		if (hasCommands()) {
			request += ">"; //Ending main request tag
			//Writing request commands
			for (RCICommand command : getCommands()) {
				request += "\n" + command.generateRequest(numTabs + 1);
			}
			// The closing tag ends with a newline, which the self-closing branch and the base
			// class output do not add.
			request += "\n" + writeTabs(numTabs) + "</" + this.request + ">\n";
		} else {
			request += "/>";
		}
		return request;
	}
	
	@Override
	public Object clone() {
		// The base clone copies fields shallowly and clears only groups, so the copy shares the
		// same commands and attributes lists and addCommand on it also changes the original.
		return super.clone();
	}
}
