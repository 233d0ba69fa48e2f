/*
 * Runs ServiceNow discovery against a local REST host that serves fixed JSON for each table under
 * api/now/table/. Each test saves a ServiceNowConfigDoc pointing at that host, starts discoverNow
 * through ServiceNowThriftHandler and waits until the document's run time changes. It then checks
 * applications, tier memberships and host OS versions in the graph, plus the stamped discovery
 * status. The host starts once for the class with user admin and password secret, and seed resets
 * its known hosts and tables before each test.
 */
package com.vi.application.itsm.servicenow;

import static com.vi.api.application.common.config.ApplicationConfig.DiscoveryStatusEnum.FAILED;
import static com.vi.api.application.common.config.ApplicationConfig.DiscoveryStatusEnum.SUCCESS;
import static com.vi.application.RestHostFixture.apps;
import static com.vi.application.RestHostFixture.hostProperty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vi.api.application.common.config.Schedule;
import com.vi.api.application.itsm.servicenow.ServiceNowConfigDoc;
import com.vi.application.RestHostFixture;
import com.vi.application.TestPlatform;
import com.vi.configstore.core.ConfigStore;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ServiceNow discovery now, against the REST host stand-in as the instance. */
class ServiceNowDiscoveryTest {
    private static final String ID = "servicenow-config";
    /**
     * Prefix of every table path served by the host.
     */
    private static final String T = "api/now/table/";
    private static RestHostFixture host;

    @BeforeAll
    static void startInstance() throws Exception {
        // Its credentials are admin/secret, so a config with any other password is expected to
        // fail.
        host = new RestHostFixture(false, "--user", "admin", "--password", "secret");
    }

    /** Payroll: related hardware (by FQDN), an associated VMware instance (by address) and Hyper-V instance (by name).
     *  Mail: one known hardware and one unknown, too few hosts for an application. */
    @BeforeEach
    void seed() throws Exception {
        RestHostFixture.reset("app1.example.com", "192.0.2.31", "db1", "192.0.2.32", "hv1.example.com", "192.0.2.33");
        services("1 - most critical");
        host.put(T + "cmdb_rel_ci", "{'result':[{'parent':'s1','child':'hw1','type':'t'},{'parent':'s2','child':'hw1','type':'t'},"
                + "{'parent':'s2','child':'hw9','type':'t'}]}");
        host.put(T + "svc_ci_assoc", "{'result':[{'sys_id':'a1','ci_id':'vm1','service_id':'s1'},{'sys_id':'a2','ci_id':'hv1','service_id':'s1'}]}");
        // hw1's ip_address is empty, so it can only match by fqdn.
        host.put(T + "cmdb_ci_hardware", "{'result':[{'sys_id':'hw1','name':'app1','fqdn':'app1.example.com','ip_address':''},"
                + "{'sys_id':'hw9','name':'ghost','ip_address':'192.0.2.99'}]}");
        // Same sys_id as hw1: its os "Linux" becomes app1.example.com's OSVersion.
        host.put(T + "cmdb_ci_server", "{'result':[{'sys_id':'hw1','os':'Linux'}]}");
        // guest_id "rhel7" becomes db1's OSVersion.
        host.put(T + "cmdb_ci_vmware_instance", "{'result':[{'sys_id':'vm1','name':'vm-x','ip_address':'192.0.2.32','guest_id':'rhel7'}]}");
        host.put(T + "cmdb_ci_hyper_v_instance", "{'result':[{'sys_id':'hv1','name':'hv1.example.com'}]}");
    }

    private static void services(String payrollCriticality) throws Exception {
        // Only Payroll's criticality is a parameter, so the rediscovery test can change it while
        // Mail stays fixed.
        host.put(T + "cmdb_ci_service", "{'result':[{'name':'Payroll','sys_id':'s1','busines_criticality':'" + payrollCriticality + "'},"
                + "{'name':'Mail','sys_id':'s2','busines_criticality':'1 - most critical'}]}");
    }

