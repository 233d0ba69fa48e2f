/*
 * Names the WMI namespaces, class and property names, WQL filter fragments and cmd.exe command
 * lines used to probe a Windows host remotely. It also holds the temporary file names for results
 * fetched over SMB, the separators for parsing netstat output, reference OS version and product
 * values, and sets of infrastructure process images and service names. Filter fragments are plain
 * WQL text without the WHERE keyword.
 */
package com.vi.application.agentless.wmi;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class WmiConstant {

    // namespace
    public static final String WMI_NAMESPACE_WMI = "root\\wmi";
    public static final String WMI_NAMESPACE_STANDARDCIMV2 = "root\\standardcimv2";


    // WMI class name
    public static final String WMI_CLASS_MSFT_NET_TCP_CONNECTION = "MSFT_NetTCPConnection";
    // WMI class fields
    public static final String WMI_FIELD_MSFT_NET_TCP_CONNECTION_STATE = "State";
    public static final String WMI_FIELD_MSFT_NET_TCP_CONNECTION_OWNING_PROCESS = "OwningProcess";
    public static final String WMI_FIELD_MSFT_NET_TCP_CONNECTION_LOCAL_ADDRESS = "LocalAddress";
    public static final String WMI_FIELD_MSFT_NET_TCP_CONNECTION_LOCAL_PORT = "LocalPort";
    public static final String WMI_FIELD_MSFT_NET_TCP_CONNECTION_REMOTE_ADDRESS = "RemoteAddress";
    public static final String WMI_FIELD_MSFT_NET_TCP_CONNECTION_REMOTE_PORT = "RemotePort";
    /**
     * Keeps Established rows (State 5) whose local address matches the dotted '%.%.%.%' pattern,
     * which drops IPv6 established rows. It also keeps Listen rows (State 2) with RemotePort 0,
     * whatever their address family.
     */
    public static final String WMI_FIELD_FILTER_MSFT_NET_TCP_CONNECTION_STATE_ESTABLISHED_AND_LISTENING_IPV4 = "(State=5 and LocalAddress like '%.%.%.%') or (State=2 and RemotePort=0)";
    /**
     * Text form of the Listen state value 2 used in the filter above.
     */
    public static final String WMI_FIELD_MSFT_NET_TCP_CONNECTION_STATE_LISTENING = "2";


    // WMI class name
    public static final String WMI_CLASS_WIN32_COMPUTER_SYSTEM = "Win32_ComputerSystem";
    // WMI class fields
    public static final String WMI_FIELD_WIN32_COMPUTER_SYSTEM_DNS_HOST_NAME = "DNSHostName";
    public static final String WMI_FIELD_WIN32_COMPUTER_SYSTEM_DOMAIN = "Domain";

    // WMI class fields
    public static final String WMI_FIELD_WIN32_OPERATING_SYSTEM_CAPTION = "Caption";
    public static final String WMI_FIELD_WIN32_OPERATING_SYSTEM_VERSION = "Version";
    public static final String WMI_FIELD_WIN32_OPERATING_SYSTEM_PRODUCT_TYPE = "ProductType";
    public static final String WMI_FIELD_WIN32_OPERATING_SYSTEM_ARCHITECTURE = "OSArchitecture";

    // WMI class name
    public static final String WMI_CLASS_WIN32_SERVICE = "Win32_Service";
    // WMI class fields
    public static final String WMI_FIELD_WIN32_SERVICE_NAME = "Name";
    public static final String WMI_FIELD_WIN32_Service_PROCESS_ID = "ProcessId";
    public static final String WMI_FIELD_FILTER_WIN32_Service_STATE_RUNNING = "State='Running'";

    // WMI class fields
    public static final String WMI_FIELD_WIN32_PROCESS_NAME = "Name";
    /**
     * Joined with the " or " separator below, these give a filter such as "ProcessId=4 or
     * ProcessId=812".
     */
    public static final String WMI_FIELD_FILTER_PREFIX_WIN32_PROCESS_PROCESSID = "ProcessId=";
    public static final String WMI_FIELD_FILTER_WHERE_CONDITION_OR = " or ";

    // WMI class name
    public static final String WMI_CLASS_WIN32_NETWORK_ADAPTER_CONFIGURATION = "Win32_NetworkAdapterConfiguration";
    //WMI class fields
    public static final String WMI_FIELD_WIN32_NETWORK_ADAPTER_CONFIGURATION_IP_ADDRESS = "IPAddress";
    /**
     * Limits the query to adapters that have IP enabled.
     */
    public static final String WMI_FIELD_FILTER_WIN32_NETWORK_ADAPTER_CONFIGURATION_IP_ENABLED = "IPEnabled='True'";

    // WMI class name
    public static final String WMI_CLASS_MSFC_FIBRE_PORT_HBA_ATTRIBUTES ="MSFC_FibrePortHBAAttributes";
    // WMI class fields
    public static final String WMI_FIELD_MSFC_FIBRE_PORT_HBA_ATTRIBUTES_Attributes = "Attributes";
    public static final String WMI_FIELD_MSFC_FIBRE_PORT_HBA_ATTRIBUTES_PORTWWN = "PortWWN";

    public static final String WMI_CLASS_WIN32_COMPUTER_SYSTEM_PRODUCT = "Win32_ComputerSystemProduct";
    public static final String WMI_FIELD_WIN32_COMPUTER_SYSTEM_PRODUCT_UUID = "UUID";
    public static final String ZERO_WMI_FIELD_WIN32_COMPUTER_SYSTEM_PRODUCT_UUID = "00000000-0000-0000-0000-000000000000";

    public static final String WMI_CLASS_WIN32_NETWORK_ADAPTER = "Win32_NetworkAdapter";
    public static final String WMI_FIELD_WMI_CLASS_WIN32_NETWORK_ADAPTER_MAC_ADDRESS = "MACAddress";
    public static final String WMI_FIELD_WMI_CLASS_WIN32_NETWORK_ADAPTER_NET_CONNECTION_ID = "NetConnectionID";
    /**
     * Limits Win32_NetworkAdapter rows to enabled adapters.
     */
    public static final String WMI_FIELD_WMI_CLASS_WIN32_NETWORK_ADAPTER_FILTER = "NetEnabled = true";

    /**
     * The hex literal is beyond Integer.MAX_VALUE, so as a Java int it holds -2147217396, the
     * signed form of the WMI not-supported code.
     */
    public static final int WBEM_E_NOT_SUPPORTED = 0x8004100C;

    public static final String TEMP_TCP_CONNECTION_FILE_NAME = "WmiProbeConResult.txt";

    public static final String SMB_NETSTAT_FOLDER = "VW";
    /**
     * Spells out the SMB_NETSTAT_FOLDER and TEMP_TCP_CONNECTION_FILE_NAME values literally instead
     * of building from them, so all three must be changed together.
     */
    public static final String TEMP_FILE_PATH = "C:\\VW\\WmiProbeConResult.txt";

    /**
     * Expands to Cmd.exe /c "del /F /Q C:\VW\WmiProbeConResult.txt". /F also removes a read-only
     * file and /Q suppresses the prompt.
     */
    public static final String WMI_METHOD_WIN32_PROCESS_CREATE_CMD_DEL = "Cmd.exe " + "/c \"" + "del /F /Q " + TEMP_FILE_PATH + "\"";
    /**
     * The first netstat pass overwrites the file with ESTAB lines and the second appends LISTEN
     * lines. Because of &&, the second pass runs only if the first pipeline, whose exit status is
     * findstr's, succeeds.
     */
    public static final String WMI_METHOD_WIN32_PROCESS_CREATE_CMD = "Cmd.exe " + "/c \"" +
            "netstat -ano -p TCP | findstr ESTAB > " + TEMP_FILE_PATH + "&& " +
            "netstat -ano -p TCP | findstr LISTEN >> " + TEMP_FILE_PATH + "\"";

    public static final String SMB_PROTOCOL_PREFIX = "smb://";

    /**
     * Compared against WindowsOS.getOSVersion, which is also a double.
     */
    public static final double WINDOWS_SERVER_2008_VERSION_NUMBER = 6.0;
    public static final double WINDOWS_SERVER_2012_VERSION_NUMBER = 6.2;
    /**
     * Matched against WindowsOS.getProductType.
     */
    public static final int WINDOWS_OS_TYPE_SERVER_NON_DOMAIN_CONTROLLER = 3;
    /**
     * A string, to match PID text taken from WMI or netstat rather than an int.
     */
    public static final String WINDOW_OS_SYSTEM_PID = "4";
    public static final int SMB_FILE_WAIT_TIME_MILLIS = 100;

    public static final String WINDOWS_NETSTAT_FIELD_SEPARATOR_REGEX = "\\s+";
    /**
     * IPv6 endpoints such as [::]:135 also contain colons, so only the last colon separates the
     * port.
     */
    public static final String WINDOWS_NETSTAT_IP_PORT_SEPARATOR = ":";
    public static final String WINDOWS_NETSTAT_LISTENING_IPV4_ADDRESS = "0.0.0.0";
    /**
     * MSFT_NetTCPConnection reports the IPv6 any-address without brackets, while netstat prints it
     * as [::] (next constant).
     */
    public static final String WINDOWS_MSFT_NETTCPCONNECTION_LISTENING_IPV6_ADDRESS = "::";
    public static final String WINDOWS_NETSTAT_LISTENING_IPV6_ADDRESS = "[::]";
    public static final String WINDOWS_NETSTAT_LISTENING_PORT = "0";

    /**
     * All entries are lower case and Set lookups are case-sensitive, so image names must be
     * lower-cased before checking.
     */
    public static final Set<String> WELL_KNOWN_WINDOWS_INFRASTRUCTURE_IMAGE = ImmutableSet.<String>builder().add(
            "dllhost.exe",
            "lsass.exe",
            "system",
            "svchost.exe",
            "spoolsv.exe",
            "services.exe",
            "wininit.exe"
    ).build();

    /**
     * Entries are mixed case and matched exactly as written. The builder collapses the repeated
     * "Wcmsvc" into one entry.
     */
    public static final Set<String> WELL_KNOWN_WINDOWS_INFRASTRUCTURE_SERVICE = ImmutableSet.<String>builder().add(
        "RpcEptMapper",
        "RpcSs",
        "Winmgmt",
        "DcomLaunch",
        "WinRM",
        "wmiApSrv",
        "SamSs",
        "EFS",
        "Netlogon",
        "KeyIso",
        "VaultSvc",
        "WinDefend",
        "Schedule",
        "BITS",
        "CertPropSvc",
        "gpsvc",
        "Spooler",
        "iphlpsvc",
        "LanmanServer",
        "LanmanWorkstation",
        "RemoteRegistry",
        "ProfSvc",
        "CryptSvc",
        "CertSvc",
        "EventLog",
        "EventSystem",
        "lmhosts",
        "Wcmsvc",
        "BFE",
        "BrokerInfrastructure",
        "LSM",
        "TrkSrv",
        "TrkWks",
        "MSDTC",
        "KtmRm",
        "PolicyAgent",
        "UmRdpService",
        "W32Time",
        "Wcmsvc",
        "Netman",
        "WinHttpAutoProxySvc",
        "Appinfo",
        "DiagTrack",
        "DPS",
        "SENS",
        "wins",
        "kdc",
        "msmq",
        "wuauserv",
        "WERSvc",
        "Browser",
        "vmms",
        "docker",
        "ClusSvc",
        "TermService",
        "NameTermServLicensing",
        "Tssdis",
        "SCVMMAgent",
        "MpsSvc",
        "SystemEventsBroker",
        "netprofm",
        "NlaSvc",
        "nsi",
        "IKEEXT",
        "SessionEnv",
        "Dhcp",
        "Dnscache",
        "PlugPlay",
        "Power",
        "AeLookupSvc",
        "ShellHWDetection",
        "Themes",
        "ScDeviceEnum",
        "COMSysApp"
    ).build();

}
