/*
 * Runs Dynatrace discovery against a RestHostFixture that serves canned v1 entity API answers over
 * HTTPS, authenticated by an API token. It checks how an application reaches known hosts through
 * its services, their process-group instances, the hosts those run on and those hosts' network
 * peers, and it checks which code testConnection gives for each failure. startCluster registers
 * the entities once for the class; seed resets the known hosts and saves the config before each
 * test.
 */
package com.vi.application.apm.dynatrace;

import static com.vi.application.RestHostFixture.apps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vi.api.application.DTConnectionResult;
import com.vi.api.application.DynatraceConnectionDetails;
import com.vi.api.application.apm.dynatrace.DynatraceConfig;
import com.vi.api.application.common.config.ApplicationConfig;
import com.vi.api.application.common.config.Schedule;
import com.vi.application.RestHostFixture;
import com.vi.application.TestPlatform;
import com.vi.configstore.core.ConfigStore;
import com.vi.stubs.rest.RestHostStandIn;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Dynatrace discovery now and test connection, against the REST host stand-in over HTTPS. */
class DynatraceDiscoveryTest {
    private static final String ID = "DYNATRACE_CONFIGURATION__ID";
    private static RestHostFixture host;

    /** Shop and the RUM default application call S1, run by P1 on H1, a network client of H2 (whose P2 listens on 3306)
     *  and of H3, which has no agent. */
    @BeforeAll
    static void startCluster() throws Exception {
        host = new RestHostFixture(true, "--token", "tok");
        String e = "api/v1/entity/";
        // Both applications call S1, but only Shop becomes an application; the RUM default
        // application adds no duplicate.
        host.put(e + "applications", "[{'entityId':'A1','displayName':'Shop','fromRelationships':{'calls':['S1']}},"
                + "{'entityId':'A2','displayName':'RUM Default Application','fromRelationships':{'calls':['S1']}}]");
        host.put(e + "services", "[{'entityId':'S1','fromRelationships':{'runsOnProcessGroupInstance':['P1']}}]");
        // The chain S1 to P1 to H1 puts H1 in Shop; P2 listening on 3306 gives H2 the MySQL
        // component.
        host.put(e + "infrastructure/processes", "[{'entityId':'P1','fromRelationships':{'isProcessOf':['H1']}},"
                + "{'entityId':'P2','listenPorts':['3306'],'fromRelationships':{'isProcessOf':['H2']}}]");
        // H1 is a network client of H2 and H3; H3 has no agentVersion and is left out, while H2
        // has an agent and is matched to db1 through 192.0.2.22.
        host.put(e + "infrastructure/hosts", "[{'entityId':'H1','displayName':'web1','ipAddresses':['192.0.2.21'],'agentVersion':{},"
                + "'fromRelationships':{'isNetworkClientOfHost':['H2','H3']},'toRelationships':{}},"
                + "{'entityId':'H2','displayName':'unknown','ipAddresses':['192.0.2.22'],'agentVersion':{},'fromRelationships':{},'toRelationships':{}},"
                + "{'entityId':'H3','displayName':'old1','ipAddresses':['192.0.2.23'],'fromRelationships':{},'toRelationships':{}}]");
    }

    @BeforeEach
    void seed() throws Exception {
        RestHostFixture.reset("web1", "192.0.2.21", "db1", "192.0.2.22", "old1", "192.0.2.23");
        DynatraceConfig config = new DynatraceConfig();
        config.setId(ID);
        // The port is given as part of the controller FQDN rather than as a separate field.
        config.setControllerFQDN("localhost:" + host.port);
        config.setApiToken("tok");
        config.setSchedule(new Schedule(true, 0, 3, "EVERY_DAY"));
        new ConfigStore().saveOrUpdate(config);
    }

    @Test
    void discoverNowMakesEachApplicationAnApplicationOfTheHostsOfItsServicesWithoutRumDuplicates() throws Exception {
        new DynatraceServer().discoverNow(ID);
        assertTrue(TestPlatform.waitFor(30, () -> !apps().isEmpty()));
        // old1 (H3) is missing and no RUM entry appears, so Shop holds only web1 and db1.
        assertEquals(Map.of("Shop", Set.of("web1", "db1")), apps());
        assertEquals("[MySQL]", RestHostFixture.hostProperty("db1", "Components"));
        // HostName is the entity id H2, not its displayName "unknown".
        assertEquals("H2", RestHostFixture.hostProperty("db1", "HostName"));
        assertTrue(TestPlatform.waitFor(10, () -> RestHostFixture.doc(ID, DynatraceConfig.class).getDiscoveryStatus()
                == ApplicationConfig.DiscoveryStatusEnum.SUCCESS));
    }

    @Test
    void testConnectionSucceedsWithAVersionAndOtherwiseNamesTheFailure() throws Exception {
        DynatraceServer server = new DynatraceServer();
        String cluster = "localhost:" + host.port;
        // With a cluster version registered, a good token gives success with an empty code.
        host.put("api/v1/config/clusterversion", "{'version':'1.180.0'}");
        assertEquals(new DTConnectionResult(true, ""), server.testConnection(new DynatraceConnectionDetails(cluster, "tok")));
        assertEquals("AM.2018", server.testConnection(new DynatraceConnectionDetails(cluster, "bad")).getCode());
        Files.delete(host.data.resolve("api/v1/config/clusterversion.json"));
        assertEquals("AM.2017", server.testConnection(new DynatraceConnectionDetails(cluster, "tok")).getCode());
        // freePort returns a port nothing listens on, so the connection itself fails and the code
        // is AM.2019.
        String closed = "localhost:" + RestHostFixture.freePort();
        assertEquals(new DTConnectionResult(false, "AM.2019"), server.testConnection(new DynatraceConnectionDetails(closed, "tok")));
        // a cluster that answers another error status
        HttpsServer forbidding = HttpsServer.create(new InetSocketAddress(0), 0);
        // The certificate context is built from the same store the client trusts through
        // javax.net.ssl.trustStore, so the handshake succeeds and only the status code differs.
        forbidding.setHttpsConfigurator(new HttpsConfigurator(RestHostStandIn.sslContext(Paths.get(System.getProperty("javax.net.ssl.trustStore")))));
        forbidding.createContext("/", exchange -> {
            // A length of -1 sends the 403 with no response body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        forbidding.start();
        try {
            // A 403 status is reported with the same code as a closed port.
            assertEquals(new DTConnectionResult(false, "AM.2019"),
                    server.testConnection(new DynatraceConnectionDetails("localhost:" + forbidding.getAddress().getPort(), "tok")));
        } finally {
            forbidding.stop(0);
        }
    }
}
