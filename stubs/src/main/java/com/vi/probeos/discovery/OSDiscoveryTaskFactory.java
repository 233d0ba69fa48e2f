// Stand-in for the OS probe's task factory: picks the SSH or WMI discovery by host type.
package com.vi.probeos.discovery;

import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;

public class OSDiscoveryTaskFactory {

	private OSDiscoveryTaskFactory() {
	}

	/**
	 * Type "SSH" or "WMI", ignoring case. Any other type gives a task whose result carries the
	 * fatal error "Unknown host type".
	 */
	public static OSDiscoveryTask getDiscoveryTask(String type, HostDetails host, SSHWMICredential credential) {
		if ("SSH".equalsIgnoreCase(type)) {
			return new SSHOSDiscoveryTask(host, credential);
		} else if ("WMI".equalsIgnoreCase(type)) {
			return new WMIOSDiscoveryTask(host, credential);
		}
		return new OSDiscoveryTask(host, credential) {
			@Override
			protected void collect(OSInstance os) {
				throw new IllegalArgumentException("Unknown host type : " + type);
			}
		};
	}
}
