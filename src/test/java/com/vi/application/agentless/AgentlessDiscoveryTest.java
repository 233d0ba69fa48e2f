/*
 * Runs agentless discovery end to end against a local SSH server and a Windows description file,
 * then checks what the run saved in the config store and published to the graph and the recording
 * peers. sshHost builds the fake SSH host once per JVM: one script answers every command from
 * per-user folders, so the login name picks which host a session sees. reset gives each test fresh
 * peers, graph and config, a started Quartz and the Windows description. discoverNow saves a
 * configuration and starts a run whose outcome tests await through finished and graph queries, as
 * it completes asynchronously.
 */
package com.vi.application.agentless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;
import com.vi.api.application.TestConnectionResult;
import com.vi.api.application.agentless.config.SSHWMIConfig;
import com.vi.api.application.common.config.ApplicationConfig.DiscoveryStatusEnum;
import com.vi.application.TestPlatform;
import com.vi.application.common.scheduler.QuartzScheduler;
import com.vi.configstore.core.ConfigStore;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Discovery, scheduling, test connection and role priority order through AgentlessServer. The SSH host is sshd-core
 * running each command with bash, PATH starting with fake ps/uname/netstat/hostname/cat/grep/fcinfo that print the
 * files of the logged-in user's folder; the Windows host is a description file.
 */
class AgentlessDiscoveryTest {
    static final String ID = "SSH_WMI_CONFIGURATION__ID";
    /** prints $D/<command><first arg>; grep '' (the MAC files), cat of machine-id or port_name and uname are mapped */
    static final String SCRIPT = "#!/bin/bash\nn=${0##*/}\ncase \"$n$1\" in\ngrep) f=mac;;\ncat*machine-id) f=machine-id;;\n"
        + "cat*port_name) f=port_name;;\ncat*|grep*) exec /bin/$n \"$@\";;\nuname*|ps*) f=${n};;\n*) f=$n$1;;\nesac\n"
        + "[ $n = ps ] && [ -f $D/slow ] && touch $D/started && sleep 3\n/bin/cat $D/$f\n";
    /**
     * Null until the first sshHost call; then holds one answer folder per SSH user plus bin with
     * the fake commands.
     */
    static Path root;
    static int port;

