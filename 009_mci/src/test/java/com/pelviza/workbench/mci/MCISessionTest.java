/*
 * Each test opens a session through a RawPeer, which plays the device's side of the handshake and
 * grants a window of 16 frames. A listener then records the sequence number of every valid STDIO
 * frame the session receives. The tests write raw bytes or frames from the peer and read back what
 * the session sends. The session is stopped before the peer is closed.
 */
package com.pelviza.workbench.mci;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.workbench.mci.core.ControlMCIFrame;
import com.pelviza.workbench.mci.core.IChannelListener;
import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.MCISession;
import com.pelviza.workbench.mci.core.STDIOMCIFrame;
import com.pelviza.workbench.mci.core.SystemMCIFrame;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The session rules against a pseudo-terminal peer: resynchronisation after a stray byte, NAK
 * leading to a resend, sequence numbers past 255 with a gap at 128, the last free slot used after
 * an ENQ is answered, and a command that ends only with its EOS.
 */
class MCISessionTest {

	@TempDir
	Path dir;

	private RawPeer peer;
	private MCISession session;
	private final List<Integer> validSeqs = new ArrayList<Integer>();

	@BeforeEach
	void start() throws Exception {
		peer = new RawPeer(dir);
		session = peer.startSession();
		// The test thread reads this list while frames arrive, so additions lock it.
		session.addChannelListener(new IChannelListener() {
			public void frameReceived(MCIFrame frame) {
				if (frame.isValid())
					synchronized (validSeqs) {
						validSeqs.add(frame.getSeq());
					}
			}
			public void frameSent(MCIFrame frame) {
			}
			public void disconnectEvent() {
			}
			public int getSubscribedChannel() {
				return MCIFrame.STDIO_CHANNEL;
			}
			public void errorOnProtocol(String errorMessage) {
			}
		});
	}

	@AfterEach
	void stop() throws Exception {
		session.stop();
		peer.close();
	}

	@Test
	void resynchronisesAfterAStrayByte() throws Exception {
		// The stray byte comes before a valid frame; the session must skip it, ACK sequence 0 and
		// report only that frame.
		peer.write(new byte[] {0x55});
		peer.write(stdout(0));
		MCIFrame ack = peer.readFrame();
		assertTrue(MCISession.isACKFrame(ack));
		assertEquals(0, ack.getSeq());
		assertEquals(List.of(0), validSeqs);
	}

	@Test
	void resendsANakedFrame() throws Exception {
		assertTrue(session.writeFrame(STDIOMCIFrame.newSTDINFrame("print 1")));
		MCIFrame sent = peer.readDataFrame();
		// The NAK names the frame's own sequence, and the resend must match it byte for byte.
		peer.write(ControlMCIFrame.newNAKFrame(sent.getSeq()));
		MCIFrame resent = peer.readDataFrame();
		assertArrayEquals(sent.generateFrameByteArray(), resent.generateFrameByteArray());
	}

	@Test
	void sequenceNumbersWrapAndRetransmissionsAbove127AreValid() throws Exception {
		// Frames 0 to 127 arrive, then 129 skips 128; the session must NAK both 128 and 129.
		for (int i = 0; i < 128; i++)
			peer.write(stdout(i));
		peer.write(stdout(129));
		List<Integer> naks = new ArrayList<Integer>();
		// ACKs of the earlier frames are read past until the two NAKs have come.
		while (naks.size() < 2) {
			MCIFrame frame = peer.readFrame();
			if (MCISession.isNAKFrame(frame))
				naks.add(frame.getSeq());
		}
		assertEquals(List.of(128, 129), naks);
		// Sends 128 through 258 masked to one byte, which resends 128 and 129 and wraps to 0, 1
		// and 2 after 255.
		for (int i = 128; i < 256 + 3; i++)
			peer.write(stdout(i & 0xFF));
		// Polls for up to 100 × 50 ms = 5 s until all 259 frames are in.
		for (int i = 0; i < 100 && validSeqs.size() < 259; i++)
			RawPeer.sleep(50);
		List<Integer> expected = new ArrayList<Integer>();
		// The early 129 must not appear, so that out-of-order frame is not reported as valid.
		for (int i = 0; i < 259; i++)
			expected.add(i & 0xFF);
		assertEquals(expected, validSeqs);
	}

	@Test
	void lastSlotIsUsedOnceTheLinkAnswers() throws Exception {
		// No frame is acknowledged, so the sixteenth frame waits on the last slot for an APF.
		CompletableFuture<Boolean> sent = CompletableFuture.supplyAsync(() -> {
			boolean ok = true;
			// The writes run on another thread because the sixteenth one waits.
			for (int i = 0; i < 16; i++)
				ok &= session.writeFrame(STDIOMCIFrame.newSTDINFrame("print " + i));
			return ok;
		});
		for (int i = 0; i < 15; i++)
			assertEquals(MCIFrame.STDIO_CHANNEL, peer.readDataFrame().getChannel());
		// After 15 frames in the window of 16, the session asks with an ENQ before it uses the
		// last slot.
		assertEquals(ControlMCIFrame.ENQ_COMMAND, peer.readFrame().getCommand());
		// An APF answers the ENQ, which lets the sixteenth frame out.
		peer.write(new ControlMCIFrame(0, ControlMCIFrame.APF_COMMAND, null));
		assertEquals(MCIFrame.STDIO_CHANNEL, peer.readDataFrame().getChannel());
		assertTrue(sent.get(5, TimeUnit.SECONDS));
	}

	@Test
	void commandEndsWithItsEndOfStream() throws Exception {
		MCIDevice device = new MCIDevice(session);
		// getMCIVersion runs on another thread because it blocks until the reply's EOS arrives.
		CompletableFuture<String> version = CompletableFuture.supplyAsync(() -> device.getMCIVersion(10));
		MCIFrame request = peer.readDataFrame();
		assertEquals(MCIFrame.SYSTEM_CHANNEL, request.getChannel());
		assertTrue(peer.readDataFrame().isEOSFrame());
		peer.write(new SystemMCIFrame(0, SystemMCIFrame.VERSION_COMMAND, "3.1\0".getBytes()));
		// After 500 ms the call is still pending, since the answer alone does not end the command.
		RawPeer.sleep(500);
		assertFalse(version.isDone());
		peer.write(MCIFrame.newEOSFrame(MCIFrame.SYSTEM_CHANNEL, 1));
		// The EOS completes the call, and the trailing NUL is absent from the result.
		assertEquals("3.1", version.get(5, TimeUnit.SECONDS));
	}

	private static MCIFrame stdout(int seq) {
		// The text ends in a NUL, as the device's lines do here.
		return new STDIOMCIFrame(seq, STDIOMCIFrame.STDOUT_COMMAND, ("line " + seq + "\0").getBytes());
	}
}
