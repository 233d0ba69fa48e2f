// Stand-in for the platform's agentless discovery failure.
package com.vi.api.application.agentless.discovery.exception;

public class DiscoveryException extends Exception {

	public DiscoveryException(String message) {
		super(message);
	}

	public DiscoveryException(Throwable cause) {
		super(cause);
	}

	public DiscoveryException(String message, Throwable cause) {
		super(message, cause);
	}
}
