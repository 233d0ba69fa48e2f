/*
 * Submits the same two host observations twice through ObservationEngine and checks that the
 * second run updates the graph instead of adding to it. Node and relationship counts must match
 * the first run, while changed values such as the OS version take the second run's value. The
 * graph is cleared, and one VirtualMachine is created before the first run, so DB01 is matched to
 * that machine rather than added as a new Host.
 */
package com.vi.application.common.discovery;

import static org.junit.jupiter.api.Assertions.*;

import com.vi.api.application.agentless.config.SSHWMIConfig;
import com.vi.application.TestPlatform;
import com.vi.application.common.discovery.config.DiscoveredHostObservation;
import com.vi.application.common.discovery.config.IPConversation;
import java.util.*;
import org.junit.jupiter.api.Test;

/** The graph side of discovery: what ObservationEngine submits is published; a second run updates, not duplicates. */
class ObservationGraphTest {

    /**
     * Runs a Cypher statement without parameters and returns its rows.
     */
    private static List<Map<String, Object>> q(String cypher) {
        return TestPlatform.cypher(cypher, Collections.emptyMap());
    }

    /**
     * Returns the first column of the first row; this fails if the query returns no rows.
     */
    private static Object one(String cypher) {
        return q(cypher).get(0).values().iterator().next();
    }

    /** Submits app01 (talking to 10.0.0.2) and DB01 (10.0.0.2, 10.0.0.3), then waits for the app creation it queues. */
    private static void submit(String osVersion) throws Exception {
        SSHWMIConfig config = new SSHWMIConfig();
        config.setId("observation-graph-test");
        Set<IPConversation> talk = Set.of(new IPConversation("10.0.0.1", "10.0.0.2", 40000, 5432, "tcp"));
        List<DiscoveredHostObservation> observations = List.of(
                new DiscoveredHostObservation("h1", "app01", osVersion, null, "WORKGROUP", Set.of("Tomcat"),
                        new HashSet<>(Set.of("10.0.0.1")), new HashSet<>(talk)),
                new DiscoveredHostObservation("h2", "DB01", "Linux", null, null, Set.of("PostgreSQL"),
                        new HashSet<>(Set.of("10.0.0.2", "10.0.0.3")), null));
        // The engine returns true when it accepts the submission.
        assertTrue(ObservationEngine.getInstance().submitSSHWMIObservations(config, observations));
        // App creation runs after the publish and re-scores the suggestion of h1 and the VM.
        assertTrue(TestPlatform.waitFor(60, () -> !q("MATCH (s:SuggestedApplication) WHERE s.Score >= 0 RETURN s").isEmpty()));
    }

    private static List<Object> counts() {
        // Returns the single row's node count and relationship count as a list, so the two runs
        // can be compared with equals.
        return new ArrayList<>(q("MATCH (n) WITH count(n) AS nodes MATCH ()-[r]->() RETURN nodes, count(r) AS rels").get(0).values());
    }

    @Test
    void submittedObservationsArePublishedAndUpdatedNotDuplicated() throws Exception {
        TestPlatform.clearGraph();
        TestPlatform.resetPeers();
        // The machine's HostName is db01 in lower case and its EndTime is Long.MAX_VALUE, so it is
        // still live when DB01 is submitted.
        q("CREATE (:VirtualMachine {Type:'VirtualMachine', VirtualMachineKey:'known-db01', uid:'vm-uid', HostName:'db01', "
                + "EndTime:9223372036854775807})");
        submit("Linux 1");
        List<Object> first = counts();
        // Setting every score to -1 makes the second submit wait for a fresh re-score instead of
        // passing at once on the first run's scores.
        q("MATCH (s:SuggestedApplication) SET s.Score = -1");
        submit("Linux 2");

        // Equal counts show the second run created no duplicate nodes or relationships.
        assertEquals(first, counts());
        assertEquals(1L, one("MATCH (n:Host) RETURN count(n)")); // h2 is the existing VM, not a new host
        assertEquals(1L, one("MATCH (n:VirtualMachine) RETURN count(n)"));
        assertEquals(3L, one("MATCH (n:IPAddress) RETURN count(n)"));
        assertEquals(1L, one("MATCH (n:IPConversation) RETURN count(n)"));
        assertEquals("Linux 2", one("MATCH (h:Host {HostKey:'h1'}) RETURN h.OSVersion"));
        assertEquals("DB01", one("MATCH (v:VirtualMachine) RETURN v.HostName"));
        // Only IP links whose EndTime lies in the future count, and they are sorted by key so the
        // list compares in a fixed order.
        assertEquals(List.of("10.0.0.2", "10.0.0.3"), one("MATCH (:VirtualMachine {uid:'vm-uid'})-[r:ChildEntity]->(i:IPAddress) "
                + "WHERE r.EndTime > timestamp() WITH i ORDER BY i.IPAddressKey RETURN collect(i.IPAddressKey)"));
        assertEquals("10.0.0.1>10.0.0.2", one("MATCH (c:IPAddress)<-[:Client]-(:IPConversation)-[:Server]->(s:IPAddress) "
                + "RETURN c.IPAddressKey + '>' + s.IPAddressKey"));
        // Each child's key is read from the property named after its Type plus "Key", for example
        // HostKey or VirtualMachineKey.
        assertEquals(Set.of("h1", "known-db01"), new HashSet<>((List<?>) one("MATCH (:SuggestedApplication)-[:ChildEntity]->(h) "
                + "RETURN collect(h[h.Type + 'Key'])")));
    }
}
