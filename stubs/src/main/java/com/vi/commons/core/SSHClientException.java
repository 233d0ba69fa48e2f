// Stand-in for the platform's SSH client failure: carries the server's host key when the server was reached.
package com.vi.commons.core;

public class SSHClientException extends Exception {

	private final String hostKey;

	public SSHClientException(String message, Throwable cause, String hostKey) {
		super(message, cause);
		this.hostKey = hostKey;
	}

	/**
	 * The server's host key as "type base64", or null when the connection failed before the server
	 * showed it.
	 */
	public String getHostKey() {
		return hostKey;
	}
}
