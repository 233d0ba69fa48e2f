/*
 * Opens one WMI connection to a Windows host and answers discovery questions by building WQL
 * SELECT strings in select() and running them over that connection. getHostRole depends on
 * getTargetOS and getHostComponents, both of which cache their first result in fields. Network
 * conversations come either from MSFT_NetTCPConnection or from a netstat run started through
 * Win32_Process.Create, whose output file is read over SMB. Both paths produce the same five-field
 * rows plus a set of listening sockets, and toConversations uses those sockets to orient each row.
 * The instance owns the connection and releases it in close(), so it fits try-with-resources.
 */
package com.vi.application.agentless.wmi;

import com.vi.api.application.common.discovery.CommonDiscoveryUtils;
import com.vi.api.application.common.heuristics.SSHWMIHeuristics;
import com.vi.application.agentless.utils.DiscoveryUtils;
import com.vi.application.common.discovery.config.IPConversation;
import com.vi.commons.probe.util.CollectionUtil;
import com.vi.wmi.lib.WmiConnection;
import com.vi.wmi.lib.exception.WmiException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one Windows host over WMI, with the queries and constants of WmiConstant. One connection
 * is opened by the constructor and kept until close(). The OS and the components are read once
 * and kept, since the role is derived from both.
 */
public class WmiAppDiscovery implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(WmiAppDiscovery.class);

    /**
     * The Java escape leaves one backslash, giving the WMI namespace path root\cimv2.
     */
    private static final String WMI_NAMESPACE_CIMV2 = "root\\cimv2";
    private static final String WMI_CLASS_WIN32_OPERATING_SYSTEM = "Win32_OperatingSystem";
    private static final String WMI_CLASS_WIN32_PROCESS = "Win32_Process";
    private static final String WMI_METHOD_WIN32_PROCESS_CREATE = "Create";
    private static final String WMI_PARAM_COMMAND_LINE = "CommandLine";
    private static final String WMI_PARAM_RETURN_VALUE = "ReturnValue";
    /**
     * Used only for rows from MSFT_NetTCPConnection, which holds TCP connections alone; netstat
     * rows take their protocol from their own first column instead.
     */
    private static final String TCP_PROTOCOL = "TCP";
    /** The netstat process is polled at most this many times, SMB_FILE_WAIT_TIME_MILLIS apart. */
    private static final int NETSTAT_WAIT_ATTEMPTS = 100;
    /** "Ethernet 2" is the second adapter; a name with no number, such as "Ethernet", is the first. */
    private static final Pattern ADAPTER_NUMBER = Pattern.compile("(\\d+)\\s*$");

    /**
     * Used in log lines and as the host part of the SMB path that the netstat output is read from.
     */
    private final String hostIpOrName;
    /**
     * Opened by the constructor and closed only by close(); every query, method call and file read
     * in this class goes through it.
     */
    private final WmiConnection connection;
    /**
     * Null until getTargetOS first succeeds; if a query throws, it stays null and the next call
     * queries again.
     */
    private WindowsOS targetOS;
    /**
     * Null until getHostComponents completes; an empty list also counts as cached and is never
     * refreshed.
     */
    private List<String> components;

    /**
     * The declared WmiException comes from opening the connection, so when it is thrown there is
     * no instance that would need closing.
     */
    public WmiAppDiscovery(String domain, String hostIpOrName, String username, String password) throws WmiException {
        this.hostIpOrName = hostIpOrName;
        this.connection = new WmiConnection(domain, hostIpOrName, username, password);
        log.debug("WMI connection opened to host {}", hostIpOrName);
    }

    @Override
    public void close() {
        // After this call, every method that queries the host goes through a closed connection.
        connection.close();
    }

    /**
     * True when the host answers a query with its computer system. Failures are thrown so the
     * caller can report their reason.
     */
    public boolean testConnection() throws WmiException {
        // No filter is applied; an empty result gives false, while a failed query propagates as
        // WmiException instead of being turned into false.
        return !select(WMI_NAMESPACE_CIMV2, WmiConstant.WMI_CLASS_WIN32_COMPUTER_SYSTEM, null,
                WmiConstant.WMI_FIELD_WIN32_COMPUTER_SYSTEM_DNS_HOST_NAME).isEmpty();
    }

    public WindowsOS getTargetOS() throws WmiException {
        if (targetOS == null) {
            // first() turns a missing row into an empty map, so the absent fields read as null and
            // the version parses to 0 rather than throwing.
            Map<String, Object> os = first(select(WMI_NAMESPACE_CIMV2, WMI_CLASS_WIN32_OPERATING_SYSTEM, null,
                    WmiConstant.WMI_FIELD_WIN32_OPERATING_SYSTEM_CAPTION, WmiConstant.WMI_FIELD_WIN32_OPERATING_SYSTEM_VERSION,
                    WmiConstant.WMI_FIELD_WIN32_OPERATING_SYSTEM_PRODUCT_TYPE, WmiConstant.WMI_FIELD_WIN32_OPERATING_SYSTEM_ARCHITECTURE));
            Map<String, Object> system = first(select(WMI_NAMESPACE_CIMV2, WmiConstant.WMI_CLASS_WIN32_COMPUTER_SYSTEM, null,
                    WmiConstant.WMI_FIELD_WIN32_COMPUTER_SYSTEM_DNS_HOST_NAME, WmiConstant.WMI_FIELD_WIN32_COMPUTER_SYSTEM_DOMAIN));
            // The product type counts only when WMI returns a Number; anything else, including a
            // missing field, becomes 0.
            Object productType = os.get(WmiConstant.WMI_FIELD_WIN32_OPERATING_SYSTEM_PRODUCT_TYPE);
            // WindowsOS takes its arguments in this order: caption, parsed version, product type,
            // architecture, DNS host name, domain.
            targetOS = new WindowsOS(text(os.get(WmiConstant.WMI_FIELD_WIN32_OPERATING_SYSTEM_CAPTION)),
                    parseVersion(text(os.get(WmiConstant.WMI_FIELD_WIN32_OPERATING_SYSTEM_VERSION))),
                    productType instanceof Number ? ((Number) productType).intValue() : 0,
                    text(os.get(WmiConstant.WMI_FIELD_WIN32_OPERATING_SYSTEM_ARCHITECTURE)),
                    text(system.get(WmiConstant.WMI_FIELD_WIN32_COMPUTER_SYSTEM_DNS_HOST_NAME)),
                    text(system.get(WmiConstant.WMI_FIELD_WIN32_COMPUTER_SYSTEM_DOMAIN)));
            log.debug("Host {} runs {}", hostIpOrName, targetOS);
        }
        return targetOS;
    }

    /** The IPv4 addresses of the IP-enabled adapters, without loopback and reserved addresses. */
    public Set<String> getTargetIPv4Set() throws WmiException {
        Set<String> ips = new HashSet<>();
        // The filter keeps only IP-enabled adapters; one adapter can report several addresses in
        // its IPAddress field.
        for (Map<String, Object> adapter : select(WMI_NAMESPACE_CIMV2, WmiConstant.WMI_CLASS_WIN32_NETWORK_ADAPTER_CONFIGURATION,
                WmiConstant.WMI_FIELD_FILTER_WIN32_NETWORK_ADAPTER_CONFIGURATION_IP_ENABLED,
                WmiConstant.WMI_FIELD_WIN32_NETWORK_ADAPTER_CONFIGURATION_IP_ADDRESS)) {
            // values() flattens an array-valued field into its items, wraps a single value and
            // yields nothing for null.
            for (Object ip : values(adapter.get(WmiConstant.WMI_FIELD_WIN32_NETWORK_ADAPTER_CONFIGURATION_IP_ADDRESS))) {
                ips.add(text(ip));
            }
        }
        // cleanupIps changes the set in place, since its return value is not used.
        DiscoveryUtils.cleanupIps(ips);
        return ips;
    }

    /**
     * The port WWNs of the Fibre Channel HBAs, as lower-case hex without separators like the SSH
     * discovery gives. A host without an HBA answers WBEM_E_NOT_SUPPORTED, which means none.
     */
    public Set<String> getTargetFCPortWWNSet() throws WmiException {
        Set<String> wwns = new HashSet<>();
        List<Map<String, Object>> ports;
        try {
            ports = select(WmiConstant.WMI_NAMESPACE_WMI, WmiConstant.WMI_CLASS_MSFC_FIBRE_PORT_HBA_ATTRIBUTES, null,
                    WmiConstant.WMI_FIELD_MSFC_FIBRE_PORT_HBA_ATTRIBUTES_Attributes);
        } catch (WmiException e) {
            // Only the not-supported code means the host has no HBA; every other failure reaches
            // the caller.
            if (!isNotSupported(e)) {
                throw e;
            }
            log.debug("No Fibre Channel HBA on host {}: {}", hostIpOrName, e.getMessage());
            return wwns;
        }
        for (Map<String, Object> port : ports) {
            Object attributes = port.get(WmiConstant.WMI_FIELD_MSFC_FIBRE_PORT_HBA_ATTRIBUTES_Attributes);
            // Attributes is an embedded object delivered as a map; any other shape is skipped
            // rather than failing.
            if (attributes instanceof Map) {
                StringBuilder wwn = new StringBuilder();
                for (Object b : values(((Map<?, ?>) attributes).get(WmiConstant.WMI_FIELD_MSFC_FIBRE_PORT_HBA_ATTRIBUTES_PORTWWN))) {
                    // Masking with 0xff turns a signed byte into the range 0..255, so a byte of -1
                    // prints as "ff" rather than a sign-extended value; eight bytes give sixteen
                    // hex characters.
                    wwn.append(String.format("%02x", ((Number) b).intValue() & 0xff));
                }
                // A port whose PortWWN has no bytes adds nothing, so an empty string never enters
                // the set.
                if (wwn.length() > 0) {
                    wwns.add(wwn.toString());
                }
            }
        }
        return wwns;
    }

    /**
     * Only a server that is not a domain controller gets a role, chosen like the SSH discovery
     * does from its components and from the components its process images stand for (the exe map
     * without ".exe", e.g. sqlservr.exe is MSSQL); workstations and domain controllers get none.
     */
    public String getHostRole() throws WmiException {
        // getTargetOS is cached, so repeated role checks cost no further OS query.
        if (getTargetOS().getProductType() != WmiConstant.WINDOWS_OS_TYPE_SERVER_NON_DOMAIN_CONTROLLER) {
            return null;
        }
        Set<String> candidates = new HashSet<>();
        // Each component is kept as given and, when it maps, also under its mapped name. The
        // lookup is lower-cased with ".exe" removed regardless of case, so "SQLSERVR.EXE" and
        // "sqlservr.exe" both look up "sqlservr"; a service name without ".exe" is looked up
        // lower-cased.
        for (String component : getHostComponents()) {
            candidates.add(component);
            String exe = StringUtils.removeEndIgnoreCase(component, ".exe").toLowerCase();
            if (SSHWMIHeuristics.linuxExeMap.containsKey(exe)) {
                candidates.add(SSHWMIHeuristics.linuxExeMap.get(exe));
            }
        }
        // The choice among the candidates is left entirely to CommonDiscoveryUtils.getServerRole.
        return CommonDiscoveryUtils.getServerRole(candidates);
    }

    /**
     * The running services and the images of their processes, leaving out the well-known
     * infrastructure services and images and the System process.
     */
    public List<String> getHostComponents() throws WmiException {
        if (components != null) {
            return components;
        }
        // Linked sets keep WMI's order and drop duplicates, so several services hosted in one
        // shared process add its id only once.
        Set<String> found = new LinkedHashSet<>();
        Set<String> processIds = new LinkedHashSet<>();
        for (Map<String, Object> service : select(WMI_NAMESPACE_CIMV2, WmiConstant.WMI_CLASS_WIN32_SERVICE,
                WmiConstant.WMI_FIELD_FILTER_WIN32_Service_STATE_RUNNING,
                WmiConstant.WMI_FIELD_WIN32_SERVICE_NAME, WmiConstant.WMI_FIELD_WIN32_Service_PROCESS_ID)) {
            String name = text(service.get(WmiConstant.WMI_FIELD_WIN32_SERVICE_NAME));
            // Service names are matched exactly as given. Because the check comes before the
            // process id is read, a skipped service's process is never looked up either.
            if (StringUtils.isBlank(name) || WmiConstant.WELL_KNOWN_WINDOWS_INFRASTRUCTURE_SERVICE.contains(name)) {
                continue;
            }
            found.add(name);
            String processId = text(service.get(WmiConstant.WMI_FIELD_WIN32_Service_PROCESS_ID));
            // The System process id is left out even when a running service reports it.
            if (StringUtils.isNotBlank(processId) && !WmiConstant.WINDOW_OS_SYSTEM_PID.equals(processId)) {
                processIds.add(processId);
            }
        }
        // With no ids the filter would be empty and the query would end in a bare WHERE, so the
        // process query is skipped.
        if (!processIds.isEmpty()) {
            // Each id gets the ProcessId prefix and the ids are joined by the OR separator, so ids
            // 1234 and 5678 yield one filter and one query for both.
            String filter = processIds.stream().map(id -> WmiConstant.WMI_FIELD_FILTER_PREFIX_WIN32_PROCESS_PROCESSID + id)
                    .collect(Collectors.joining(WmiConstant.WMI_FIELD_FILTER_WHERE_CONDITION_OR));
            for (Map<String, Object> process : select(WMI_NAMESPACE_CIMV2, WMI_CLASS_WIN32_PROCESS, filter,
                    WmiConstant.WMI_FIELD_WIN32_PROCESS_NAME)) {
                String image = text(process.get(WmiConstant.WMI_FIELD_WIN32_PROCESS_NAME));
                // Images are lower-cased before the lookup, so only lower-case entries in the
                // image set can match; service names above are not lower-cased.
                if (StringUtils.isNotBlank(image)
                        && !WmiConstant.WELL_KNOWN_WINDOWS_INFRASTRUCTURE_IMAGE.contains(image.toLowerCase())) {
                    found.add(image);
                }
            }
        }
        // The list is cached even when it is empty.
        components = new ArrayList<>(found);
        log.debug("Components of host {}: {}", hostIpOrName, components);
        return components;
    }

    /**
     * Established IPv4 TCP connections, each oriented from client to server: when the local port
     * is listened on, the remote end is the client. From Windows 6.2 they come from
     * MSFT_NetTCPConnection; before that, or when the host does not support it, from netstat run
     * through Win32_Process.Create into a file that is read over SMB and then deleted.
     */
    public Set<IPConversation> getIPConversations() throws WmiException {
        // parseVersion keeps only major.minor as a double, so for example 6.3 and 10.0 compare at
        // or above the threshold constant.
        if (getTargetOS().getOSVersion() >= WmiConstant.WINDOWS_SERVER_2012_VERSION_NUMBER) {
            try {
                return getConversationsFromNetTCPConnection();
            } catch (WmiException e) {
                // Only the not-supported status falls back to netstat; any other failure reaches
                // the caller.
                if (!isNotSupported(e)) {
                    throw e;
                }
                log.info("{} not supported on host {}, falling back to netstat", WmiConstant.WMI_CLASS_MSFT_NET_TCP_CONNECTION,
                        hostIpOrName);
            }
        }
        return getConversationsFromNetstat();
    }

    public String getTargetPrimaryMacAddress() throws WmiException {
        // The adapter with the smallest trailing number in its connection name wins, and a name
        // without a number counts as 1. "Ethernet" (1) beats "Ethernet 2" (2); on a tie the first
        // adapter seen is kept, because the comparison is strict.
        String macAddress = null;
        int minIndex = Integer.MAX_VALUE;
        for (Map<String, Object> adapter : select(WMI_NAMESPACE_CIMV2, WmiConstant.WMI_CLASS_WIN32_NETWORK_ADAPTER,
                WmiConstant.WMI_FIELD_WMI_CLASS_WIN32_NETWORK_ADAPTER_FILTER,
                WmiConstant.WMI_FIELD_WMI_CLASS_WIN32_NETWORK_ADAPTER_MAC_ADDRESS,
                WmiConstant.WMI_FIELD_WMI_CLASS_WIN32_NETWORK_ADAPTER_NET_CONNECTION_ID)) {
            String mac = text(adapter.get(WmiConstant.WMI_FIELD_WMI_CLASS_WIN32_NETWORK_ADAPTER_MAC_ADDRESS));
            // Adapters with no MAC address are skipped, so they cannot become primary.
            if (StringUtils.isBlank(mac)) {
                continue;
            }
            Matcher number = ADAPTER_NUMBER.matcher(StringUtils.defaultString(
                    text(adapter.get(WmiConstant.WMI_FIELD_WMI_CLASS_WIN32_NETWORK_ADAPTER_NET_CONNECTION_ID))));
            // The pattern allows trailing spaces, so "Ethernet 3 " still gives 3.
            int index = number.find() ? Integer.parseInt(number.group(1)) : 1;
            if (index < minIndex) {
                minIndex = index;
                macAddress = mac;
            }
        }
        return CollectionUtil.parseMac(macAddress);
    }

    /** Null when the host has no UUID, which Windows reports as all zeros. */
    public String getWindowsUUID() throws WmiException {
        // first() gives an empty map when there is no row, so the UUID reads as null and the
        // method returns null.
        String uuid = text(first(select(WMI_NAMESPACE_CIMV2, WmiConstant.WMI_CLASS_WIN32_COMPUTER_SYSTEM_PRODUCT, null,
                WmiConstant.WMI_FIELD_WIN32_COMPUTER_SYSTEM_PRODUCT_UUID)).get(WmiConstant.WMI_FIELD_WIN32_COMPUTER_SYSTEM_PRODUCT_UUID));
        if (StringUtils.isBlank(uuid) || WmiConstant.ZERO_WMI_FIELD_WIN32_COMPUTER_SYSTEM_PRODUCT_UUID.equals(uuid)) {
            return null;
        }
        return uuid;
    }

    /**
     * A single query returns both listening and established rows. Inside the loop, connection
     * names the row map and hides the field of the same name.
     */
    private Set<IPConversation> getConversationsFromNetTCPConnection() throws WmiException {
        Set<String> listeners = new HashSet<>();
        List<String[]> established = new ArrayList<>();
        for (Map<String, Object> connection : select(WmiConstant.WMI_NAMESPACE_STANDARDCIMV2,
                WmiConstant.WMI_CLASS_MSFT_NET_TCP_CONNECTION,
                WmiConstant.WMI_FIELD_FILTER_MSFT_NET_TCP_CONNECTION_STATE_ESTABLISHED_AND_LISTENING_IPV4,
                WmiConstant.WMI_FIELD_MSFT_NET_TCP_CONNECTION_STATE, WmiConstant.WMI_FIELD_MSFT_NET_TCP_CONNECTION_LOCAL_ADDRESS,
                WmiConstant.WMI_FIELD_MSFT_NET_TCP_CONNECTION_LOCAL_PORT, WmiConstant.WMI_FIELD_MSFT_NET_TCP_CONNECTION_REMOTE_ADDRESS,
                WmiConstant.WMI_FIELD_MSFT_NET_TCP_CONNECTION_REMOTE_PORT)) {
            String localAddress = text(connection.get(WmiConstant.WMI_FIELD_MSFT_NET_TCP_CONNECTION_LOCAL_ADDRESS));
            String localPort = text(connection.get(WmiConstant.WMI_FIELD_MSFT_NET_TCP_CONNECTION_LOCAL_PORT));
            // Every row whose state is not the listening text is treated as established; this
            // relies on the filter returning only those two states.
            if (WmiConstant.WMI_FIELD_MSFT_NET_TCP_CONNECTION_STATE_LISTENING.equals(
                    text(connection.get(WmiConstant.WMI_FIELD_MSFT_NET_TCP_CONNECTION_STATE)))) {
                listeners.add(listenerKey(localAddress, localPort));
            } else {
                // The row layout must match what toConversations reads: local address, local port,
                // remote address, remote port, protocol.
                established.add(new String[] { localAddress, localPort,
                        text(connection.get(WmiConstant.WMI_FIELD_MSFT_NET_TCP_CONNECTION_REMOTE_ADDRESS)),
                        text(connection.get(WmiConstant.WMI_FIELD_MSFT_NET_TCP_CONNECTION_REMOTE_PORT)), TCP_PROTOCOL });
            }
        }
        return toConversations(established, listeners);
    }

    private Set<IPConversation> getConversationsFromNetstat() throws WmiException {
        // The out-parameters of Win32_Process.Create carry the return code and the id of the
        // started process.
        Map<String, Object> result = createProcess(WmiConstant.WMI_METHOD_WIN32_PROCESS_CREATE_CMD);
        String returnValue = text(result.get(WMI_PARAM_RETURN_VALUE));
        // The code is compared as text, so only an exact "0" means the process started; otherwise
        // no file is read and the result is empty.
        if (!"0".equals(returnValue)) {
            log.warn("netstat could not be started on host {}, return value {}; no connections read", hostIpOrName, returnValue);
            return new HashSet<>();
        }
        // The file is read only after netstat has ended or the wait has run out; in both cases the
        // read follows.
        waitForProcess(text(result.get(WmiConstant.WMI_FIELD_WIN32_Service_PROCESS_ID)));

        String smbPath = WmiConstant.SMB_PROTOCOL_PREFIX + hostIpOrName + "/" + WmiConstant.SMB_NETSTAT_FOLDER + "/"
                + WmiConstant.TEMP_TCP_CONNECTION_FILE_NAME;
        String output;
        try {
            // The file bytes are decoded as UTF-8.
            output = new String(connection.readFile(smbPath), StandardCharsets.UTF_8);
        } finally {
            // The delete command runs whether or not the read succeeded. A failing delete is only
            // logged, so the read's result, or its exception, is what the caller sees.
            try {
                createProcess(WmiConstant.WMI_METHOD_WIN32_PROCESS_CREATE_CMD_DEL);
            } catch (WmiException e) {
                log.warn("Unable to delete {} on host {}", WmiConstant.TEMP_FILE_PATH, hostIpOrName, e);
            }
        }

        Set<String> listeners = new HashSet<>();
        List<String[]> established = new ArrayList<>();
        // Splitting on an optional CR handles both CRLF and LF line ends.
        for (String line : output.split("\\r?\\n")) {
            // TCP    10.0.0.5:1433    10.0.0.6:50000    ESTABLISHED    1234
            String[] fields = line.trim().split(WmiConstant.WINDOWS_NETSTAT_FIELD_SEPARATOR_REGEX);
            // Headers, blank lines and rows with fewer than four fields are dropped here.
            if (fields.length < 4) {
                continue;
            }
            int local = fields[1].lastIndexOf(WmiConstant.WINDOWS_NETSTAT_IP_PORT_SEPARATOR);
            int remote = fields[2].lastIndexOf(WmiConstant.WINDOWS_NETSTAT_IP_PORT_SEPARATOR);
            if (local < 0 || remote < 0) {
                log.debug("Skipping netstat row {}", line);
                continue;
            }
            String remotePort = fields[2].substring(remote + 1);
            // A remote port equal to WINDOWS_NETSTAT_LISTENING_PORT marks a listening socket,
            // which is recorded only as a listener key.
            if (WmiConstant.WINDOWS_NETSTAT_LISTENING_PORT.equals(remotePort)) {
                listeners.add(listenerKey(fields[1].substring(0, local), fields[1].substring(local + 1)));
            } else {
                // fields[0] is netstat's protocol column, such as TCP.
                established.add(new String[] { fields[1].substring(0, local), fields[1].substring(local + 1),
                        fields[2].substring(0, remote), remotePort, fields[0] });
            }
        }
        return toConversations(established, listeners);
    }

    private Map<String, Object> createProcess(String commandLine) throws WmiException {
        // The command line is the only input parameter; the returned map holds the method's
        // out-parameters.
        return connection.invokeMethod(WMI_NAMESPACE_CIMV2, WMI_CLASS_WIN32_PROCESS, WMI_METHOD_WIN32_PROCESS_CREATE,
                Collections.singletonMap(WMI_PARAM_COMMAND_LINE, commandLine));
    }

    /** Polls the process table until the started process has ended, or the wait runs out. */
    private void waitForProcess(String processId) throws WmiException {
        // Without a process id there is nothing to poll, so the file is read at once.
        if (StringUtils.isBlank(processId)) {
            return;
        }
        String filter = WmiConstant.WMI_FIELD_FILTER_PREFIX_WIN32_PROCESS_PROCESSID + processId;
        // The process table is queried before each sleep, so the loop ends as soon as the process
        // is gone. The total wait is at most NETSTAT_WAIT_ATTEMPTS sleeps plus the query time.
        for (int i = 0; i < NETSTAT_WAIT_ATTEMPTS
                && !select(WMI_NAMESPACE_CIMV2, WMI_CLASS_WIN32_PROCESS, filter, WmiConstant.WMI_FIELD_WIN32_PROCESS_NAME).isEmpty(); i++) {
            try {
                Thread.sleep(WmiConstant.SMB_FILE_WAIT_TIME_MILLIS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers can still see it, and the wait stops
                // early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Each row is local address, local port, remote address, remote port, protocol. */
    private Set<IPConversation> toConversations(List<String[]> established, Set<String> listeners) {
        Set<IPConversation> conversations = new HashSet<>();
        for (String[] row : established) {
            try {
                // A row is dropped when DiscoveryUtils.isLocalIp flags either end, or when both
                // ends have the same address.
                if (DiscoveryUtils.isLocalIp(row[0]) || DiscoveryUtils.isLocalIp(row[2]) || row[0].equals(row[2])) {
                    continue;
                }
                int localPort = Integer.parseInt(row[1]);
                int remotePort = Integer.parseInt(row[3]);
                if (listeners.contains(listenerKey(row[0], row[1]))
                        || listeners.contains(listenerKey(WmiConstant.WINDOWS_NETSTAT_LISTENING_IPV4_ADDRESS, row[1]))) {
                    conversations.add(new IPConversation(row[2], row[0], remotePort, localPort, row[4]));
                } else {
                    conversations.add(new IPConversation(row[0], row[2], localPort, remotePort, row[4]));
                }
            } catch (NumberFormatException e) {
                // Only the row with the unreadable port is dropped; the remaining rows are still
                // converted.
                log.warn("Skipping connection with an unreadable port {}", String.join(" ", row), e);
            }
        }
        log.debug("Host {} has {} IP conversations", hostIpOrName, conversations.size());
        return conversations;
    }

    /** Listening on any IPv4 or IPv6 wildcard means listening on every local address. */
    private static String listenerKey(String address, String port) {
        // Both sources' IPv6 wildcards are mapped to the IPv4 wildcard, so the single wildcard
        // lookup in toConversations covers all of them.
        if (WmiConstant.WINDOWS_MSFT_NETTCPCONNECTION_LISTENING_IPV6_ADDRESS.equals(address)
                || WmiConstant.WINDOWS_NETSTAT_LISTENING_IPV6_ADDRESS.equals(address)) {
            address = WmiConstant.WINDOWS_NETSTAT_LISTENING_IPV4_ADDRESS;
        }
        return address + WmiConstant.WINDOWS_NETSTAT_IP_PORT_SEPARATOR + port;
    }

    private static boolean isNotSupported(WmiException e) {
        try {
            // Long.decode accepts both decimal and 0x hex text. The cast to int wraps a 32-bit
            // code that was written as unsigned hex above Integer.MAX_VALUE into the same negative
            // int that a signed constant holds. A null or unparsable code counts as some other
            // error.
            return e.getStatusCode() != null && (int) Long.decode(e.getStatusCode()).longValue() == WmiConstant.WBEM_E_NOT_SUPPORTED;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private List<Map<String, Object>> select(String namespace, String className, String filter, String... fields)
            throws WmiException {
        // For example, select(ns, "Win32_Process", "ProcessId=4", "Name") gives "SELECT Name FROM
        // Win32_Process WHERE ProcessId=4"; the namespace is passed separately, and the filter is
        // inserted unescaped.
        String wql = "SELECT " + String.join(", ", fields) + " FROM " + className + (filter == null ? "" : " WHERE " + filter);
        log.trace("Host {} {}: {}", hostIpOrName, namespace, wql);
        return connection.query(namespace, wql);
    }

    private static Map<String, Object> first(List<Map<String, Object>> rows) {
        // Returning an empty map instead of throwing lets callers read fields that then come back
        // as null.
        return rows.isEmpty() ? Collections.emptyMap() : rows.get(0);
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static String text(Object value) {
        // Null is kept as null rather than becoming the text "null", so isBlank checks still see a
        // missing value.
        return value == null ? null : value.toString();
    }

    /** "6.1.7601" is 6.1 and "10.0.17763" is 10.0: the major and minor numbers only. */
    private static double parseVersion(String version) {
        // The major number and an optional ".minor" are joined and parsed as a double: "6.2.9200"
        // gives 6.2, "10" gives 10.0, and null or non-numeric text gives 0.
        Matcher m = Pattern.compile("^(\\d+)(\\.\\d+)?").matcher(StringUtils.defaultString(version));
        return m.find() ? Double.parseDouble(m.group(1) + StringUtils.defaultString(m.group(2))) : 0;
    }
}
