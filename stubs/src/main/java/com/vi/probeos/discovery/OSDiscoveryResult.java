// Stand-in for the OS probe's discovery result: whatever one OS discovery produced, identified by its instance key.
package com.vi.probeos.discovery;

import com.vi.api.application.HostDetails;
import com.vi.commons.core.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public abstract class OSDiscoveryResult {

	/** never null; empty when the host could not be identified */
	private String instanceKey = "";

	public String getInstanceKey() {
		return instanceKey;
	}

	public void setInstanceKey(String instanceKey) {
		this.instanceKey = instanceKey == null ? "" : instanceKey;
	}

	/**
	 * Makes instance keys unique before the results are published, so that two machines never
	 * become one Host (cloned machines share a machine id, unnamed ones share "localhost").
	 * <p>
	 * A host whose HostDetails uuid is its key with a ":" suffix was already renamed by the
	 * application discovery (key:mac), so it takes that uuid as its key. Of the remaining hosts
	 * sharing a key the first keeps it, and each other one gets key:address (its IP address or host
	 * name), on the result and on its HostDetails, and a warning is logged. Blank keys are left alone.
	 */
	public static void processDuplicateUUID(List<Pair<OSDiscoveryResult, HostDetails>> results, Logger logger) {
		for (Pair<OSDiscoveryResult, HostDetails> each : results) {
			String key = each.first().getInstanceKey();
			String uuid = each.second().getUuid();
			if (!key.isEmpty() && uuid != null && uuid.startsWith(key + ":")) {
				each.first().setInstanceKey(uuid);
			}
		}
		Map<String, HostDetails> owners = new HashMap<>();
		for (Pair<OSDiscoveryResult, HostDetails> each : results) {
			OSDiscoveryResult result = each.first();
			HostDetails host = each.second();
			String key = result.getInstanceKey();
			if (key.isEmpty()) {
				continue;
			}
			HostDetails owner = owners.putIfAbsent(key, host);
			if (owner != null && !owner.equals(host)) {
				String address = host.getIpAddress() != null && !host.getIpAddress().trim().isEmpty()
						? host.getIpAddress() : host.getHostname();
				String unique = key + ":" + address;
				logger.warn("OS discovery found key {} on host {} too; using {} for that host", key, address, unique);
				result.setInstanceKey(unique);
				host.setUuid(unique);
				owners.put(unique, host);
			}
		}
	}
}
