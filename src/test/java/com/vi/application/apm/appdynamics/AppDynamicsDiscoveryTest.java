/*
 * Runs AppDynamics discovery against a RestHostFixture that serves canned controller REST answers.
 * The tests cover applications built from nodes and backends, a scheduled job and the
 * health-violation events it sends, the time window of each violation pull, and connection
 * testing. startController registers the controller answers once for the class. seed resets the
 * known hosts and saves the config document before each test, so every test starts from the same
 * document. apps() returns the applications that discovery created, keyed by name.
 */
package com.vi.application.apm.appdynamics;

import static com.vi.application.RestHostFixture.apps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vi.api.application.AppDConnectionDetails;
import com.vi.api.application.apm.appdynamics.AppDynamicsConfig;
import com.vi.api.application.common.config.ApplicationConfig;
import com.vi.api.application.common.config.Schedule;
import com.vi.application.RestHostFixture;
import com.vi.application.TestPlatform;
import com.vi.application.apm.appdynamics.events.AppDynamicsPullHealthViolationTask;
import com.vi.casemanagement.AffectedVWEntity;
import com.vi.casemanagement.InputEventObj;
import com.vi.configstore.core.ConfigStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

/** AppDynamics discovery now and by schedule, test connection, and the health-violation pull its schedule starts. */
class AppDynamicsDiscoveryTest {
    /**
     * The config document id; it is also the name of the Quartz job, whose group is
     * APPDYNAMICS_CONFIGURATION.
     */
    private static final String ID = "APPDYNAMICS_CONFIGURATION__ID";
    private static RestHostFixture host;

    /** ECommerce: node1 on machine web1 (known by its address), a backend by a four-label host name and one by address;
     *  violations: a critical one on node1, a warning on node1, a critical one on the named backend, a critical one on a
     *  transaction whose tier has no node list. */
    @BeforeAll
    static void startController() throws Exception {
        host = new RestHostFixture(false, "--user", "user@acct", "--password", "pw");
        String a = "controller/rest/applications";
        String node = "{'id':10,'name':'node1','machineName':'web1','machineOSType':'Linux','tierId':7,'tierName':'Web'";
        host.put(a, "[{'id':5,'name':'ECommerce'}]");
        host.put(a + "/5/nodes", "[" + node + "}]");
        host.put(a + "/5/nodes/10", "[" + node + ",'ipAddresses':{'ipAddresses':['192.0.2.11']}}]");
        host.put(a + "/5/tiers/7", "[{'id':7,'name':'Web'}]");
        // Backends are listed under the application name, not its id; the first gives its host
        // under "Host" as a name and the second under "host" as an address, and both end up in the
        // application.
        host.put(a + "/ECommerce/backends", "[{'id':3,'name':'db1:3306','exitPointType':'JDBC','tierId':7,"
                + "'properties':[{'name':'Host','value':'db1.prod.example.com'}]},"
                + "{'id':4,'name':'cache:6379','exitPointType':'CACHE','tierId':7,'properties':[{'name':'host','value':'192.0.2.13'}]}]");
        // Transaction 20 sits on tier 8, for which no tier or node answer is registered.
        host.put(a + "/ECommerce/business-transactions/20", "[{'id':20,'name':'checkout','tierId':8}]");
        // Violation 903 has the severity in lower case yet still becomes an event; 902 is only a
        // warning and 904 names a transaction with no host, so neither produces an event.
        host.put(a + "/5/problems/healthrule-violations", "[" + violation(901, "CRITICAL", "APPLICATION_COMPONENT_NODE", 10) + ","
                + violation(902, "WARNING", "APPLICATION_COMPONENT_NODE", 10) + "," + violation(903, "critical", "BACKEND", 3) + ","
                + violation(904, "CRITICAL", "BUSINESS_TRANSACTION", 20) + "]");
    }

    /**
     * Builds the JSON for one violation; for example, violation(901, ...) gives id 901 and name
     * v901.
     */
    private static String violation(int id, String severity, String entityType, int entityId) {
        return "{'id':" + id + ",'name':'v" + id + "','severity':'" + severity + "','incidentStatus':'OPEN',"
                + "'affectedEntityDefinition':{'entityType':'" + entityType + "','entityId':" + entityId + "}}";
    }