    /**
     * Synchronized together with the null check on root, so the server and its files are set up
     * once however many tests call it.
     */
    static synchronized int sshHost() throws Exception {
        if (root == null) {
            root = Files.createTempDirectory("fakehost");
            Path bin = Files.createDirectories(root.resolve("bin"));
            for (String n : "ps uname netstat hostname cat grep fcinfo".split(" ")) {
                // The same script under seven names: it cases on its own name plus first argument,
                // so hostname -f reads $D/hostname-f, netstat -tauen reads $D/netstat-tauen, any
                // uname or ps reads $D/uname or $D/ps, grep with an empty pattern reads $D/mac,
                // and other cat or grep calls run the real binary. With $D/slow present, ps
                // touches $D/started and sleeps three seconds.
                Files.write(bin.resolve(n), SCRIPT.getBytes()).toFile().setExecutable(true);
            }
            files("app", "ps", "  PID COMMAND RUSER COMMAND\n  101 postgres postgres /usr/lib/postgresql/bin/postgres -D /data\n"
                    + "  102 java tomcat /usr/bin/java -Dcatalina.base=/opt/tomcat org.apache.catalina.startup.Bootstrap\n"
                    + "  103 sshd root /usr/sbin/sshd -D\njunk row",
                "uname", "Linux 5.15.0-fake",
                "netstat-tauen", "tcp 0 0 10.20.0.5:43512 10.20.0.6:5432 ESTABLISHED 1000 111\n"
                    + "tcp 0 0 0.0.0.0:3306 0.0.0.0:* LISTEN 1000 112\ntcp 0 0 10.20.0.5:50000 10.20.0.9:22 ESTABLISHED 1000 113\n"
                    + "tcp 0 0 10.20.0.5:50001 10.20.0.5:8080 ESTABLISHED 1000 114\n"
                    + "tcp 0 0 10.20.0.5:50002 169.254.9.9:8080 TIME_WAIT 1000 115\n"
                    + "tcp 0 0 10.20.0.5:50003 10.20.0.8:9999 ESTABLISHED 1000 116\ntcp 0 0 bad ESTABLISHED",
                "netstat-taue", "tcp 0 0 app01:43512 db01:postgresql ESTABLISHED app 111",
                "hostname", "app01", "machine-id", "0a1b2c3d",
                "mac", "/sys/class/net/lo/address:00:00:00:00:00:00\n/sys/class/net/eth1/address:aa:bb:cc:dd:ee:02\n"
                    + "/sys/class/net/eth0/address:aa:bb:cc:dd:ee:01",
                "hostname-i", "10.20.0.5 127.0.1.1", "hostname-d", "test.local", "hostname-f", "app01.test.local",
                "fcinfohba-port", "HBA Port WWN: 10000000c9abcdef", "port_name", "0x5006016141e038bc");
            // User os answers only machine-id, hostname-f, uname and hostname-i; any other command
            // finds no file and cat prints an error instead.
            files("os", "machine-id", "9f8e7d", "hostname-f", "os01.test.local", "uname", "Linux 6.1-os", "hostname-i", "10.20.0.7");
            SshServer sshd = SshServer.setUpDefaultServer();
            // Port 0 lets the system pick a free port; any user name is accepted when the password
            // is pw.
            sshd.setPort(0);
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            sshd.setPasswordAuthenticator((user, password, session) -> "pw".equals(password));
            // Each exec request runs in bash with the fake bin first on PATH and D set to the
            // folder named after the session's user, so logging in as app or os selects that fake
            // host.
            sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "bash", "-c", "export PATH=" + bin
                + ":$PATH D=" + root.resolve(channel.getSession().getUsername()) + "; " + command).createShell(channel));
            sshd.start();
            port = sshd.getPort();
        }
        return port;
    }

    /** Writes the fake host's answers for a user: name, content, name, content... */
    static void files(String user, String... nameAndContent) throws Exception {
        Path dir = Files.createDirectories(root.resolve(user));
        for (int i = 0; i < nameAndContent.length; i += 2) {
            Files.write(dir.resolve(nameAndContent[i]), (nameAndContent[i + 1] + "\n").getBytes());
        }
    }

    /** Writes the description of the Windows host at address; single quotes stand for double ones. */
    static void windowsHost(String address, String description) throws Exception {
        Path dir = Files.createDirectories(Paths.get(System.getProperty("vi.windows.dir")));
        Files.write(dir.resolve(address + ".json"), description.replace('\'', '"').getBytes());
    }

    static void windowsHost() throws Exception {
        windowsHost("10.20.0.6", "{'username':'admin','password':'wpw','domain':'CORP','namespaces':{"
            + "'root\\\\cimv2':{'Win32_ComputerSystem':[{'DNSHostName':'db01','Domain':'corp.local'}],"
            + "'Win32_OperatingSystem':[{'Caption':'Windows Server 2019','Version':'10.0.17763','ProductType':3}],"
            + "'Win32_ComputerSystemProduct':[{'UUID':'WIN-UUID-1'}],"
            + "'Win32_NetworkAdapterConfiguration':[{'IPEnabled':true,'IPAddress':['10.20.0.6']}],"
            + "'Win32_NetworkAdapter':[{'NetEnabled':true,'MACAddress':'00-15-5D-0A-0B-0C'}],'Win32_Service':[]},"
            + "'root\\\\standardcimv2':{'MSFT_NetTCPConnection':[{'State':2,'LocalAddress':'0.0.0.0','LocalPort':5432,'RemotePort':0},"
            + "{'State':5,'LocalAddress':'10.20.0.6','LocalPort':5432,'RemoteAddress':'10.20.0.5','RemotePort':43512}]}}}");
    }

    /**
     * Every host gets the sshd port, domain CORP and subscribed true; callers override fields by
     * chaining setters.
     */
    static HostDetails host(String name, String type, String ip, String user, String password) {
        return new HostDetails().setHostname(name).setType(type).setIpAddress(ip).setUsername(user).setPassword(password)
            .setPort(port).setDomain("CORP").setSubscribed(true);
    }

    static void discoverNow(int counter, HostDetails... hosts) throws Exception {
        SSHWMIConfig config = new SSHWMIConfig();
        config.setId(ID);
        // The counter is the index of the first host this run handles: 1 skips the first host, as
        // the tests expect.
        config.setDiscoveryCounter(counter);
        config.setHostDetails(new ArrayList<>(List.of(hosts)));
        // Credential c1 logs in as os, giving hosts that name it the os answer folder.
        config.getCredentialsMap().put("c1", new SSHWMICredential().setUsername("os").setPassword("pw"));
        new ConfigStore().saveOrUpdate(config);
        // Tests do not rely on this call having finished the run; they poll finished and the
        // graph.
        new AgentlessServer().discoverNow(ID);
    }

    static SSHWMIConfig saved() {
        try {
            return new ConfigStore().getDocumentById(ID, SSHWMIConfig.class);
        } catch (Exception e) {
            // Any failing read yields null, which finished treats as not done.
            return null;
        }
    }

    static boolean finished() {
        SSHWMIConfig config = saved();
        return config != null && config.getDiscoveryStatus() != null;
    }

    /** The first column of the rows. */
    static Set<Object> q(String cypher) {
        // Takes the first value of each row, relying on TestPlatform.cypher keeping column order;
        // duplicate values collapse in the set.
        return TestPlatform.cypher(cypher, Map.of()).stream().map(r -> r.values().iterator().next()).collect(Collectors.toSet());
    }

    @BeforeEach
    void reset() throws Exception {
        TestPlatform.resetPeers();
        TestPlatform.clearGraph();
        TestPlatform.clearConfig();
        QuartzScheduler.getInstance().start();
        sshHost();
        windowsHost();
    }

    @Test
    void discoverNowPublishesSshAndWmiHostsAndSavesTheConfig() throws Exception {
        // A live Host (EndTime at Long.MAX_VALUE) named DB01, which the WMI host db01 is expected
        // to merge into.
        TestPlatform.cypher("CREATE (:Host {Type:'Host', HostKey:'known-db01', HostName:'DB01', uid:'u1', EndTime:9223372036854775807})", Map.of());
        // counter 1: the first host is left for a later run
        discoverNow(1, host("skipped", "WMI", "10.9.9.9", "admin", "wpw"), host("app", "SSH", "127.0.0.1", "app", "pw"),
            host("db", "WMI", "10.20.0.6", "admin", "wpw"), host("bad", "SSH", "localhost", "app", "wrong"),
            host("os", "SSH", "localhost", null, null).setSubscribed(false).setSubscribedForMetrics(true).setCredentialId("c1"));
        // The saved status alone is not enough: publishing to the graph is also awaited through
        // the suggested application and the os01 host.
        assertTrue(TestPlatform.waitFor(90, () -> finished() && !q("MATCH (s:SuggestedApplication) RETURN s").isEmpty()
            && !q("MATCH (h:Host {HostKey:'os01.test.local'}) RETURN h").isEmpty()));

        SSHWMIConfig config = saved();
        List<HostDetails> h = config.getHostDetails();
        assertEquals(DiscoveryStatusEnum.SUCCESS, config.getDiscoveryStatus());
        assertEquals(0, config.getDiscoveryCounter());
        assertNull(h.get(0).getStatus());
        assertEquals(List.of("Discovery successful", "Discovery successful", "Discovery successful"),
            List.of(h.get(1).getStatus(), h.get(2).getStatus(), h.get(4).getStatus()));
        // The wrong password fails at SSH login, and that reason is kept in the host's status.
        assertTrue(h.get(3).getStatus().startsWith("Discovery failed - Auth fail"), h.get(3).getStatus());
        assertEquals(List.of("app01.test.local", "WIN-UUID-1", "os01.test.local"),
            List.of(h.get(1).getUuid(), h.get(2).getUuid(), h.get(4).getUuid()));
        assertNotNull(h.get(1).getSshhostkey());
        assertEquals(h.get(1).getSshhostkey(), h.get(3).getSshhostkey());
        assertTrue(h.get(1).getPassword().startsWith("ENC(") && h.get(2).getPassword().startsWith("ENC(")
            && config.getCredentialsMap().get("c1").getPassword().startsWith("ENC("));
        assertEquals(5, TestPlatform.refreshedHosts.size());

        // the WMI host is the existing known-db01 (same name); os01 comes from OS discovery only
        assertEquals(Set.of("app01.test.local|10.20.0.5", "known-db01|10.20.0.6", "os01.test.local|10.20.0.7"),
            q("MATCH (h:Host) OPTIONAL MATCH (h)-[:ChildEntity]-(i:IPAddress) RETURN h.HostKey + '|' + i.Address"));
        assertEquals("Windows Server 2019", q("MATCH (h:Host {HostKey:'known-db01'}) RETURN h.OSVersion").iterator().next());
        // Two keys in IPConversation.toString form that differ only in protocol case, one per side
        // of the same connection.
        assertEquals(Set.of("tcp 10.20.0.5:43512->10.20.0.6:5432", "TCP 10.20.0.5:43512->10.20.0.6:5432"),
            q("MATCH (:IPAddress {Address:'10.20.0.5'})-[:Client]-(c:IPConversation)-[:Server]-(:IPAddress {Address:'10.20.0.6'}) "
                + "RETURN c.IPConversationKey"));
        // The suggested application groups the two hosts at the ends of that 5432 connection.
        assertEquals(Set.of("app01.test.local", "known-db01"), q("MATCH (:SuggestedApplication)-[:ChildEntity]-(h:Host) RETURN h.HostKey"));
    }

    @Test
    void pauseStopsARunningDiscoveryAfterTheHostInHand() throws Exception {
        // The slow marker makes the fake ps sleep three seconds after touching started, giving the
        // test time to pause mid-host.
        Path slow = Files.createFile(root.resolve("app/slow"));
        // With the pool size at 1, the asserts below expect the second host not yet started when
        // the pause arrives.
        System.setProperty("AGENTLESS_DISCOVERY_POOL_SIZE", "1");
        try {
            AgentlessServer server = new AgentlessServer();
            discoverNow(0, host("a", "SSH", "127.0.0.1", "app", "pw"), host("b", "SSH", "localhost", "app", "pw"));
            // started appears once the first host's ps runs, so discovery is known to be in
            // progress.
            assertTrue(TestPlatform.waitFor(20, () -> Files.exists(root.resolve("app/started"))));
            assertTrue(server.isDiscoveryRunning(ID));
            server.pauseDiscovery(ID);
            assertFalse(server.isDiscoveryRunning(ID));

            SSHWMIConfig config = saved();
            // The saved counter points at the unhandled host b, so the next run would resume
            // there.
            assertEquals(1, config.getDiscoveryCounter());
            assertEquals("Discovery successful", config.getHostDetails().get(0).getStatus());
            assertNull(config.getHostDetails().get(1).getStatus());
            // what was found before the pause is still published
            assertTrue(TestPlatform.waitFor(30, () -> q("MATCH (h:Host) RETURN h.HostKey").contains("app01.test.local")));
        } finally {
            // Cleared in finally so later tests run with the default pool size and a fast ps.
            System.clearProperty("AGENTLESS_DISCOVERY_POOL_SIZE");
            Files.delete(slow);
            Files.deleteIfExists(root.resolve("app/started"));
        }
    }

    @Test
    void testConnectionGivesSuccessOrTheReason() throws Exception {
        int closed;
        // Opening and closing a server socket yields a port nothing listens on, used for the
        // refused connection.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        AgentlessServer server = new AgentlessServer();
        Map<String, TestConnectionResult> r = byName(server.testConnection(List.of(host("ok", "SSH", "127.0.0.1", "app", "pw"),
            host("badpw", "SSH", "127.0.0.1", "app", "nope"), host("down", "SSH", "127.0.0.1", "app", "pw").setPort(closed),
            host("wok", "WMI", "10.20.0.6", "admin", "wpw"), host("wbad", "WMI", "10.20.0.6", "admin", "nope"),
            host("wdown", "WMI", "10.20.0.99", "admin", "wpw"))));
        assertTrue(r.get("ok").isSuccess() && r.get("wok").isSuccess());
        assertNull(r.get("ok").getMessage());
        assertFalse(r.get("badpw").isSuccess() || r.get("down").isSuccess() || r.get("wbad").isSuccess() || r.get("wdown").isSuccess());
        assertTrue(r.get("badpw").getMessage().startsWith("Auth fail"), r.get("badpw").getMessage());
        assertEquals("Connection refused", r.get("down").getMessage());
        assertEquals("access denied for user admin on 10.20.0.6", r.get("wbad").getMessage());
        assertEquals("the RPC server 10.20.0.99 is unavailable", r.get("wdown").getMessage());

        // the map's credentials serve hosts without a password; a host's own password wins
        r = byName(server.testConnectionWithCredentials(List.of(host("sshcred", "SSH", "127.0.0.1", null, null).setCredentialId("c1"),
            host("wmicred", "WMI", "10.20.0.6", null, null).setDomain(null).setCredentialId("c2"),
            host("own", "SSH", "127.0.0.1", "app", "pw").setCredentialId("c3")), Map.of(
            "c1", new SSHWMICredential().setUsername("app").setPassword("pw"),
            "c2", new SSHWMICredential().setUsername("admin").setPassword("wpw").setDomain("CORP"),
            "c3", new SSHWMICredential().setUsername("app").setPassword("wrong"))));
        // All three succeed: wmicred has no domain of its own and takes CORP from c2, and own
        // succeeds although c3's password is wrong.
        assertEquals(3, r.size());
        r.values().forEach(each -> assertTrue(each.isSuccess(), each.toString()));
    }

    static Map<String, TestConnectionResult> byName(List<TestConnectionResult> results) {
        // Keyed by hostname; Collectors.toMap throws on a duplicate name, so each test host needs
        // its own.
        return results.stream().collect(Collectors.toMap(TestConnectionResult::getHostname, r -> r));
    }

    @Test
    void rolePriorityOrderIsTheConfiguredOne() {
        assertEquals("Oracle,MSSQL,MySQL,PostgreSQL,MongoDB,Tomcat,JBoss,IIS,Apache,Nginx", new AgentlessServer().getRolePriorityOrder());
        System.setProperty("ROLE_PRIORITY_ORDER", "Tomcat,Oracle");
        try {
            // Built after the property is set so the override is seen.
            assertEquals("Tomcat,Oracle", new AgentlessServer().getRolePriorityOrder());
        } finally {
            System.clearProperty("ROLE_PRIORITY_ORDER");
        }
    }
}
