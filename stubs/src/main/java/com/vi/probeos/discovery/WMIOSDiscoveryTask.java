// Stand-in for the OS probe's Windows discovery: a few WMI queries.
package com.vi.probeos.discovery;

import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;
import com.vi.api.application.agentless.utils.CredentialsUtils;
import com.vi.wmi.lib.WmiConnection;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Credentials as the application discovery uses them: the host's own values first, the credential
 * set's only for blank ones.
 * <p>
 * The key is Win32_ComputerSystemProduct.UUID, the id the application discovery uses; when it is
 * blank or all zeros, the full host name.
 */
class WMIOSDiscoveryTask extends OSDiscoveryTask {

	private static final String NS = "root\\cimv2";

	WMIOSDiscoveryTask(HostDetails host, SSHWMICredential credential) {
		super(host, credential);
	}

	@Override
	protected void collect(OSInstance os) throws Exception {
		CredentialsUtils.decryptHostPasswords(host);
		String username = host.getUsername();
		String password = host.getPassword();
		String domain = host.getDomain();
		if (credential != null) {
			username = StringUtils.defaultIfBlank(username, credential.getUsername());
			domain = StringUtils.defaultIfBlank(domain, credential.getDomain());
			if (StringUtils.isBlank(password)) {
				CredentialsUtils.decryptCredentialSets(credential);
				password = credential.getPassword();
			}
		}
		try (WmiConnection wmi = new WmiConnection(domain, target, username, password)) {
			String uuid = first(wmi.query(NS, "SELECT UUID FROM Win32_ComputerSystemProduct"), "UUID");
			os.setMachineId(uuid);
			List<Map<String, Object>> system = wmi.query(NS, "SELECT DNSHostName, Domain FROM Win32_ComputerSystem");
			os.setHostname(first(system, "DNSHostName"));
			os.setDomain(first(system, "Domain"));
			os.setOsVersion(first(wmi.query(NS, "SELECT Caption FROM Win32_OperatingSystem"), "Caption"));
			for (Map<String, Object> adapter : wmi.query(NS,
					"SELECT IPAddress FROM Win32_NetworkAdapterConfiguration WHERE IPEnabled = 'True'")) {
				Object ips = adapter.get("IPAddress");
				if (ips instanceof Collection) {
					((Collection<?>) ips).forEach(ip -> addIPv4(os, String.valueOf(ip)));
				} else if (ips != null && ips.getClass().isArray()) {
					for (int i = 0; i < Array.getLength(ips); i++) {
						addIPv4(os, String.valueOf(Array.get(ips, i)));
					}
				} else if (ips != null) {
					addIPv4(os, ips.toString());
				}
			}
		}
		boolean noUuid = StringUtils.isBlank(os.getMachineId()) || os.getMachineId().replaceAll("[0-]", "").isEmpty();
		if (noUuid) {
			os.getDiscoveryError().addWarning("No machine UUID found on " + target);
		}
		String instanceKey = noUuid ? os.getDetailedHostname() : os.getMachineId();
		if (StringUtils.isBlank(instanceKey)) {
			throw new IllegalStateException(target + " reported neither a UUID nor a host name");
		}
		os.setInstanceKey(instanceKey);
	}

	private static String first(List<Map<String, Object>> rows, String property) {
		if (rows == null || rows.isEmpty() || rows.get(0).get(property) == null) {
			return null;
		}
		return StringUtils.trimToNull(rows.get(0).get(property).toString());
	}
}
