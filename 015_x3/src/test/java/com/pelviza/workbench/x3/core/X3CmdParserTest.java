/*
 * Drives X3CmdParser directly, with no serial port in the way. Setup subscribes one listener to
 * all three router channels, feed writes text into the parser's piped stream and has it processed
 * in the same call, and each test then compares what each channel has collected. The listener
 * tells the channels apart only by the type it is handed.
 */
package com.pelviza.workbench.x3.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviza.workbench.x3.X3Plugin;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * How X3CmdParser routes what the device prints: {@code <pyPrint>} blocks to the python channel,
 * {@code <usb>} blocks to the USB channel, the rest (and, unless filtered, the blocks too) to the
 * command channel.
 */
class X3CmdParserTest {

	/**
	 * One buffer per type the listener receives; the assertions read 0 as the command channel, 1
	 * as python and 2 as USB.
	 */
	private final StringBuilder[] channels = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
	private X3DataRouter router;
	private X3CmdParser parser;

	@BeforeEach
	void connect() {
		// The constructor makes this the shared instance, so X3Plugin.getDefault() is set while
		// parser and router run outside a started bundle.
		new X3Plugin();
		// Text reaches the parser through its pipe, not from this port name.
		router = new X3DataRouter("unused");
		IX3PortListener listener = new IX3PortListener() {
			public void dataReceived(String data, int type) {
				channels[type].append(data);
			}

			public void disconnectEvent() {
			}
		};
		// The same listener serves all three subscriptions, so the type argument alone picks the
		// buffer.
		router.subscribeCMD(listener);
		router.subscribePython(listener);
		router.subscribeUSB(listener);
		parser = new X3CmdParser(router);
		parser.connect();
	}

	/**
	 * One feed is one processing pass; splitting a tag over feeds checks text that arrives in
	 * pieces.
	 */
	private void feed(String text) throws IOException {
		parser.getPipedInputStream().getOutputStream().write(text.getBytes());
		parser.processText();
	}

	@Test
	void blocksGoToTheirChannelsAndAreEchoedToTheCommandChannel() throws IOException {
		feed("a<pyPrint>hi</pyPrint>b<usb>ub</usb>c");
		assertEquals("a<pyPrint>hi</pyPrint>b<usb>ub</usb>c", channels[0].toString());
		assertEquals("hi", channels[1].toString());
		assertEquals("ub", channels[2].toString());
		// empty blocks close too
		feed("<pyPrint></pyPrint>d<usb></usb>e");
		assertEquals("a<pyPrint>hi</pyPrint>b<usb>ub</usb>c<pyPrint></pyPrint>d<usb></usb>e", channels[0].toString());
		assertEquals("hi", channels[1].toString());
		assertEquals("ub", channels[2].toString());
	}

	@Test
	void filteredBlocksStayOffTheCommandChannelAcrossReads() throws IOException {
		// With both filters on, tags split over reads still count, e.g. "<py" then "Print>" opens
		// a python block and "</pyPr" then "int>" closes it, so channel 0 keeps only "ab".
		parser.setPythonFilterInCMD(true);
		parser.setUSBFilterInCMD(true);
		feed("a<py");
		feed("Print>x</pyPr");
		feed("int>b<usb>u</u");
		feed("sb>");
		assertEquals("ab", channels[0].toString());
		assertEquals("x", channels[1].toString());
		assertEquals("u", channels[2].toString());
	}

	@Test
	void brokenTagsAreText() throws IOException {
		parser.setPythonFilterInCMD(true);
		// "<px" and "<us1" match no tag and pass as text; inside the python block "</px" is not
		// the closing tag, so it stays in the block's content.
		feed("<px<us1<pyPrint>a</px</pyPrint>");
		assertEquals("<px<us1", channels[0].toString());
		assertEquals("a</px", channels[1].toString());
	}
}
