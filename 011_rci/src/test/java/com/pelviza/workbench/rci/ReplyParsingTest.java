/*
 * Feeds hand-written reply XML straight to RCIResponseParser and SCIResponseParser, with no
 * server. It checks how groups are keyed, how error elements fail a parse, which file list entries
 * are kept and how file data split over lines is joined.
 */
package com.pelviza.workbench.rci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;
import com.pelviza.workbench.rci.sci.SCIResponseParser;

/**
 * The reply parsing rules the jobs rest on: group keys, error replies, file lists and file data.
 */
class ReplyParsingTest {

	/**
	 * Wraps a reply body in the rci_reply envelope and parses it once. The boolean result is
	 * ignored here, so tests that expect failure call startParsing again themselves.
	 */
	private static RCIResponseParser rci(String reply) throws Exception {
		RCIResponseParser parser = new RCIResponseParser("<rci_reply version=\"1.1\">" + reply + "</rci_reply>");
		parser.startParsing();
		return parser;
	}

	@Test
	void groupsAreKeyedByNameAndTheirIndex() throws Exception {
		RCIResponseParser parser = rci("<query_setting><boot><ip>10.1.1.1</ip></boot>"
				+ "<python index=\"2\"><command>a.py</command></python></query_setting>");
		assertEquals("10.1.1.1", parser.getGroups().get("boot").getCommand("ip").getValue());
		assertEquals("a.py", parser.getGroups().get("python index=\"2\"").getCommand("command").getValue());
	}

	@Test
	void errorRepliesFailWithTheirDescription() throws Exception {
		RCIResponseParser parser = rci("<query_setting><error id=\"1\"><desc>Group not found</desc></error></query_setting>");
		// A second startParsing on the same parser must still report the error, and the error text
		// must include the desc element.
		assertFalse(parser.startParsing());
		assertTrue(parser.getError().contains("Group not found"), parser.getError());
		// An error element inside a group also fails the parse, and so does a bare error element
		// with no rci_reply around it.
		assertFalse(rci("<query_setting><boot><error id=\"3\"/></boot></query_setting>").startParsing());
		assertFalse(new RCIResponseParser("<error id=\"7\"><desc>Bad request</desc></error>").startParsing());

		SCIResponseParser sci = new SCIResponseParser("<sci_reply version=\"1.0\"><send_message><device id=\"x\">"
				+ "<error id=\"2001\"><desc>Device Not Connected</desc></error></device></send_message></sci_reply>");
		// For SCI, an error under one device does not fail the whole reply; it only marks that
		// device as not connected.
		assertTrue(sci.startParsing());
		assertFalse(sci.getDevicesFound().get(0).isConnected());
	}

	@Test
	void fileListsHoldFilesAndFolders() throws Exception {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> files = (HashMap<String, Object>) rci("<do_command target=\"file_system\">"
				+ "<ls dir=\"/WEB/python\"><file name=\"a.py\" size=\"12\"/><dir name=\"lib\"/></ls></do_command>")
				.getResult();
		// The RCI ls reply holds one file and one dir, but only the file is kept, so the map has
		// one entry.
		assertEquals(1, files.size());
		assertEquals(12, ((RemoteFile) files.get("a.py")).getSize());

		SCIResponseParser sci = new SCIResponseParser("<sci_reply version=\"1.0\"><file_system><device id=\"x\"><commands>"
				+ "<ls><file path=\"/WEB/python/a.py\" size=\"3\"/><dir path=\"/WEB/python/lib\"/>"
				+ "<dir path=\"/WEB/python/..\"/></ls></commands></device></file_system></sci_reply>");
		assertTrue(sci.startParsing());
		@SuppressWarnings("unchecked")
		HashMap<String, Object> entries = (HashMap<String, Object>) sci.getDevicesFound().get(0).getParserResult();
		// The SCI list also keeps folders, as RemoteFolder, keyed by the last path segment. It
		// drops the .. entry, which leaves two entries.
		assertEquals(2, entries.size());
		assertEquals(3, ((RemoteFile) entries.get("a.py")).getSize());
		assertEquals("lib", ((RemoteFolder) entries.get("lib")).getName());
	}

	@Test
	void fileDataIsDecodedAcrossLineBreaks() throws Exception {
		// The data element's content is broken up by newlines and tabs, so the parser must drop
		// that whitespace before decoding to get the expected text.
		byte[] data = (byte[]) rci("<do_command target=\"file_system\"><get_file name=\"/a\"><data>\n\taGVs\n\tbG8K\n</data>"
				+ "</get_file></do_command>").getResult();
		assertEquals("hello\n", new String(data, "UTF-8"));
	}
}
