/*
 * Checks that SuggestedApplicationScoring, given a list of host sets, scores each set by the mean
 * of its hosts' weighted byte-rate metrics. The metrics come from TestPlatform, and an unreachable
 * metrics service is expected to give every set 0.
 */
package com.vi.application.scoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vi.application.TestPlatform;
import com.vi.graph.NxNode;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class SuggestedApplicationScoringTest {
    /**
     * h2 is a VirtualMachine, so its metrics use VM, Hyper-V and AIX names.
     */
    private static final NxNode H1 = new NxNode("Host", "h1", "u1"), H2 = new NxNode("VirtualMachine", "h2", "u2"),
            H3 = new NxNode("Host", "h3", "u3");

    @Test
    void applicationScoreIsMeanOfHostsWeightedByteRates() throws Exception {
        TestPlatform.resetPeers();
        TestPlatform.metrics.put("u1", Map.of("ReadPayloadBytesRate", 100.0, "WritePayloadBytesRate", 50.0, "PortByteRate", 20.0));
        TestPlatform.metrics.put("u2", Map.of("VM_disk_usage", 1.0, "HyperVVM_Virt_Disk_ReadBytesPersec", 2.0,
                "HyperVVM_Virt_Disk_WriteBytesPersec", 4.0, "AIXPARTITION_in_byte_rate", 8.0,
                "AIXPARTITION_out_byte_rate", 16.0, "NotAScoreMetric", 1000.0));
        // h2 belongs to both applications: it must be asked for once, or the whole answer is lost
        SuggestedApplicationScoring scoring = new SuggestedApplicationScoring(List.of(Set.of(H1, H2), Set.of(H2, H3)));
        // h1 = 4 * (100 + 50) + 20 = 620; h2 = 1 + 2 + 4 + 8 + 16 = 31, ignoring NotAScoreMetric;
        // (620 + 31) / 2 = 325.5.
        assertEquals((4 * 150 + 20 + 31) / 2.0, scoring.getApplicationScore(Set.of(H1, H2)), 1e-9);
        // h3 has no metrics, so (31 + 0) / 2 = 15.5.
        assertEquals(31 / 2.0, scoring.getApplicationScore(Set.of(H2, H3)), 1e-9);
        // A set not given to the constructor scores 0.
        assertEquals(0.0, scoring.getApplicationScore(Set.of(H3)), 1e-9);
        System.setProperty("FC_METRICS_MULTIPLIER", "2");
        try {
            // The multiplier 2 replaces the weight 4: 2 * 150 + 20 = 320.
            assertEquals(2 * 150 + 20, new SuggestedApplicationScoring(List.of(Set.of(H1))).getApplicationScore(Set.of(H1)), 1e-9);
        } finally {
            System.clearProperty("FC_METRICS_MULTIPLIER");
        }
    }

    @Test
    void unreachableMetricsServiceScoresEveryApplicationZero() throws Exception {
        TestPlatform.resetPeers();
        TestPlatform.metrics.put("u1", Map.of("PortByteRate", 20.0));
        // Points the metrics service at port 5999, which this test expects to be unreachable.
        System.setProperty("vi.port.MetrixQueryService", "5999");
        try {
            SuggestedApplicationScoring scoring = new SuggestedApplicationScoring(List.of(Set.of(H1, H3)));
            assertEquals(0.0, scoring.getApplicationScore(Set.of(H1, H3)), 1e-9);
        } finally {
            System.clearProperty("vi.port.MetrixQueryService");
        }
    }
}
