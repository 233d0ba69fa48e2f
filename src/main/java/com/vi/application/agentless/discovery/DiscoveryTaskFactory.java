/*
 * Chooses the app discovery task for a host by its type string, matched case-insensitively against
 * SSH and WMI.
 */
package com.vi.application.agentless.discovery;

import com.vi.api.application.HostDetails;
import com.vi.api.application.agentless.discovery.exception.DiscoveryException;

public class DiscoveryTaskFactory {

	private DiscoveryTaskFactory() {
	}


	public static IDiscoveryTask getDiscoveryTask(String type, HostDetails host)
			throws DiscoveryException {

		if ("SSH".equalsIgnoreCase(type)) {
			return new SSHDiscoveryTask(host);
		}else if("WMI".equalsIgnoreCase(type)) {
			return new WMIDiscoveryTask(host);
		}else {
			// Any other type, null included, throws; the job records that as a fatal host status.
			throw new DiscoveryException("Unknown host type : " + type);
		}

	}

}
