// Stand-in for the OS probe's Unix discovery: one shell run over SSH.
package com.vi.probeos.discovery;

import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;
import com.vi.api.application.agentless.utils.CredentialsUtils;
import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.commons.core.SSHClient;
import com.vi.commons.core.SSHClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Credentials as the application discovery uses them: non-blank credential-set values win over the
 * host's; port 22 unless the host or the credential set gives one. The host key is checked against
 * the one on the HostDetails and recorded there when there is none yet.
 * <p>
 * The key is the "hostname -f" output, or the machine id when that is empty: the same rule the
 * application discovery uses for its host id, so both name the same Host.
 */
class SSHOSDiscoveryTask extends OSDiscoveryTask {

	private static final String END = "END_OF_COMMAND";
	/** plain sh syntax, so any login shell runs it; one section per command */
	static final String COMMAND = "(cat /var/lib/dbus/machine-id 2>/dev/null || cat /etc/machine-id 2>/dev/null); echo " + END + ";"
			+ " hostname -f 2>/dev/null; echo " + END + ";"
			+ " uname -sr 2>/dev/null; echo " + END + ";"
			+ " (hostname -I 2>/dev/null || hostname -i 2>/dev/null); echo " + END;

	SSHOSDiscoveryTask(HostDetails host, SSHWMICredential credential) {
		super(host, credential);
	}

	@Override
	protected void collect(OSInstance os) throws Exception {
		CredentialsUtils.decryptHostPasswords(host);
		int port = host.getPort() > 0 ? host.getPort() : 22;
		String username = host.getUsername();
		String password = host.getPassword();
		String key = null;
		String passphrase = null;
		if (credential != null) {
			CredentialsUtils.decryptCredentialSets(credential);
			key = credential.getPrivateKey();
			passphrase = credential.getPassphrase();
			password = StringUtils.defaultIfBlank(credential.getPassword(), password);
			username = StringUtils.defaultIfBlank(credential.getUsername(), username);
			port = credential.getPort() > 0 ? credential.getPort() : port;
		}
		int connectTimeout = (int) TimeUnit.SECONDS.toMillis((Long) ApplicationServiceProperties.SSH_CONNECTION_TIMEOUT.getValue());
		int socketTimeout = (int) TimeUnit.SECONDS.toMillis((Long) ApplicationServiceProperties.SSH_SOCKET_TIMEOUT.getValue());

		SSHClient client;
		try {
			client = new SSHClient(target, port, username, key, password, passphrase, connectTimeout, socketTimeout,
					host.getSshhostkey());
		} catch (SSHClientException e) {
			recordHostKey(e.getHostKey());
			throw e;
		}
		recordHostKey(client.getHostKey());
		List<List<String>> sections = split(client.executeAndDisconnect(COMMAND));
		if (sections.size() < 4) {
			throw new IllegalStateException("incomplete answer from " + target + ": " + sections);
		}
		os.setMachineId(last(sections.get(0)));
		String fqdn = last(sections.get(1));
		os.setHostname(fqdn);
		if (fqdn != null && fqdn.indexOf('.') > 0) {
			os.setDomain(fqdn.substring(fqdn.indexOf('.') + 1));
		}
		os.setOsVersion(last(sections.get(2)));
		for (String line : sections.get(3)) {
			for (String ip : line.split("\\s+")) {
				addIPv4(os, ip);
			}
		}
		String instanceKey = StringUtils.defaultIfBlank(fqdn, os.getMachineId());
		if (StringUtils.isBlank(instanceKey)) {
			throw new IllegalStateException(target + " reported neither a host name nor a machine id");
		}
		os.setInstanceKey(instanceKey);
		if (StringUtils.isBlank(os.getMachineId())) {
			os.getDiscoveryError().addWarning("No machine id found on " + target);
		}
	}

	private void recordHostKey(String hostKey) {
		if (StringUtils.isBlank(host.getSshhostkey()) && StringUtils.isNotBlank(hostKey)) {
			host.setSshhostkey(hostKey);
		}
	}

	private static List<List<String>> split(String output) {
		List<List<String>> sections = new ArrayList<>();
		List<String> current = new ArrayList<>();
		for (String line : StringUtils.defaultString(output).split("\\r?\\n")) {
			if (END.equals(line.trim())) {
				sections.add(current);
				current = new ArrayList<>();
			} else if (StringUtils.isNotBlank(line)) {
				current.add(line.trim());
			}
		}
		return sections;
	}

	private static String last(List<String> section) {
		return section.isEmpty() ? null : section.get(section.size() - 1);
	}
}
