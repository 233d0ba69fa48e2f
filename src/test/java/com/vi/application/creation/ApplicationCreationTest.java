/*
 * Builds small graphs of hosts, IP addresses and conversations (plus optional applications),
 * publishes them, runs application creation and reads the result back with Cypher. seed and ip
 * build one update per call and publish it. create triggers creation and blocks until the
 * scheduler has no pending tasks, so every assertion after it sees the finished run. suggested,
 * node, app and suggestion query the graph. Each test first clears the graph and peers, then calls
 * create several times over the graph it keeps adding to. System properties set for one run are
 * cleared in a finally block so they cannot leak into later runs.
 */
package com.vi.application.creation;

import static org.junit.jupiter.api.Assertions.*;

import com.vi.api.application.builder.ApplicationModelBuilderImpl;
import com.vi.application.TestPlatform;
import com.vi.application.agentless.AgentlessServer;
import com.vi.collector.IUpdateMetadata;
import com.vi.graph.NxNode;
import com.vi.graph.collector.upload.CollectorUploadService;
import com.vi.graph.model.app.ApplicationsModelBuilder;
import com.vi.graph.model.app.NxApplication;
import com.vi.graph.model.app.NxIPConversation;
import com.vi.graph.model.common.NxIPAddress;
import java.util.*;
import org.junit.jupiter.api.Test;

/** invokeAppCreation and ignoreSuggestedApplication on hosts seeded as ObservationEngine publishes them. */
class ApplicationCreationTest {

    /** Publishes links "a-b" or "a-b:service" (hosts a, b with addresses and a conversation) and apps "key:host,host". */
    private static void seed(String[] links, String... apps) {
        // One builder collects every node and edge of this call; nothing reaches the graph until
        // the single publish at the end.
        ApplicationModelBuilderImpl b = new ApplicationModelBuilderImpl("test", IUpdateMetadata.DiscoveryType.Partial);
        for (String link : links) {
            // "d-e:ssh" splits into ["d","e","ssh"] and "a-b" into two parts, so host keys must
            // not contain '-' or ':'.
            String[] p = link.split("[-:]");
            // The whole link string is the conversation's key and name, so the same link seeded
            // twice gives the same key.
            NxIPConversation c = b.newIPConversation(link, link, "tcp");
            if (p.length > 2) c.setProperty("NetworkService", p[2]);
            // ip builds the host again on each link, so b in "a-b" and "b-c" is built twice with
            // key "b"; the {a,b,c} assertion relies on both landing on one host.
            b.addClient(c, ip(b, p[0]));
            b.addServer(c, ip(b, p[1]));
        }
        for (String app : apps) {
            // "app2:c,d,e,x" gives ["app2","c","d","e","x"]: the key first, then host keys.
            String[] p = app.split("[:,]");
            // The "ServiceNow" given here is what the conflict test reads back as
            // ConflictDiscoveredBy.
            NxApplication a = b.newApplication(p[0], "", "ServiceNow");
            // Hosts named only by an application, such as e and x of app2, get no address or
            // conversation, so they join no connected set.
            for (int i = 1; i < p.length; i++) b.addChildEntity(a, b.newHost(p[i], p[i], null, null, null, null, null));
        }
        CollectorUploadService u = new CollectorUploadService();
        u.register(ApplicationsModelBuilder.getGraphSchema());
        u.publish(b.getUpdate());
    }

    private static NxIPAddress ip(ApplicationModelBuilderImpl b, String host) {
        NxNode h = b.newHost(host, host, null, null, null, null, null);
        // The address key and value are both "<host>-ip", as IPv4 with numeric value 0.
        NxIPAddress ip = b.newIPAddress(host + "-ip", 4, host + "-ip", 0, null);
        b.addChildEntity(h, ip);
        return ip;
    }

