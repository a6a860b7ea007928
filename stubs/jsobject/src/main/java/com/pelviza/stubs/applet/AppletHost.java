package com.pelviza.stubs.applet;

import java.applet.Applet;

import netscape.javascript.JSObject;

/**
 * Plays the web page that hosts the ADDP applet (there is no browser with LiveConnect here): creates
 * the applet, calls {@code init()}, then the JavaScript-callable methods as the page does, and
 * leaves what the applet evaluated printed by the window stand-in ({@link JSObject}). Run with
 * {@code java --limit-modules java.se} (and a display, as an applet needs one).
 */
public class AppletHost {

	/**
	 * @param args callback name, then optionally MAC, user, password and server for qMgmtConfig.
	 * @throws Exception if the applet cannot be created.
	 */
	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName("com.pelviza.addp.gui.AddpBackgroundApplet").getDeclaredConstructor().newInstance();
		applet.init();
		JSObject window = JSObject.getWindow(applet);
		applet.getClass().getMethod("qAddpDiscover", String.class).invoke(applet, args[0]);
		if (!window.waitFor("addDevicesDlg.discoverComplete(", 20000))
			System.out.println("HOST no discoverComplete");
		if (args.length >= 5) {
			applet.getClass().getMethod("qMgmtConfig", String.class, String.class, String.class, String.class)
					.invoke(applet, args[1], args[2], args[3], args[4]);
			if (!window.waitFor("devicesTabMediator.cfg", 20000))
				System.out.println("HOST no configuration result");
		}
		System.exit(0);
	}
}
