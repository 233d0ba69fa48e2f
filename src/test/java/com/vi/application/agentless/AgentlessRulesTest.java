/*
 * Checks the rules behind agentless discovery, using fake hosts and canned command output from the
 * static helpers of AgentlessDiscoveryTest. It covers how SSH output is parsed for Linux and AIX,
 * how DiscoveryUtils.cleanupIps filters addresses, how a host id reported by two hosts is kept
 * apart, and how conversations on pre-2012 Windows come from netstat over WMI. Tests that set a
 * system property clear it in a finally block, because discovery reads it while it runs and later
 * tests expect the default.
 */
package com.vi.application.agentless;

import static com.vi.application.agentless.AgentlessDiscoveryTest.host;
import static com.vi.application.agentless.AgentlessDiscoveryTest.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vi.api.application.HostDetails;
import com.vi.application.TestPlatform;
import com.vi.application.agentless.discovery.SSHDiscoveryTask;
import com.vi.application.agentless.utils.DiscoveryUtils;
import com.vi.application.agentless.wmi.WmiAppDiscovery;
import com.vi.application.agentless.wmi.WmiConstant;
import com.vi.application.common.discovery.config.DiscoveredHostObservation;
import com.vi.application.common.discovery.config.IPConversation;
import com.vi.wmi.lib.WmiConnection;
import com.vi.wmi.lib.exception.WmiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules the agentless jobs rest on: the SSH output sections, netstat on old Windows, dropped addresses, duplicate host ids,
 *  the counter. */
class AgentlessRulesTest {

    @Test
    void eachSectionOfALinuxHostsOutputIsRead() throws Exception {
        // Sets up the fake SSH host that each SSHDiscoveryTask in this test connects to at
        // 127.0.0.1.
        AgentlessDiscoveryTest.sshHost();
        // Discovery reads this property during discover(), so it is set just before the call and
        // cleared in the finally block; the list has a space after the comma and still names both
        // ports.
        System.setProperty("IGNORE_PORTS_FOR_APP_CREATION", "8443, 9999");
        DiscoveredHostObservation o;
        try {
            // The fourth argument of host() picks the canned file set, here "app"; the files()
            // calls below register sets under the names "rootps" and "aix" in the same way.
            o = new SSHDiscoveryTask(host("p", "SSH", "127.0.0.1", "app", "pw")).discover();
        } finally {
            System.clearProperty("IGNORE_PORTS_FOR_APP_CREATION");
        }
        assertEquals("Linux 5.15.0-fake", o.getOsVersion());
        // hostname -f replaces the hostname and the machine id
        assertEquals(List.of("app01.test.local", "app01.test.local", "test.local"), List.of(o.getHostname(), o.getHostId(), o.getDomain()));
        assertEquals("AA:BB:CC:DD:EE:01", o.getMacAddress());
        assertEquals(Set.of("10.20.0.5"), o.getIpAddresses());
        // postgres by name, Tomcat by command line, MySQL by listening port; MySQL comes first in the role order
        assertEquals(Set.of("PostgreSQL", "Tomcat", "MySQL"), o.getComponents());
        // The role is the first found component in the role order, not the first one detected.
        assertEquals("MySQL", o.getRole());
        assertEquals(Set.of("10000000c9abcdef", "5006016141e038bc"), o.getWwns());
        // dropped: listening, port 22, to itself, to a reserved address, to an ignored port; a bad row is skipped
        assertEquals("[tcp 10.20.0.5:43512->10.20.0.6:5432]", o.getIpConversations().toString());

        // skipping root processes drops the rows whose ruser is root
        AgentlessDiscoveryTest.files("rootps", "ps", "PID COMMAND RUSER COMMAND\n 201 mysqld root /usr/sbin/mysqld\n 202 postgres postgres postgres -D /data");
        System.setProperty("SKIP_ROOT_PROCESSES", "true");
        try {
            // With the property set, the mysqld row (ruser root) is dropped, so only PostgreSQL is
            // detected; without it, MySQL would also appear.
            assertEquals(Set.of("PostgreSQL"), new SSHDiscoveryTask(host("r", "SSH", "127.0.0.1", "rootps", "pw")).discover().getComponents());
        } finally {
            System.clearProperty("SKIP_ROOT_PROCESSES");
        }
    }

    @Test
    void anAixHostIsReadWithDottedPortsAndItsMachineId() throws Exception {
        AgentlessDiscoveryTest.sshHost();
        AgentlessDiscoveryTest.files("aix", "ps", "PID COMMAND RUSER COMMAND", "uname", "AIX 7.2",
            "netstat-an", "tcp4 0 0 10.20.0.8.43512 10.20.0.6.5432 ESTABLISHED", "netstat-a", "tcp4 0 0 aix01.43512 db01.5432 ESTABLISHED",
            "hostname", "aix01", "machine-id", "aixid", "mac", "/sys/class/net/en0/address:aa:bb:cc:00:00:01");
        DiscoveredHostObservation o = new SSHDiscoveryTask(host("x", "SSH", "127.0.0.1", "aix", "pw")).discover();
        assertEquals(List.of("AIX 7.2", "aix01", "aixid", "AA:BB:CC:00:00:01"),
            List.of(o.getOsVersion(), o.getHostname(), o.getHostId(), o.getMacAddress()));
        // The hostname aix01 has no dot, so no domain is derived, unlike app01.test.local, which
        // gives test.local.
        assertNull(o.getDomain());
        assertEquals(Set.of("10.20.0.8"), o.getIpAddresses());
        // Only the numeric netstat-an row becomes a conversation; the netstat-a row with host
        // names adds none.
        assertEquals("[tcp4 10.20.0.8:43512->10.20.0.6:5432]", o.getIpConversations().toString());
    }

