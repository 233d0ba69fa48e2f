// Stand-in for the OS probe's publisher: writes discovered OS instances into the graph as Hosts with their IP addresses.
package com.vi.probeos.discovery;

import com.vi.api.application.HostDetails;
import com.vi.api.application.builder.ApplicationModelBuilderImpl;
import com.vi.api.application.common.discovery.HostCache;
import com.vi.collector.IUpdateMetadata;
import com.vi.graph.NxNode;
import com.vi.graph.collector.upload.CollectorUploadService;
import com.vi.graph.model.common.NxIPAddress;

import java.net.Inet4Address;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.common.net.InetAddresses;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One graph update for all results. An instance with a fatal error or a blank key is not published.
 * Each Host is keyed by the instance key and matched to an existing host by name or address; it gets
 * the addresses the host reported plus the configured IP address of its HostDetails (found by
 * uuid = key), when that is a usable IPv4 address. Role and components are left to the
 * application discovery (passed as null).
 */
public class OSDiscoveryPublisher implements Runnable {

	private static final Logger logger = LogManager.getLogger(OSDiscoveryPublisher.class);
	private static final String PROBE_ID = "ProbeOS";

	private final List<OSDiscoveryResult> results;
	private final Logger auditLog;
	private final List<HostDetails> hostDetails;

	public OSDiscoveryPublisher(List<OSDiscoveryResult> results, Logger auditLog, List<HostDetails> hostDetails) {
		this.results = results;
		this.auditLog = auditLog;
		this.hostDetails = hostDetails;
	}

	@Override
	public void run() {
		try {
			ApplicationModelBuilderImpl builder = new ApplicationModelBuilderImpl(PROBE_ID, IUpdateMetadata.DiscoveryType.Partial);
			HostCache hostCache = new HostCache(builder);
			int count = 0;
			for (OSDiscoveryResult result : results) {
				OSInstance os = (OSInstance) result;
				if (os.getDiscoveryError().hasFatalError() || StringUtils.isBlank(os.getInstanceKey())) {
					auditLog.warn("OS host {} not published: {}", os.getTarget(),
							StringUtils.defaultIfBlank(os.getDiscoveryError().getDiscoveryErrorMessage(), "no key"));
					continue;
				}
				if (os.getDiscoveryError().hasWarningError()) {
					auditLog.warn("OS host {}: {}", os.getTarget(), os.getDiscoveryError().getDiscoveryErrorMessage());
				}
				Set<String> ips = new LinkedHashSet<>(os.getIpAddresses());
				String configured = configuredAddress(os.getInstanceKey());
				if (configured != null) {
					ips.add(configured);
				}
				NxNode existing = hostCache.getExistingHost(os.getHostname(), ips);
				NxNode host = builder.newHost(os.getInstanceKey(), os.getHostname(), os.getOsVersion(), null, os.getDomain(),
						null, existing);
				for (String ip : ips) {
					NxIPAddress address = builder.newIPAddress(ip, 4, ip,
							InetAddresses.coerceToInteger(InetAddresses.forString(ip)) & 0xFFFFFFFFL, os.getDetailedHostname());
					builder.addChildEntity(host, address);
				}
				logger.debug("OS host {} -> Host {} with {}", os.getTarget(), os.getInstanceKey(), ips);
				count++;
			}
			if (count == 0) {
				auditLog.info("No OS discovery results to publish");
				return;
			}
			new CollectorUploadService().publish(builder.getUpdate());
			auditLog.info("Published {} OS discovered hosts", count);
		} catch (Exception e) {
			logger.error("Unable to publish OS discovery results", e);
			auditLog.error("Failed to publish OS discovery results: {}", e.getMessage());
		}
	}

	private String configuredAddress(String key) {
		if (hostDetails == null) {
			return null;
		}
		for (HostDetails host : hostDetails) {
			String ip = StringUtils.trimToEmpty(host.getIpAddress());
			if (key.equals(host.getUuid()) && InetAddresses.isInetAddress(ip)) {
				java.net.InetAddress address = InetAddresses.forString(ip);
				if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isAnyLocalAddress()) {
					return address.getHostAddress();
				}
			}
		}
		return null;
	}
}