    private static void saveConfig(String password) throws Exception {
        ServiceNowConfigDoc doc = new ServiceNowConfigDoc();
        doc.setId(ID);
        doc.setUrl("http://localhost:" + host.port);
        doc.setUsername("admin");
        doc.setPassword(password);
        // Only these two criticalities have tiers: Gold and Silver.
        doc.setCriticalityToTierMap(Map.of("1 - most critical", "Gold", "2 - somewhat critical", "Silver"));
        doc.setSchedule(new Schedule(true, 0, 3, "EVERY_DAY"));
        new ConfigStore().saveOrUpdate(doc);
    }

    private static ServiceNowConfigDoc doc() {
        // Read back from the store each time, so it shows what the run stamped.
        return RestHostFixture.doc(ID, ServiceNowConfigDoc.class);
    }

    private static long runTimes() {
        // The sum changes when either time is stamped, so the wait ends on success and on failure
        // alike: 0 + 0 before a first run, then above 0 once either is set.
        return doc().getLastSuccessfulDiscoveryTime() + doc().getLastFailedDiscoveryTime();
    }

    /** discoverNow, then waits until the run has stamped the document. */
    private static void discoverNow() throws Exception {
        // Waiting first keeps a run still in progress from stamping the document after before is
        // read, where it would be taken for this run.
        RestHostFixture.awaitIdle();
        long before = runTimes();
        new ServiceNowThriftHandler().discoverNow(ID);
        assertTrue(TestPlatform.waitFor(30, () -> runTimes() != before));
    }

    private static List<Map<String, Object>> tiers() {
        // Only memberships with a future EndTime count, so a membership ended by a tier move drops
        // out.
        return TestPlatform.cypher("MATCH (t:Tier)-[m:Member]->(a:Application) WHERE m.EndTime > timestamp() "
                + "RETURN a.ApplicationKey AS a, a.Criticality AS c, t.TierKey AS t", Map.of());
    }

    @Test
    void discoverNowMakesEachServiceAnApplicationOfItsKnownHostsInTheTierOfItsCriticality() throws Exception {
        saveConfig("secret");
        discoverNow();
        // Mail is absent: it has only one known host.
        assertEquals(Map.of("Payroll", Set.of("app1.example.com", "db1", "hv1.example.com")), apps());
        // "1 - most critical" maps to Gold.
        assertEquals(List.of(Map.of("a", "Payroll", "c", "1 - most critical", "t", "Gold")), tiers());
        assertEquals("Linux", hostProperty("app1.example.com", "OSVersion"));
        assertEquals("rhel7", hostProperty("db1", "OSVersion"));
        assertTrue(doc().getLastSuccessfulDiscoveryTime() > 0);
        assertEquals(SUCCESS, doc().getDiscoveryStatus());
    }

    @Test
    void aWrongPasswordOrOnlyEmptyTablesEndTheRunAsFailed() throws Exception {
        // The wrong password fails against the host's admin/secret.
        saveConfig("wrong");
        discoverNow();
        assertEquals(FAILED, doc().getDiscoveryStatus());
        assertTrue(doc().getLastFailedDiscoveryTime() > 0);

        // Every table now returns an empty result list.
        for (String table : new String[] {"cmdb_ci_service", "cmdb_rel_ci", "svc_ci_assoc", "cmdb_ci_hardware", "cmdb_ci_server",
                "cmdb_ci_vmware_instance", "cmdb_ci_hyper_v_instance"}) {
            host.put(T + table, "{'result':[]}");
        }
        ServiceNowConfigDoc doc = doc();
        doc.setPassword("secret");
        // The status is cleared so that FAILED below can only come from this run.
        doc.setDiscoveryStatus(null);
        new ConfigStore().saveOrUpdate(doc);
        discoverNow();
        assertEquals(FAILED, doc().getDiscoveryStatus());
        // No application is built from empty tables.
        assertEquals(Map.of(), apps());
    }

    @Test
    void rediscoveryRefreshesTheCriticalityAndMovesTheApplicationToItsNewTier() throws Exception {
        saveConfig("secret");
        discoverNow();
        // Payroll now maps to Silver.
        services("2 - somewhat critical");
        discoverNow();
        // Exactly one alive membership: Payroll moved to Silver and its Gold membership no longer
        // counts.
        assertEquals(List.of(Map.of("a", "Payroll", "c", "2 - somewhat critical", "t", "Silver")), tiers());
    }
}