    private static void create() throws Exception {
        new AgentlessServer().invokeAppCreation();
        // Without this wait the queries below could run before creation finishes; assertTrue fails
        // the test if the count is not zero in time.
        assertTrue(TestPlatform.waitFor(30, () -> {
            try { return ApplicationCreationScheduler.getInstance().getPendingTaskCount() == 0; }
            catch (Exception e) { throw new RuntimeException(e); }
        }));
    }

    private static List<Map<String, Object>> q(String cypher) {
        return TestPlatform.cypher(cypher, Collections.emptyMap());
    }

    /** Host-key sets of the alive suggestions. */
    @SuppressWarnings("unchecked")
    private static Set<Set<String>> suggested() {
        Set<Set<String>> sets = new HashSet<>();
        // Only suggestions and ChildEntity edges whose EndTime is still in the future count, so
        // suggestions ended by earlier runs drop out; keys are discarded because tests compare
        // host sets, not unknown keys.
        for (Map<String, Object> r : q("MATCH (s:SuggestedApplication)-[r:ChildEntity]->(h) WHERE s.EndTime > timestamp() "
                + "AND r.EndTime > timestamp() RETURN s.SuggestedApplicationKey AS k, collect(h.HostKey) AS hosts"))
            sets.add(new HashSet<>((List<String>) r.get("hosts")));
        return sets;
    }

    private static Set<String> set(String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }

    private static Map<String, Object> node(String cypher) {
        return node(cypher, Collections.emptyMap());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> node(String cypher, Map<String, Object> params) {
        // " RETURN n" is appended, so each pattern passed in must bind n.
        List<Map<String, Object>> rows = TestPlatform.cypher(cypher + " RETURN n", params);
        // Exactly one row is required; the query is the failure message.
        assertEquals(1, rows.size(), cypher);
        return (Map<String, Object>) rows.get(0).get("n");
    }

    private static Map<String, Object> suggestion() {
        return node("MATCH (n:SuggestedApplication)");
    }

    private static Map<String, Object> app(String key) {
        return node("MATCH (n:Application {ApplicationKey:$key})", Map.of("key", key));
    }

    private static String message(int i) {
        return TestPlatform.notifications.get(i).getMessage().getMessage();
    }

    @Test
    void invokeAppCreationSuggestsEachConnectedSetScoredAndNotifies() throws Exception {
        TestPlatform.clearGraph();
        TestPlatform.resetPeers();
        // Two connected sets: a-b-c through b, and d-e.
        seed(new String[] {"a-b", "b-c", "d-e"});
        String uidA = (String) q("MATCH (h:Host {HostKey:'a'}) RETURN h.uid AS u").get(0).get("u");
        // Only host a gets metrics, so {d,e} scores 0.
        TestPlatform.metrics.put(uidA, Map.of("PortByteRate", 300.0, "ReadPayloadBytesRate", 10.0));
        create();
        assertEquals(Set.of(set("a", "b", "c"), set("d", "e")), suggested());
        Map<String, Object> abc = node("MATCH (n:SuggestedApplication)-[:ChildEntity]->(:Host {HostKey:'c'})");
        assertEquals(113L, abc.get("Score")); // (4 * 10 + 300) / 3 hosts, truncated
        assertEquals(0L, node("MATCH (n:SuggestedApplication)-[:ChildEntity]->(:Host {HostKey:'d'})").get("Score"));
        // One notification covers both new suggestions, with the count in its text.
        assertEquals(1, TestPlatform.notifications.size());
        assertEquals("2 new suggested applications were created", message(0));

        // The same sets again: the suggestions are reused, nothing new to tell.
        create();
        // Counts suggestions whether alive or not: a rerun over the same sets adds no node.
        assertEquals(2, q("MATCH (n:SuggestedApplication) RETURN n").size());
        assertEquals(1, TestPlatform.notifications.size());

        // A grown set ends its old suggestion and gets a new one.
        String de = (String) node("MATCH (n:SuggestedApplication)-[:ChildEntity]->(:Host {HostKey:'d'})").get("SuggestedApplicationKey");
        // The earlier links stay in the graph, so e-f extends {d,e} to {d,e,f}.
        seed(new String[] {"e-f"});
        create();
        assertEquals(Set.of(set("a", "b", "c"), set("d", "e", "f")), suggested());
        // The old suggestion is ended by an EndTime at or before now, not deleted.
        assertTrue((Long) node("MATCH (n:SuggestedApplication {SuggestedApplicationKey:$key})", Map.of("key", de)).get("EndTime")
                <= System.currentTimeMillis());
        // Only {d,e,f} is new; {a,b,c} is reused and not counted.
        assertEquals("1 new suggested applications were created", message(1));
    }

    /**
     * Connected sets: {a,b} and {c,d,y}.
     */
    private static final String[] CONFLICT_LINKS = {"a-b", "c-d", "d-y"};
    /**
     * app1 equals {a,b}; app2 shares c and d with {c,d,y}, while its e and x have no links.
     */
    private static final String[] CONFLICT_APPS = {"app1:a,b", "app2:c,d,e,x"};

    @Test
    void existingApplicationsPerfectMatchAndConflictRate() throws Exception {
        TestPlatform.clearGraph();
        TestPlatform.resetPeers();
        seed(CONFLICT_LINKS, CONFLICT_APPS);
        create();
        // {a,b} is app1 exactly: no suggestion. {c,d,y} holds 2 of app2's 4 hosts = the default rate 0.5: conflict.
        assertEquals(Set.of(set("c", "d", "y")), suggested());
        Map<String, Object> s = suggestion();
        assertEquals(true, s.get("Conflict"));
        assertEquals("app2", s.get("ConflictsWith"));
        assertEquals("ServiceNow", s.get("ConflictDiscoveredBy"));
        // The conflict is recorded on both sides: app2's ConflictKey holds the suggestion key.
        assertEquals(s.get("SuggestedApplicationKey"), app("app2").get("ConflictKey"));
        // app1 matched exactly, so its ConflictKey was never set.
        assertNull(app("app1").get("ConflictKey"));

        // 2 of 4 hosts gives 0.5, below 0.51, so the rerun reuses the same suggestion with its
        // conflict cleared and ConflictsWith set to "".
        System.setProperty("APPLICATION_CONFLICT_HOST_MATCH_RATE", "0.51");
        try {
            create();
        } finally {
            System.clearProperty("APPLICATION_CONFLICT_HOST_MATCH_RATE");
        }
        s = suggestion();
        assertEquals(false, s.get("Conflict"));
        assertEquals("", s.get("ConflictsWith"));
    }

    @Test
    void ignoreAndRemoveSuggestionClearConflictAndIgnorePeriodEnds() throws Exception {
        TestPlatform.clearGraph();
        TestPlatform.resetPeers();
        seed(CONFLICT_LINKS, CONFLICT_APPS);
        create();
        String key = (String) suggestion().get("SuggestedApplicationKey");
        assertEquals(key, app("app2").get("ConflictKey"));

        long before = System.currentTimeMillis();
        // false ignores the suggestion; true, used below, removes it. Both calls are expected to
        // return true.
        assertTrue(new AgentlessServer().ignoreSuggestedApplication(key, false));
        Map<String, Object> s = suggestion();
        assertEquals(true, s.get("Ignore"));
        long ignoredOn = (Long) s.get("IgnoredOn");
        assertTrue(ignoredOn >= before && ignoredOn <= System.currentTimeMillis());
        // An ignored suggestion gets EndTime Long.MAX_VALUE, so it stays alive.
        assertEquals(Long.MAX_VALUE, s.get("EndTime"));
        // Ignoring clears app2's ConflictKey to "", not null.
        assertEquals("", app("app2").get("ConflictKey"));

        // Within the period the suggestion stays ignored and marks no conflict.
        create();
        assertEquals(true, suggestion().get("Ignore"));
        // A rerun keeps the first IgnoredOn, so the ignore period counts from when the suggestion
        // was first ignored.
        assertEquals(ignoredOn, suggestion().get("IgnoredOn"));
        assertEquals("", app("app2").get("ConflictKey"));

        // 8 * 24 * 3600 * 1000 = 691,200,000 ms, which fits in int, so the product does not
        // overflow.
        q("MATCH (s:SuggestedApplication) SET s.IgnoredOn = timestamp() - 8 * 24 * 3600 * 1000");
        // With a 9-day period, an age of 8 days is still inside it.
        System.setProperty("IGNORE_APP_FOR_N_DAYS", "9");
        try {
            create();
        } finally {
            System.clearProperty("IGNORE_APP_FOR_N_DAYS");
        }
        assertEquals(true, suggestion().get("Ignore"));

        // Past the default 7 days: un-ignored, and its conflict marked again.
        create();
        // With the default 7 days, an age of 8 days ends the ignore; IgnoredOn goes back to -1.
        assertEquals(false, suggestion().get("Ignore"));
        assertEquals(-1L, suggestion().get("IgnoredOn"));
        assertEquals(key, app("app2").get("ConflictKey"));

        // Removing ends the suggestion and clears app2's conflict, leaving no alive suggestion.
        assertTrue(new AgentlessServer().ignoreSuggestedApplication(key, true));
        assertTrue((Long) suggestion().get("EndTime") <= System.currentTimeMillis());
        assertEquals("", app("app2").get("ConflictKey"));
        assertTrue(suggested().isEmpty());

        // An unknown key is still expected to return true.
        assertTrue(new AgentlessServer().ignoreSuggestedApplication("no-such-suggestion", false));
    }

    @Test
    void excludedHostsAndServicesAndSizeLimits() throws Exception {
        TestPlatform.clearGraph();
        TestPlatform.resetPeers();
        // Five sets, {a,b,c}, {d,e} over ssh, {f,g} over http and {h,i}, from which the filters
        // below remove hosts or whole sets.
        seed(new String[] {"a-b", "b-c", "d-e:ssh", "f-g:http", "h-i"});
        // Excluding host c leaves {a,b} from a-b-c.
        System.setProperty("IGNORE_HOSTS_FOR_APP_CREATION", "c");
        // "dns , ssh," has spaces and an empty last entry, yet ssh must still drop d-e; http is
        // not listed, so f-g stays.
        System.setProperty("IGNORE_NETWORK_SERVICES_FOR_APP_CREATION", "dns , ssh,");
        try {
            create();
        } finally {
            System.clearProperty("IGNORE_HOSTS_FOR_APP_CREATION");
            System.clearProperty("IGNORE_NETWORK_SERVICES_FOR_APP_CREATION");
        }
        assertEquals(Set.of(set("a", "b"), set("f", "g"), set("h", "i")), suggested());

        // Suggestions are deleted between runs so suggested() shows only the next run's result.
        q("MATCH (s:SuggestedApplication) DETACH DELETE s");
        // The exclusions are cleared, so c and d-e are back; only {a,b,c} has at least 3 hosts.
        System.setProperty("APPLICATION_SIZE_MIN", "3");
        try {
            create();
        } finally {
            System.clearProperty("APPLICATION_SIZE_MIN");
        }
        assertEquals(Set.of(set("a", "b", "c")), suggested());

        q("MATCH (s:SuggestedApplication) DETACH DELETE s");
        // {a,b,c} exceeds 2 hosts; {d,e} returns because ssh is no longer excluded.
        System.setProperty("APPLICATION_SIZE_MAX", "2");
        try {
            create();
        } finally {
            System.clearProperty("APPLICATION_SIZE_MAX");
        }
        assertEquals(Set.of(set("d", "e"), set("f", "g"), set("h", "i")), suggested());
    }
}