    @Test
    void loopbackWildcardNonIpv4AndReservedAddressesAreDropped() {
        List<String> ips = new ArrayList<>(Arrays.asList("10.1.2.3", "127.0.0.1", "127.0.1.1", "0.0.0.0", "*", "", null, "::1", "db01",
            "169.254.1.1", "224.0.0.5", "240.1.1.1", "0.1.2.3", "192.168.1.1"));
        DiscoveryUtils.cleanupIps(ips);
        assertEquals(List.of("10.1.2.3", "192.168.1.1"), ips);
        System.setProperty("IGNORED_RESERVED_IP_CIDR", "10.1.0.0/16, bad");
        try {
            ips = new ArrayList<>(List.of("10.1.2.3", "10.2.0.1", "169.254.1.1"));
            DiscoveryUtils.cleanupIps(ips);
            assertEquals(List.of("10.2.0.1", "169.254.1.1"), ips);
        } finally {
            System.clearProperty("IGNORED_RESERVED_IP_CIDR");
        }
        // A null list is accepted and nothing is thrown.
        DiscoveryUtils.cleanupIps(null);
    }

    @Test
    void aHostIdSeenOnTwoHostsGetsTheMacSuffixAndAnOutOfRangeCounterRestarts() throws Exception {
        // Clears the saved discovery state and graph left by earlier tests, so the counter and
        // host ids start fresh.
        new AgentlessDiscoveryTest().reset();
        // both addresses reach the same fake machine, so both report app01.test.local
        AgentlessDiscoveryTest.discoverNow(5, host("a", "SSH", "127.0.0.1", "app", "pw").setSubscribedForMetrics(true), host("b", "SSH", "localhost", "app", "pw").setSubscribedForMetrics(true));
        // the OS discovery is published last: it names 10.20.0.5 by the host's own FQDN
        assertTrue(TestPlatform.waitFor(60, () -> AgentlessDiscoveryTest.finished()
            && !q("MATCH (i:IPAddress {Address:'10.20.0.5', FQDN:'app01.test.local'}) RETURN i").isEmpty()));
        List<HostDetails> h = AgentlessDiscoveryTest.saved().getHostDetails();
        // After this run the saved discovery counter is back at 0.
        assertEquals(0, AgentlessDiscoveryTest.saved().getDiscoveryCounter());
        // the last host holding the id keeps it; the OS discovery keeps the app discovery's choice
        assertEquals(List.of("app01.test.local:AA:BB:CC:DD:EE:01", "app01.test.local"), List.of(h.get(0).getUuid(), h.get(1).getUuid()));
        // The graph holds one Host per distinct key, so the duplicate id did not merge the two
        // hosts.
        assertEquals(Set.of("app01.test.local:AA:BB:CC:DD:EE:01", "app01.test.local"), q("MATCH (h:Host) RETURN h.HostKey"));
    }

    @Test
    void beforeWindows2012TheConversationsComeFromNetstatWhoseResultFileIsThenDeleted() throws Exception {
        // This spec describes a fake WMI host; the Java literal \\\\ becomes \\ in the spec text,
        // which names the namespace root\cimv2, and version 6.1 (Server 2008 R2) is what selects
        // the netstat path.
        AgentlessDiscoveryTest.windowsHost("10.20.0.9", "{'username':'u','password':'p','namespaces':{'root\\\\cimv2':{"
            + "'Win32_OperatingSystem':[{'Caption':'Microsoft Windows Server 2008 R2','Version':'6.1.7601'}],"
            + "'Win32_ComputerSystem':[],'Win32_Process':[]}},"
            + "'connections':[{'localAddress':'0.0.0.0','localPort':1433,'state':'LISTENING'},"
            + "{'localAddress':'10.20.0.9','localPort':1433,'remoteAddress':'10.20.0.5','remotePort':50000},"
            + "{'localAddress':'10.20.0.9','localPort':49200,'remoteAddress':'10.20.0.7','remotePort':80}]}");
        // try-with-resources closes the WMI session; the LISTENING row has no remote end and
        // yields no conversation.
        try (WmiAppDiscovery wmi = new WmiAppDiscovery(null, "10.20.0.9", "u", "p")) {
            assertEquals(Set.of(new IPConversation("10.20.0.5", "10.20.0.9", 50000, 1433, "TCP"),
                new IPConversation("10.20.0.9", "10.20.0.7", 49200, 80, "TCP")), wmi.getIPConversations());
        }
        // Reading the netstat result file over SMB now fails, which shows the file was removed
        // after its conversations were read.
        assertThrows(WmiException.class,
            () -> new WmiConnection(null, "10.20.0.9", "u", "p").readFile(WmiConstant.SMB_PROTOCOL_PREFIX + "10.20.0.9/"
                + WmiConstant.SMB_NETSTAT_FOLDER + "/" + WmiConstant.TEMP_TCP_CONNECTION_FILE_NAME));
    }
}
