/*
 * Discovers a Unix-like host over SSH. The constructor works out the credentials and opens an
 * SSHClient. discover() then runs one compound shell command whose output sections end with
 * END_OF_COMMAND marker lines, and reads those sections in a fixed order. The read helpers fill
 * instance fields: processes, conversations keyed by inode, host IPs, MAC lines, component scores
 * and WWNs. discover() then copies these into a DiscoveredHostObservation. These fields are never
 * reset, so each discover call adds to what earlier calls on the same instance gathered.
 */
package com.vi.application.agentless.discovery;

import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;
import com.vi.api.application.agentless.discovery.exception.DiscoveryException;
import com.vi.api.application.agentless.utils.CredentialsUtils;
import com.vi.api.application.common.discovery.CommonDiscoveryUtils;
import com.vi.api.application.common.heuristics.SSHWMIHeuristics;
import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.application.agentless.discovery.config.Process;
import com.vi.application.agentless.utils.DiscoveryUtils;
import com.vi.application.common.discovery.config.DiscoveredHostObservation;
import com.vi.application.common.discovery.config.IPConversation;
import com.vi.application.utils.Utils;
import com.vi.commons.core.SSHClient;
import com.vi.commons.core.SSHClientException;
import com.vi.commons.probe.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSHDiscoveryTask implements IDiscoveryTask {

	private SSHClient client;
	/**
	 * Parsed ps rows; readProcesses only ever adds to this list.
	 */
	private List<Process> processes = new ArrayList<>();
	private List<String> macAddresses = new ArrayList<>();
	private Set<String> hostIps = new HashSet<>();
	/**
	 * Keyed by the netstat inode on non-AIX hosts, or by an ip#port#ip#port string on AIX;
	 * readPortAlias looks conversations up by the same key.
	 */
	private Map<String, IPConversation> conversations = new HashMap<>();
	/**
	 * Component name to accumulated score; each heuristic hit adds 0.25, and only the keys reach
	 * the observation.
	 */
	private Map<String, Double> components = new HashMap<>();
	private Set<String> wwns = new HashSet<>();
	/**
	 * Port numbers held as strings, compared against Integer.toString of a conversation port in
	 * isReservedPort.
	 */
	private Set<String> ignoredPorts;

	enum UnixHost {
		SOLARIS, RHEL, UBUNTU, SUSE, CENTOS, ORACLE_LINUX, DEBIAN
	}

	private final static Logger logger;
	
	static {
		// Sets error handling on the SSHClient class itself before any instance exists, so every
		// client created afterwards merges error output into the returned stdout text.
		SSHClient.setErrorHandling(SSHClient.ERROR_HANDLING.MERGE_WITH_STDOUT);
		logger = LogManager.getLogger(SSHDiscoveryTask.class);
	}

	public SSHDiscoveryTask(HostDetails host) throws DiscoveryException {
		CredentialsUtils.decryptHostPasswords(host);
		
		// A non-positive host port falls back to 22; a credential set can still override it below.
		int port = host.getPort() > 0 ? host.getPort() : 22;
		String hostIp = StringUtils.defaultIfBlank(host.getIpAddress(), host.getHostname());
		// The credential set, when found, takes precedence over the host's own key, username,
		// password and port; blank credential values keep the host's values.
		SSHWMICredential credential = AgentlessDiscoveryJob.credentialSet.get(host.getCredentialId());
		String key = null;
		String password = host.getPassword();
		String username = host.getUsername();
		String passphrase = null;
		
		// The property is a comma-separated list, and whitespace around commas is dropped, so
		// "8080 , 9090" gives {"8080", "9090"}.
		ignoredPorts = new HashSet<String>(Arrays.asList(((String) ApplicationServiceProperties.IGNORE_PORTS_FOR_APP_CREATION.getValue()).split("\\s*,\\s*")));
		
		if(credential!=null) {
			CredentialsUtils.decryptCredentialSets(credential);
			key = credential.getPrivateKey();
			passphrase = credential.getPassphrase();
			password = StringUtils.defaultIfBlank(credential.getPassword(), password);
			username = StringUtils.defaultIfBlank(credential.getUsername(), username);						
			port = (credential.getPort() == 0) ? port : credential.getPort();//port == 0 will mean the default port is used so we do not need to set the port
		}

		// The property is in seconds and is converted to milliseconds, so 30 becomes 30000.
		int connectionTimeout = (int) TimeUnit.SECONDS
				.toMillis(((Long) ApplicationServiceProperties.SSH_CONNECTION_TIMEOUT.getValue()).intValue());
		int socketTimeout = (int) TimeUnit.SECONDS
				.toMillis(((Long) ApplicationServiceProperties.SSH_SOCKET_TIMEOUT.getValue()).intValue());
		
		String sshHostKey = host.getSshhostkey();
		
		try {
			this.client = new SSHClient(hostIp, port, username, key, password, passphrase, connectionTimeout, socketTimeout, sshHostKey);
			// A host key learned on the first successful connection is written back to
			// HostDetails, so later connections can pass it in.
			if(StringUtils.isBlank(sshHostKey)) {
				sshHostKey = this.client.getHostKey();
				if(StringUtils.isNotBlank(sshHostKey)) {
					logger.debug("Setting SSH hostkey of {} to {}", hostIp,sshHostKey);
					host.setSshhostkey(sshHostKey);
				}
			}

		} catch (Exception e) {
			logger.error("Exception occurred while getting a connection to the client {}", StringUtils.defaultIfBlank(host.getIpAddress(), host.getHostname()), e);
			// A failed connection may still report the server's host key; it is stored only when
			// none was known, and the failure is then rethrown as a DiscoveryException.
			if(StringUtils.isBlank(sshHostKey) && e instanceof SSHClientException) {
				SSHClientException sce =(SSHClientException) e;
				sshHostKey = sce.getHostKey();
				if(StringUtils.isNotBlank(sshHostKey)) {
					logger.debug("Setting hostkey of {} to {}", hostIp,sshHostKey);
					host.setSshhostkey(sshHostKey);
				}				
			}
			 
			throw new DiscoveryException(e);
		}
	}	

	@Override
	public DiscoveredHostObservation discover() throws DiscoveryException {
		DiscoveredHostObservation result = new DiscoveredHostObservation();
		// The command prints its sections in a fixed order, and the loops below must read them in
		// that same order. Each loop stops on a marker line, and the following i++ steps past that
		// marker.
		String command = constructDiscoveryCommand((Boolean) ApplicationServiceProperties.SKIP_ROOT_PROCESSES.getValue());
		logger.debug("Executing shell command on host {}", client.getHost());
		boolean isAIX = false;
		String output;
		try {
			// The whole discovery is one round trip, and the connection is closed afterwards.
			output = this.client.executeAndDisconnect(command);
		} catch (Exception e) {
			String errStr = String.format("Failed ssh into the host %s with exception: %s", client.getHost(), e);
			logger.error(errStr);
			throw new DiscoveryException(errStr, e);
		}
		if (StringUtils.isNotBlank(output)) {
			String[] lines = output.split("\\r?\\n");
			// the first line is the ps header, so start reading at i = 1
			int i = 1;
			/* Read processes */
			logger.debug("Discovering process details and connections on host {}", client.getHost());
			// Rows are read until the first marker; a row that fails to parse is logged and
			// skipped inside readProcesses.
			while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
				readProcesses(lines[i++]);
			}
			logger.trace("Discovered {} processes on host {}", i, client.getHost());
			/* Read Netstats */
			logger.debug("Reading netstat results for host {}", client.getHost());
			//i is at the END_OF_COMMAND, read the next line to see if this is an AIX host 
			i++;
			// uname output piped through grep -ci prints a count; if this section has several
			// lines, the last one decides isAIX.
			while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
				//Assuming there is only a single line indicating whether this is AIX or not
				isAIX = checkIfAIX(lines[i++]);
			}

			//i is at the END_OF_COMMAND, read the next line for connection details
			i++;
			// Connection rows; the isAIX flag selects the address/port delimiter and how the map
			// key is built.
			while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
				readNetstats(lines[i++], isAIX);
			}
			//i is at the END_OF_COMMAND, read the next for port aliases loop
			i++;
			// The second netstat run prints service names instead of numbers; its rows attach
			// names to the conversations stored just above, matched by inode.
			while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
				readPortAlias(lines[i++], isAIX);
			}

			//i is at the END_OF_COMMAND, read the next for OS and version
			logger.debug("Reading OS version results for host {}", client.getHost());
			i++;
			// When several lines are present, the last line read sets the value; the same applies
			// to the hostname and ID sections below.
			while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
				String osVersion = lines[i++];
				result.setOsVersion(osVersion);
			}

			// The conversation objects are taken now; later port-name updates are already applied,
			// and the removeIf at the end filters this set.
			result.setIpConversations(new HashSet<>(conversations.values()));

			logger.debug("Populate host ips and FQDN for host {}", client.getHost());

			i++;
			while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
				String hostname = lines[i++];
				result.setHostname(hostname);
			}
			i++;
			while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
				// This section is the machine-id file's content, so the host ID starts out as that
				// value.
				String fqdn = lines[i++];
				result.setHostId(fqdn);
			}
			i++;
			while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
				macAddresses.add(lines[i++]);
			}
			
			String macAddress = getPrimaryMacAddress(macAddresses);
			result.setMacAddress(macAddress);

			// The command prints these sections only when uname did not report AIX, so on AIX
			// hosts they are not read.
			if (!isAIX) {
				i++;
				while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
					String ips = lines[i++];
					hostIps.addAll(Arrays.asList(ips.split("\\s+")));
				}
				logger.debug("Reading domain for host {}", client.getHost());
				i++;

				while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
					String domain = lines[i++];
					result.setDomain(domain);
				}
				i++;
				// hostname -f output replaces both the hostname and the machine-id based host ID
				// read earlier.
				while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
					String fqdn = lines[i++];
					result.setHostname(fqdn);
					result.setHostId(fqdn);
				}
			}
			result.setIpAddresses(hostIps);
			/* finally WWNS */
			logger.debug("Reading Solaris WWN results for host {}", client.getHost());
			i++;
			while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
				// Each WWN section is read with a fixed parser type: fcinfo lines use the Solaris
				// format and fc_host lines use the Linux one.
				readWWN(lines[i++], UnixHost.SOLARIS);
			}
			logger.debug("Reading Ubuntu/RHEL WWN results for host {}", client.getHost());
			i++;
			while (i < lines.length && !"END_OF_COMMAND".equalsIgnoreCase(lines[i])) {
				readWWN(lines[i++], UnixHost.RHEL);
			}
			result.setWwns(wwns);
			result.setComponents(components.keySet());
			result.setRole(CommonDiscoveryUtils.getServerRole(result.getComponents()));

			/* IP Addresses cleanup */
			DiscoveryUtils.cleanupIps(hostIps);

			// Drops conversations that point to this host, a local address or a reserved IP, and
			// drops those where either port is below 79 or configured as ignored.
			result.getIpConversations().removeIf(
					ip -> isCurrentIp(ip.getDestinationIp()) || isReservedPort(ip.getSourcePort()) || isReservedPort(ip.getDestinationPort()));
		}

		return result;
	}

	/**
	 * The MAC of the lowest-numbered interface wins. Interfaces with no digits in their name, such
	 * as lo, are skipped. Example: "/sys/class/net/eth1/address:<mac>" splits on "/" to give
	 * fields[4]="eth1", so the index is 1, and fields[5] is "address:<mac>".
	 */
	private String getPrimaryMacAddress(List<String> list) {
		// each entry looks like /sys/class/net/<interface>/address:<mac>
		String macAddress = null;
		int minIndex = -1;
		for (String address : list) {
			if (!StringUtils.isNotBlank(address)) {
				continue;
			}
			String[] fields = address.split("/");

			// skip the letters of the interface name (e.g. eth0) and parse the
			// interface number; interfaces without a number are skipped
			int index = -1;
			try {
				int i = 0;
				// Skips the leading non-digit characters; if the name has no digits, the interface
				// is left out.
				while (i < fields[4].length() && !(Character.isDigit(fields[4].charAt(i))))
					i++;
				if (i == fields[4].length())
					continue;
				index = Integer.parseInt(fields[4].substring(i));
			} catch (NumberFormatException e) {
				logger.warn("Skip one potential MacAddress", e);
				continue;
			}

			// The first numbered interface is always accepted; after that, only a strictly lower
			// index replaces it.
			if (minIndex == -1 || (index >= 0 && index < minIndex)) {
				minIndex = index;
				// Cuts at the first colon only, so the colons inside the MAC stay intact.
				macAddress = fields[5].substring(fields[5].indexOf(":") + 1);
			}
			
			// interface number 0 is the lowest possible, no need to search further
			if (index == 0) {
				break;
			}
		}
		return CollectionUtil.parseMac(macAddress);
	}

	private void readProcesses(String statRow) {
		try {
			// ps -eo pid,comm,ruser,args full command line may have
			// white spaces, so limit the split to 4 fields
			String[] splits = statRow.trim().split("\\s+", 4);
			// Fields are pid, comm, ruser and the rest of the line; a non-numeric pid, such as in
			// a stray header row, throws and the row is skipped.
			Long pid = Long.valueOf(splits[0].trim());
			Process process = new Process(pid, splits[splits.length - 1].trim(), splits[1].trim(), splits[2].trim(),
					splits[3].trim());
			processes.add(process);
			if (splits.length > 4) {
				StringBuilder cmdLine = new StringBuilder();
				for (int i = 3; i < splits.length - 2; i++) {
					cmdLine.append(splits[i]);
				}
				process.setCmdLine(cmdLine.toString());
			}
			// Scores the process by its exe name, or by its command line if the exe name has no
			// entry.
			buildComponentScorePS(process.getExe(), process.getCmdLine());
		} catch (Exception e) {
			logger.error("Unable to read the process information from row {}, skipping", statRow, e);
		}
	}

	private boolean checkIfAIX(String statRow) {
		try {
			// grep -ci prints a match count; any count above zero means AIX, and a value that is
			// not a number counts as not AIX.
			if (statRow == null || Integer.parseInt(statRow) <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Unable to read the kernel version from row {}, skipping", statRow, e);
		}
		return false;
	}

	private void readNetstats(String statRow, boolean isAIX) {
		try {
			String[] split = statRow.split("\\s+");
			// AIX separates the port from the address with a dot
			String portDelimiter = !isAIX ? ":" : ".";
			int hostPortIndex = split[1].lastIndexOf(portDelimiter) + 1;
			int destPortIndex = split[2].lastIndexOf(portDelimiter) + 1;
			String hostIp = split[1].substring(0, hostPortIndex-1);
			String hostPort = split[1].substring(hostPortIndex);
			String destIp = split[2].substring(0, destPortIndex-1);
			String destPort = split[2].substring(destPortIndex);
			String inode = !isAIX ? split[split.length - 1] : hostIp + "#" + hostPort + "#" + destIp + "#" + destPort;
			String status = !isAIX ? split[split.length - 2] : split[split.length - 1];
			IPConversation conversation = null;
			// A listening socket has no real peer port, so its destination port is stored as -1.
			if ("LISTEN".equalsIgnoreCase(status) || "LISTENING".equalsIgnoreCase(status)) {
				conversation = new IPConversation(hostIp, destIp, Integer.parseInt(hostPort), -1, split[0]);
			} else {
				conversation = new IPConversation(hostIp, destIp, Integer.parseInt(hostPort),
						Integer.parseInt(destPort), split[0]);
			}
			// A later row with the same key replaces the earlier conversation.
			conversations.put(inode, conversation);
			hostIps.add(conversation.getSourceIp());
			buildComponentScoreNS(conversation.getSourcePortName(), hostPort);

		} catch (Exception e) {
			logger.error("Unable to read the netstat information from row {}, skipping", statRow, e);
		}
	}

	private void readPortAlias(String statRow, boolean isAIX) {
		try {
			if (isAIX) {
				// skip the port alias parsing as AIX does not have any
				return;
			}
			String[] split = statRow.split("\\s+");
			// The first column is the local address printed with a service name, so the text after
			// its last colon is taken as the port alias.
			String[] hostPortSplit = split[0].split(":");

			String inode = split[split.length - 1];
			String alias = hostPortSplit[hostPortSplit.length - 1];
			IPConversation conversation = conversations.get(inode);
			if (conversation != null) {
				conversation.setSourcePortName(alias);
			}
			
		} catch (Exception e) {
			logger.error("Unable to read the netstat information from row {}, skipping", statRow, e);
		}
	}

	private void readWWN(String statRow, UnixHost type) {
		try {
			switch (type) {
			case SOLARIS:
				// fcinfo hba-port output line: HBA Port WWN: <wwn>
				if (statRow.contains("HBA Port WWN:")) {
					// For "HBA Port WWN: <wwn>", splitting on whitespace puts the WWN at index 3.
					wwns.add(statRow.split("\\s+")[3]);
				}
				break;
			case RHEL:
			case UBUNTU:
			case SUSE:
			case CENTOS:
			case ORACLE_LINUX:
			case DEBIAN:
				// 0x5006016141e038bc
				// 0x5006016941e038bc
				if (statRow.indexOf("0x") == 0) {
					wwns.add(statRow.substring(2));
				}
				break;
			default:
				// Not supported
			}
		} catch (Exception e) {
			logger.warn("Unable to read the wwn information from row {}, skipping", statRow, e);
		}
	}

	private String constructDiscoveryCommand(boolean skipRootProcesses) {

		StringBuilder sb = new StringBuilder("ps -eo pid,comm,ruser,args ");
		if (skipRootProcesses) {
			// Rows whose third column (ruser) is root never reach readProcesses.
			sb.append("| awk '$3 != \"root\"' ; printf \"END_OF_COMMAND\\n\";");
		} else {
			sb.append("; printf \"END_OF_COMMAND\\n\";");
		}
		// $aix holds the count from grep -ci, and the later if [ $aix == 0 ] blocks branch on it.
		sb.append(" aix=$(uname -a | grep -ci AIX);");
		sb.append(" echo $aix; printf \"END_OF_COMMAND\\n\";");

		// The non-AIX branch prints two sections: numeric rows with the inode, then rows with
		// service names and the inode, which readPortAlias reads. The AIX branch also prints two
		// sections with four columns each.
		sb.append(
				" if [ $aix == 0 ]; then netstat -tauen | grep -e ESTABLISHED -e LISTEN -e TIME_WAIT | awk '{print $1,$4,$5,$6,$8}'; printf \"END_OF_COMMAND\\n\";");
		sb.append(
				" netstat -taue  | grep -e ESTABLISHED -e LISTEN -e TIME_WAIT|  awk '{print $4,$5,$8}'; printf \"END_OF_COMMAND\\n\";");
		sb.append(
				" else  netstat -an | grep -e tcp -e udp | grep -e ESTABLISHED -e LISTEN -e TIME_WAIT| awk '{print $1,$4,$5,$6}'; printf \"END_OF_COMMAND\\n\"; ");
		sb.append(
				" netstat -a | grep -e tcp -e udp | grep -e ESTABLISHED -e LISTEN -e TIME_WAIT| awk '{print $1,$4,$5,$6}'; printf \"END_OF_COMMAND\\n\"; fi;");
		/* get OS and Version */
		sb.append(" uname -sr; printf \"END_OF_COMMAND\\n\";");
		/* get hostname, machine id and MAC addresses */
		sb.append(" hostname ; printf \"END_OF_COMMAND\\n\"; ");
		// Tries the dbus machine-id first, then /etc/machine-id; errors are discarded so the
		// section may be empty.
		sb.append(" (cat /var/lib/dbus/machine-id 2>/dev/null || cat /etc/machine-id 2>/dev/null) ; printf \"END_OF_COMMAND\\n\"; ");
		sb.append(" grep '' /sys/class/net/*/address ; printf \"END_OF_COMMAND\\n\"; ");
		
		// non-AIX hosts only: host IPs, domain, FQDN and WWNs
		sb.append(
				" if [ $aix == 0 ]; then hostname -i 2>/dev/null; printf \"END_OF_COMMAND\\n\"; hostname -d 2>/dev/null; printf \"END_OF_COMMAND\\n\"; hostname -f 2>/dev/null; printf \"END_OF_COMMAND\\n\"; ");

		sb.append(" fcinfo hba-port 2>/dev/null | grep 'HBA Port WWN'; printf \"END_OF_COMMAND\\n\";");
		// This fi closes the non-AIX block opened above, so the IP, domain, FQDN and both WWN
		// sections are printed only on non-AIX hosts.
		sb.append(" cat /sys/class/fc_host/host?/port_name 2>/dev/null; printf \"END_OF_COMMAND\\n\"; fi;");
		
		return sb.toString();
	}

	private void buildComponentScorePS(String exe, String cmd) {
		// Key is a Component and value is a score
		String service;
		// An exe match adds 0.25 to one service. Otherwise, each command-map key found in the
		// command line adds 0.25, so one process can score several services.
		if (SSHWMIHeuristics.linuxExeMap.keySet().contains(exe)) {
			service = SSHWMIHeuristics.linuxExeMap.get(exe);
			components.put(service, components.getOrDefault(service, 0.0) + 0.25);
		} else {
			for (String curr : SSHWMIHeuristics.linuxCommandMap.keySet()) {
				if (cmd.contains(curr)) {
					service = SSHWMIHeuristics.linuxCommandMap.get(curr);
					components.put(service, components.getOrDefault(service, 0.0) + 0.25);
				}
			}
		}
	}

	/*
	 * The port argument is looked up first, the portName argument is considered
	 * next if nothing is found
	 */
	private void buildComponentScoreNS(String portName, String port) {
		// Key is a Component and value is a score
		String service;
		// Ports are looked up as strings; the port name is tried only when the number has no
		// entry, so a row adds at most 0.25.
		service = SSHWMIHeuristics.portMap.get(port);
		if (service != null) {
			components.put(service, components.getOrDefault(service, 0.0) + 0.25);
		} else {
			service = SSHWMIHeuristics.portMap.get(portName);
			if (service != null) {
				components.put(service, components.getOrDefault(service, 0.0) + 0.25);
			}
		}
	}
	
	private boolean isCurrentIp(String ip) {
		// True for local addresses, any address this host reported, and reserved addresses.
		if(DiscoveryUtils.isLocalIp(ip) || hostIps.contains(ip) || Utils.isReservedIp(ip))
			return true;
		else
			return false;
	}
	
	private boolean isReservedPort(Integer port) {
		// A null port is never reserved. Ports 0 to 78 and any port in ignoredPorts are reserved,
		// so for example 22 is, and 8080 is only if it is configured.
		if((port!=null) && ((port < 79 || ignoredPorts.contains(port.toString()))))
			return true;
		else
			return false;
	}
}
