// Stand-in for the OS probe's discovery of one host: never throws, every failure ends up in the result's OSError.
package com.vi.probeos.discovery;

import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;

import java.net.Inet4Address;
import java.net.InetAddress;

import com.google.common.net.InetAddresses;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class OSDiscoveryTask {

	protected static final Logger logger = LogManager.getLogger(OSDiscoveryTask.class);

	protected final HostDetails host;
	/** the host's credential set, or null */
	protected final SSHWMICredential credential;
	/** IP address, or the host name when the address is blank */
	protected final String target;

	protected OSDiscoveryTask(HostDetails host, SSHWMICredential credential) {
		this.host = host;
		this.credential = credential;
		this.target = StringUtils.defaultIfBlank(host.getIpAddress(), host.getHostname());
	}

	/**
	 * Always returns an OSInstance. Its key is what the host reports (see the subclasses), or the
	 * uuid already on the HostDetails (or "") when discovery failed. A failure becomes the fatal
	 * error; the application discovery's failure message, when given, is kept as a warning.
	 */
	public OSDiscoveryResult discover(String appDiscoveryFailureMessage) {
		OSInstance os = new OSInstance(target);
		os.setInstanceKey(host.getUuid());
		if (StringUtils.isNotBlank(appDiscoveryFailureMessage)) {
			os.getDiscoveryError().addWarning("Application discovery failed: " + appDiscoveryFailureMessage);
		}
		try {
			collect(os);
			if (os.getIpAddresses().isEmpty()) {
				os.getDiscoveryError().addWarning("No IPv4 address found on " + target);
			}
		} catch (Exception e) {
			logger.error("OS discovery of {} failed", target, e);
			os.getDiscoveryError().setFatalError("OS discovery of " + target + " failed: "
					+ StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()));
		}
		logger.debug("OS discovery of {} gave {}", target, os);
		return os;
	}

	/**
	 * Fills the instance from the host; throws on any failure that leaves nothing worth publishing.
	 */
	protected abstract void collect(OSInstance os) throws Exception;

	/**
	 * Adds the IPv4 literal to the instance unless it is a loopback, wildcard or link-local address.
	 */
	protected static void addIPv4(OSInstance os, String candidate) {
		String ip = StringUtils.trimToEmpty(candidate);
		if (!InetAddresses.isInetAddress(ip)) {
			return;
		}
		InetAddress address = InetAddresses.forString(ip);
		if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isAnyLocalAddress()
				&& !address.isLinkLocalAddress()) {
			os.getIpAddresses().add(address.getHostAddress());
		}
	}
}
