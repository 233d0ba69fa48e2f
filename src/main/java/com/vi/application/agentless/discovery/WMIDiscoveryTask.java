/*
 * Discovers a Windows host over WMI. It takes each of username, password and domain from the host
 * first and falls back to the credential set when that value is blank. All four connection values
 * must be present. A WmiAppDiscovery session then supplies the OS, IPv4 addresses, WWNs, role,
 * components, conversations, MAC and UUID, and these are put into one DiscoveredHostObservation.
 */
package com.vi.application.agentless.discovery;

import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;
import com.vi.api.application.agentless.discovery.exception.DiscoveryException;
import com.vi.api.application.agentless.utils.CredentialsUtils;
import com.vi.application.agentless.wmi.WindowsOS;
import com.vi.application.agentless.wmi.WmiAppDiscovery;
import com.vi.application.common.discovery.config.DiscoveredHostObservation;
import com.vi.application.common.discovery.config.IPConversation;
import com.vi.messages.VIExceptionUtils;
import com.vi.wmi.lib.exception.WmiException;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMIDiscoveryTask implements IDiscoveryTask {
	/**
	 * The HostDetails given to the constructor; discover decrypts its passwords in place.
	 */
	private HostDetails host;

	private static final Logger log = LoggerFactory.getLogger(WMIDiscoveryTask.class);

	public WMIDiscoveryTask(HostDetails host) {
		this.host = host;
	}

	@Override
	public DiscoveredHostObservation discover() throws DiscoveryException {
		String hostIPOrName = host.getIpAddress();
		if (StringUtils.isBlank(hostIPOrName)) {
			hostIPOrName = host.getHostname();
		}
		SSHWMICredential credentialSetItem = AgentlessDiscoveryJob.credentialSet.get(host.getCredentialId());
		String userName = host.getUsername();
		// The credential set is only a fallback, so a non-blank value on the host always wins.
		if (StringUtils.isBlank(userName) && credentialSetItem != null) {
			userName = credentialSetItem.getUsername();
		}
		CredentialsUtils.decryptHostPasswords(host);
		String password = host.getPassword();
		if (StringUtils.isBlank(password) && credentialSetItem != null) {
			// The credential set is decrypted only when the host has no password of its own.
			CredentialsUtils.decryptCredentialSets(credentialSetItem);
			password = credentialSetItem.getPassword();
		}
		String domain = host.getDomain();
		if (StringUtils.isBlank(domain) && credentialSetItem != null) {
			domain = credentialSetItem.getDomain();
		}

		// If any value is blank, the error names all four fields rather than only the blank ones.
		if (StringUtils.isBlank(domain) || StringUtils.isBlank(hostIPOrName) || StringUtils.isBlank(userName)
				|| StringUtils.isBlank(password)) {
			List<String> blankFields = new LinkedList<>();
			blankFields.add("domain");
			blankFields.add("hostIPOrName");
			blankFields.add("userName");
			blankFields.add("password");
			log.error("WMI discovery: one of item from {} is empty", blankFields);
			throw new DiscoveryException(VIExceptionUtils.createVIException("PRcore.5090",
					blankFields.toString()));
		}
		// Try-with-resources closes the WMI session on both return and exception. Only
		// WmiException is wrapped in a DiscoveryException; other exceptions pass through
		// unchanged.
		try (WmiAppDiscovery wmiObj = new WmiAppDiscovery(domain, hostIPOrName, userName, password)) {
			WindowsOS osInstance = wmiObj.getTargetOS();

			Set<String> ipv4Addresses = wmiObj.getTargetIPv4Set();

			// get wwns
			Set<String> wwns = wmiObj.getTargetFCPortWWNSet();

			// Strings representing return of wmiObj
			String hostRole = wmiObj.getHostRole();
			List<String> appComponents = wmiObj.getHostComponents();
			Set<IPConversation> ipConversations = wmiObj.getIPConversations();

			String macAddress = wmiObj.getTargetPrimaryMacAddress();
			String uuid = wmiObj.getWindowsUUID();

			// The UUID is passed in the observation's first argument position; the component list
			// is copied into a HashSet.
			DiscoveredHostObservation observation = new DiscoveredHostObservation(uuid, osInstance.getMachineName(),
					osInstance.getOSName(), hostRole, osInstance.getDomainName(), new HashSet<String>(appComponents),
					ipv4Addresses, ipConversations, wwns);
			observation.setMacAddress(macAddress);

			return observation;
		} catch (WmiException ex) {
			log.error("WMI discovery failed for host {}", hostIPOrName, ex);
			throw new DiscoveryException(ex);
		}

	}

}