    @BeforeEach
    void seed() throws Exception {
        RestHostFixture.reset("web-a", "192.0.2.11", "db1.prod.example.com", "192.0.2.12", "cache-a", "192.0.2.13", "other", "192.0.2.14");
        AppDynamicsConfig config = new AppDynamicsConfig();
        config.setId(ID);
        config.setControllerFQDN("localhost");
        config.setPort("" + host.port);
        config.setUsername("user");
        config.setAccount("acct");
        config.setPassword("pw");
        config.setSchedule(new Schedule(true, 0, 3, "EVERY_DAY"));
        // Overwrites the document saved under the same id by the previous test.
        new ConfigStore().saveOrUpdate(config);
    }

    private static final Map<String, Set<String>> EXPECTED = Map.of("ECommerce", Set.of("web-a", "db1.prod.example.com", "cache-a"));

    @Test
    void discoverNowMakesEachControllerApplicationAnApplicationOfItsNodeAndBackendHosts() throws Exception {
        new AppDynamicsServer().discoverNow(ID);
        assertTrue(TestPlatform.waitFor(30, () -> !apps().isEmpty()));
        assertEquals(EXPECTED, apps());
        // Components come from the node's tier name, and HostName from its machineName.
        assertEquals("[Web]", RestHostFixture.hostProperty("web-a", "Components"));
        assertEquals("web1", RestHostFixture.hostProperty("web-a", "HostName"));
        assertTrue(TestPlatform.waitFor(10, () -> RestHostFixture.doc(ID, AppDynamicsConfig.class).getDiscoveryStatus()
                == ApplicationConfig.DiscoveryStatusEnum.SUCCESS));
    }

    @Test
    void scheduleDiscoveryPlacesTheJobAndSendsCriticalViolationsOfKnownHostsToCaseManagement() throws Exception {
        AppDynamicsServer server = new AppDynamicsServer();
        JobKey key = JobKey.jobKey(ID, "APPDYNAMICS_CONFIGURATION");
        try {
            server.scheduleDiscovery(ID);
            // Fires the job at once rather than waiting for its trigger time.
            RestHostFixture.quartz().triggerJob(key);
            assertTrue(TestPlatform.waitFor(30, () -> !apps().isEmpty() && !TestPlatform.events.isEmpty()));
            assertEquals(EXPECTED, apps());
            Map<Long, Set<String>> hostsByEvent = new TreeMap<>();
            for (InputEventObj event : TestPlatform.events) {
                hostsByEvent.put(event.getEventId(),
                        event.getAffectedEntities().stream().map(AffectedVWEntity::getTypeKeyValue).collect(Collectors.toSet()));
            }
            // Only the critical violations whose entity maps to a known host become events: 901 on
            // node1 (web-a) and 903 on the named backend.
            assertEquals(Map.of(901L, Set.of("web-a"), 903L, Set.of("db1.prod.example.com")), hostsByEvent);
        } finally {
            // Unschedules and stops in finally, so the job does not stay scheduled for later tests
            // even if an assertion fails.
            server.unscheduleDiscovery(ID);
            server.stop();
        }
        assertTrue(RestHostFixture.awaitGone(key));
    }

    @Test
    void eachViolationPullStartsWhereTheLastOneEnded() throws Exception {
        // the controller stand-in prints each request it answers
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(requests, true));
        try {
            AppDynamicsPullHealthViolationTask task = new AppDynamicsPullHealthViolationTask(60);
            // Waits until a first pull has stored its time in the config before the second pull is
            // run by hand.
            assertTrue(TestPlatform.waitFor(30, () -> RestHostFixture.doc(ID, AppDynamicsConfig.class).getLastViolationPullingTime() != 0));
            task.run();
            // Cancels the task before stdout is restored, so no further pull writes to the buffer.
            task.cancelTask();
        } finally {
            System.setOut(out);
        }
        // The first two printed windows belong to the two pulls in order; the second start-time
        // must equal the first end-time, so consecutive pulls neither overlap nor leave a gap.
        Matcher window = Pattern.compile("start-time=(\\d+)&end-time=(\\d+)").matcher(requests.toString());
        assertTrue(window.find());
        String firstEnd = window.group(2);
        assertTrue(window.find());
        assertEquals(firstEnd, window.group(1));
    }

    @Test
    void testConnectionIsTrueOnlyWithTheRightPassword() throws Exception {
        AppDynamicsServer server = new AppDynamicsServer();
        // The arguments are host, port, a flag, username, password and account.
        assertTrue(server.testConnection(new AppDConnectionDetails("localhost", "" + host.port, false, "user", "pw", "acct")));
        assertFalse(server.testConnection(new AppDConnectionDetails("localhost", "" + host.port, false, "user", "bad", "acct")));
    }
}
