// Stand-in for the OS probe's discovered OS instance: what one host said about itself, plus the errors met.
package com.vi.probeos.discovery;

import com.vi.probeos.health.OSError;

import java.util.LinkedHashSet;
import java.util.Set;

public class OSInstance extends OSDiscoveryResult {

	/** the address or name discovery connected to */
	private final String target;
	private String machineId;
	/** as the host names itself: "hostname -f" on Unix, DNSHostName on Windows */
	private String hostname;
	private String domain;
	/** "uname -sr" on Unix, the OS caption on Windows */
	private String osVersion;
	/** IPv4 addresses of the host, loopback excluded */
	private final Set<String> ipAddresses = new LinkedHashSet<>();
	private final OSError discoveryError = new OSError();

	public OSInstance(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public Set<String> getIpAddresses() {
		return ipAddresses;
	}

	/** never null */
	public OSError getDiscoveryError() {
		return discoveryError;
	}

	/**
	 * The host name with its domain ("db01.corp.local"), or null when the host name is unknown.
	 */
	public String getDetailedHostname() {
		if (hostname == null || hostname.trim().isEmpty()) {
			return null;
		}
		if (domain == null || domain.trim().isEmpty() || "WORKGROUP".equalsIgnoreCase(domain)
				|| hostname.toLowerCase().endsWith("." + domain.toLowerCase())) {
			return hostname;
		}
		return hostname + "." + domain;
	}

	@Override
	public String toString() {
		return String.format("key = %s; target = %s; machineId = %s; hostname = %s; domain = %s; os = %s; ips = %s; errors = %s",
				getInstanceKey(), target, machineId, hostname, domain, osVersion, ipAddresses, discoveryError);
	}
}
