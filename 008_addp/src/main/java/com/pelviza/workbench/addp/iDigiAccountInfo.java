/*
 * Holds a server and account name pair, both fixed at construction.
 */
package com.pelviza.workbench.addp;

class iDigiAccountInfo {
	private String server;
	private String accountName;

	public iDigiAccountInfo(String server, String accountName) {
		this.server = server;
		this.accountName = accountName;
	}

	/**
	 * @return the server
	 */
	public String getServer() {
		return server;
	}

	/**
	 * @return the accountName null-safe
	 */
	String getAccountName() {
		// A null or empty account name yields "default", so callers never receive null here.
		if (accountName == null || accountName.length() == 0)
			return "default";
		return accountName;
	}
}
