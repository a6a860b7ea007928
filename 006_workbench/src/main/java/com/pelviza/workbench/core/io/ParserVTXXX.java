package com.pelviza.workbench.core.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser of the VT100-style output of a remote shell: a line end CR LF becomes LF, a lone CR (back
 * to the start of the line) stays for the console to handle. One instance is shared by the reader and
 * the writer of a connection: the writer sets, with {@link #setState(int)}, which key produced the
 * echo that the reader parses next.
 * <p>
 * The echo of an editing key is turned into one edit at the cursor: the number of characters
 * before the cursor that the shell rewrote (cursor-back moves and backspaces) and the text that
 * now stands between that point and the cursor. What the shell redraws behind the cursor (the rest
 * of the line, blanks that clear deleted characters) is dropped, as the console already shows it.
 */
public class ParserVTXXX {

	/** Plain keys, carriage return, backspace: the echo is an edit at the cursor. */
	public static final int STATE_ASCII = 0;
	public static final int STATE_LEFT = 1;
	public static final int STATE_RIGHT = 2;
	public static final int STATE_UP = 3;
	public static final int STATE_DOWN = 4;
	public static final int STATE_HOME = 5;
	public static final int STATE_END = 6;
	public static final int STATE_TAB = 7;

	private static final char ESC = 27;
	private static final char BEL = 7;
	private static final char BS = 8;

	private int state = STATE_ASCII;

	/** Start of an escape sequence cut at the end of the last chunk. */
	private String pending = ""; //$NON-NLS-1$

	/**
	 * Sets which key produced the echo that follows.
	 * @param state one of the STATE_ constants
	 */
	public synchronized void setState(int state) {
		this.state = state;
	}

	/**
	 * Parses one chunk of remote output.
	 * @param data the bytes received
	 * @param n the number of bytes of data to parse
	 * @return the parsed chunk, never {@code null}
	 */
	public synchronized StringWrapper[] parservtxxx(byte[] data, int n) {
		String in = pending + decode(data, n);
		pending = ""; //$NON-NLS-1$
		StringWrapper result = new StringWrapper(""); //$NON-NLS-1$
		// cells of the line relative to the cursor at the start of the chunk (index 0); cells
		// before it are stored from offset on
		List<Character> cells = new ArrayList<Character>();
		int offset = 0;
		int cursor = 0;
		int minCursor = 0;
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < in.length()) {
			char c = in.charAt(i);
			int move = 0;
			if (c == ESC) {
				int end = sequenceEnd(in, i);
				if (end < 0) {
					pending = in.substring(i);
					break;
				}
				boolean csi = in.charAt(i + 1) == '[';
				char fin = csi ? in.charAt(end) : 0;
				int count = csi ? count(in.substring(i + 2, end)) : 0;
				i = end + 1;
				switch (fin) {
				case 'D':
					move = -count;
					break;
				case 'C':
					move = count;
					break;
				case 'J':
					result.eraseDown = true;
					break;
				case 'P':
					if (state == STATE_LEFT || state == STATE_RIGHT || state == STATE_HOME || state == STATE_END)
						result.numDels += count;
					break;
				default:
					break;
				}
				if (move == 0)
					continue;
			} else if (c == BS) {
				move = -1;
				i++;
			} else if (c == BEL) {
				result.bell = true;
				i++;
				continue;
			} else if (c < 32 && c != '\r' && c != '\n' && c != '\t' || c == 127
					|| c == '\r' && i + 1 < in.length() && in.charAt(i + 1) == '\n') {
				i++;
				continue;
			} else {
				text.append(c);
				while (cursor < offset) {
					cells.add(0, null);
					offset--;
				}
				while (cursor - offset >= cells.size())
					cells.add(null);
				cells.set(cursor - offset, c);
				cursor++;
				i++;
				continue;
			}
			cursor += move;
			minCursor = Math.min(minCursor, cursor);
		}

		switch (state) {
		case STATE_ASCII:
		case STATE_TAB:
		case STATE_UP:
		case STATE_DOWN:
			StringBuilder edit = new StringBuilder();
			for (int p = minCursor; p < cursor; p++) {
				Character cell = p - offset >= 0 && p - offset < cells.size() ? cells.get(p - offset) : null;
				if (cell != null)
					edit.append(cell.charValue());
			}
			result.backSpacesNum = -minCursor;
			result.setString(edit.toString());
			break;
		case STATE_HOME:
			result.backs = Math.max(0, -cursor);
			result.setString(text.toString());
			break;
		default:
			result.setString(text.toString());
			break;
		}
		// the echo of a special key is one chunk; what follows is plain output again
		if (in.length() > pending.length())
			state = STATE_ASCII;
		return new StringWrapper[] { result };
	}

	/**
	 * Parses one chunk as plain text, for prompt matching: escape sequences, the bell and other
	 * control characters are taken out, a backspace removes the character before it.
	 * @param data the bytes received
	 * @param n the number of bytes of data to parse
	 * @return the plain text
	 */
	public StringWrapper parservtxxx1(byte[] data, int n) {
		String in = decode(data, n);
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < in.length()) {
			char c = in.charAt(i);
			if (c == ESC) {
				int end = sequenceEnd(in, i);
				if (end < 0)
					break;
				i = end + 1;
				continue;
			}
			if (c == BS) {
				if (out.length() > 0)
					out.setLength(out.length() - 1);
			} else if (c >= 32 && c != 127 || c == '\r' || c == '\n' || c == '\t') {
				out.append(c);
			}
			i++;
		}
		return new StringWrapper(out.toString());
	}

	/**
	 * Removes the echo of a command from the shell's answer, so that the answer starts with the
	 * command's output.
	 * @param answer what the shell sent, or {@code null}
	 * @param cmd the command as sent (with its carriage return), or {@code null}
	 * @return the answer after the echoed command line; the answer itself if the echo is not in it
	 */
	public String parserEcho(String answer, String cmd) {
		if (answer == null || cmd == null)
			return answer;
		String command = cmd.replaceAll("[\r\n]+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		int index = command.length() > 0 ? answer.indexOf(command) : -1;
		if (index < 0)
			return answer;
		String rest = answer.substring(index + command.length());
		if (rest.startsWith("\r\n")) //$NON-NLS-1$
			return rest.substring(2);
		if (rest.startsWith("\n") || rest.startsWith("\r")) //$NON-NLS-1$ //$NON-NLS-2$
			return rest.substring(1);
		return rest;
	}

	private static String decode(byte[] data, int n) {
		if (data == null || n <= 0)
			return ""; //$NON-NLS-1$
		return new String(data, 0, Math.min(n, data.length));
	}

	/**
	 * @return the index of the last character of the escape sequence that starts at start, or -1
	 *         if the sequence is cut at the end of the text
	 */
	private static int sequenceEnd(String in, int start) {
		if (start + 1 >= in.length())
			return -1;
		if (in.charAt(start + 1) != '[')
			return start + 1;
		for (int i = start + 2; i < in.length(); i++) {
			char c = in.charAt(i);
			if (c >= 0x40 && c <= 0x7e)
				return i;
		}
		return -1;
	}

	/** @return the first numeric parameter of a CSI sequence, 1 when it has none */
	private static int count(String params) {
		String first = params.split(";", -1)[0]; //$NON-NLS-1$
		try {
			return Math.max(1, Integer.parseInt(first));
		} catch (NumberFormatException e) {
			return 1;
		}
	}
}
