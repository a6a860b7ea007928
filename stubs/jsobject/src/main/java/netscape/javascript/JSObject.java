package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the browser's LiveConnect window object that an applet reaches with
 * {@link #getWindow(Applet)} (which JDK 17's jdk.jsobject lacks). There is no browser: the window
 * records each script it is asked to evaluate, and prints it ("JS eval ...") for the host that
 * plays the page.
 */
public class JSObject {

	private static final JSObject WINDOW = new JSObject();

	private final List<String> records = new ArrayList<>();

	/**
	 * @param applet the applet asking.
	 * @return the window of the page (one for all applets).
	 */
	public static JSObject getWindow(Applet applet) {
		return WINDOW;
	}

	/**
	 * Records a script to evaluate.
	 *
	 * @param script the JavaScript text.
	 * @return null (no script engine runs it).
	 */
	public Object eval(String script) {
		record("eval " + script);
		return null;
	}

	private synchronized void record(String entry) {
		records.add(entry);
		System.out.println("JS " + entry);
		notifyAll();
	}

	/**
	 * Waits until a record contains the given text.
	 *
	 * @param text the text to wait for.
	 * @param millis how long to wait.
	 * @return whether it was recorded in time.
	 * @throws InterruptedException if interrupted.
	 */
	public synchronized boolean waitFor(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (records.stream().noneMatch(r -> r.contains(text))) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
		}
		return true;
	}
}
