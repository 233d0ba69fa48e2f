package com.vi.application.common.discovery.config;

import java.util.Objects;

/**
 * One network conversation seen on a host: a local (source) address and port talking to a remote
 * (destination) address and port. A listening socket has destination port -1.
 * <p>
 * Equality, hash code and toString use the identity fields only (addresses, ports and protocol).
 * The port alias set by setSourcePortName is extra information and does not change identity, so a
 * conversation can be renamed while it sits in a set. toString() is the conversation's key and
 * name in the graph.
 */
public class IPConversation {

	private final String sourceIp;
	private final String destinationIp;
	private final int sourcePort;
	private final int destinationPort;
	private final String protocol;
	private String sourcePortName;

	public IPConversation(String sourceIp, String destinationIp, int sourcePort, int destinationPort, String protocol) {
		this.sourceIp = sourceIp;
		this.destinationIp = destinationIp;
		this.sourcePort = sourcePort;
		this.destinationPort = destinationPort;
		this.protocol = protocol;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public String getDestinationIp() {
		return destinationIp;
	}

	public int getSourcePort() {
		return sourcePort;
	}

	public int getDestinationPort() {
		return destinationPort;
	}

	public String getProtocol() {
		return protocol;
	}

	/**
	 * Service name of the source port, e.g. "postgresql" for 5432, or null when unknown.
	 */
	public String getSourcePortName() {
		return sourcePortName;
	}

	public void setSourcePortName(String sourcePortName) {
		this.sourcePortName = sourcePortName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		IPConversation that = (IPConversation) o;
		return sourcePort == that.sourcePort && destinationPort == that.destinationPort
				&& Objects.equals(sourceIp, that.sourceIp) && Objects.equals(destinationIp, that.destinationIp)
				&& Objects.equals(protocol, that.protocol);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceIp, destinationIp, sourcePort, destinationPort, protocol);
	}

	/**
	 * "tcp 10.0.0.5:43512->10.0.0.7:5432". The same conversation always gives the same text.
	 */
	@Override
	public String toString() {
		return protocol + " " + sourceIp + ":" + sourcePort + "->" + destinationIp + ":" + destinationPort;
	}
}
