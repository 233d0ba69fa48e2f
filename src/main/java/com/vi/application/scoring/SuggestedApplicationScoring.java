/*
 * Scores candidate applications by the data traffic of their hosts. The constructor collects all
 * hosts of all applications into one set. It gets a MetrixQueryService client, choosing the pool
 * factory by EC2 or appliance environment, and fetches one per-host score map in a single query
 * over a configured number of past days. getApplicationScore later reads only that cached map.
 * Every failure is logged and swallowed, so a failed fetch leaves the map empty and each
 * application scores 0.
 */
package com.vi.application.scoring;

import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.api.metrixquery.TimeRange;
import com.vi.api.metrixservicequery.AlarmOperatorFilter;
import com.vi.api.metrixservicequery.CommonRequestDTO;
import com.vi.api.metrixservicequery.DataRequestDTO;
import com.vi.api.metrixservicequery.EntityIdentifierDTO;
import com.vi.api.metrixservicequery.EntityMetricsData;
import com.vi.api.metrixservicequery.FilterDTO;
import com.vi.api.metrixservicequery.MetrixQueryService;
import com.vi.commons.core.AWSUtils;
import com.vi.commons.thrift.AWSThriftClientPoolFactory;
import com.vi.commons.thrift.ApplianceThriftClientPoolFactory;
import com.vi.commons.thrift.IThriftClientPoolFactory;
import com.vi.graph.NxNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SuggestedApplicationScoring {
    private static final Logger logger = LogManager.getLogger(SuggestedApplicationScoring.class);
    private static final List<String> metrics = Arrays.asList("ReadPayloadBytesRate", "WritePayloadBytesRate",
            "PortByteRate", "VM_disk_usage", "HyperVVM_Virt_Disk_ReadBytesPersec", "HyperVVM_Virt_Disk_WriteBytesPersec",
            "AIXPARTITION_in_byte_rate", "AIXPARTITION_out_byte_rate");
    /**
     * Host uid to score. It starts empty and is replaced by init only when the fetch returns.
     */
    private Map<String, Double> bytesPerSec = new HashMap<>();

    private MetrixQueryService.Iface client;

    /**
     * Hosts found in several applications are collected into one set, so each uid is queried once.
     */
    public SuggestedApplicationScoring(@NotNull List<Set<NxNode>> apps) {
        Set<NxNode> hosts = apps.stream().flatMap(Collection::stream)
                .collect(Collectors.toSet());

        if (hosts != null) {
            List<String> hostIds = hosts.stream().map(h -> h.getUid()).collect(Collectors.toList());
            init(hostIds);
        }

    }

    private void init (List<String> hostIds){
        try {
            IThriftClientPoolFactory factory;
            if (AWSUtils.isEC2Environment()) {
                factory = new AWSThriftClientPoolFactory();
            } else {
                factory = new ApplianceThriftClientPoolFactory();
            }

            logger.debug("Getting query service thrift client from factory");
            // A single client is taken from the pool and kept for the query in
            // getTotalBytePerSecond.
            this.client = factory.getThriftClientPool(MetrixQueryService.Iface.class,
                    new MetrixQueryService.Client.Factory(), 1).getClient();

            logger.debug("Intitalizing score data for apps");
            bytesPerSec = getTotalBytePerSecond(hostIds);
        } catch (Exception e) {
            logger.error("Unable to initialize the suggested application scoring", e);
        }
    }

    /**
     * Method to fetch score data for heuristic
     * @param hostIds
     * @return
     */
    public Map<String, Double> getTotalBytePerSecond(List<String> hostIds) {
        Map<String, Double> result = new HashMap<>();

        if (hostIds == null || hostIds.size() == 0){
            logger.info ("No hosts found for heuristic scoring.");
            return result;
        }
        logger.info("Fetching total bytes per second for {} hosts", hostIds.size());
        if (hostIds == null || hostIds.size() == 0)
            return result;

        try {

            long endTime = System.currentTimeMillis();
            // The window ends now and reaches back the configured number of days, e.g. 7 days
            // gives 7 × 86,400,000 = 604,800,000 ms. The property must hold a Long, or the cast
            // throws and the catch returns an empty map.
            long beginTime = endTime - ((Long) ApplicationServiceProperties.SCORING_DATA_LAST_DAYS.getValue()) * 24L * 60L * 60L * 1000L;
            int fcMultiplier = ((Long) ApplicationServiceProperties.FC_METRICS_MULTIPLIER.getValue()).intValue();

            CommonRequestDTO commonRequestDTO = new CommonRequestDTO("VirtualInstruments",
                    new TimeRange(beginTime, endTime));

            EntityIdentifierDTO entityIdentifierDTO = new EntityIdentifierDTO().setEntityIds(hostIds);

            // The number of requested points equals the configured day count, e.g. 7 days requests
            // 7 points.
            DataRequestDTO dataRequestDTO = new DataRequestDTO()
                    .setDesiredPoints(((Long) ApplicationServiceProperties.SCORING_DATA_LAST_DAYS.getValue()).intValue())
                    .setMetrics(metrics);

            AlarmOperatorFilter alarmOperatorFilter = new AlarmOperatorFilter().setOperator(">").setValue(0L);

            logger.debug("Begin querying aggregated trend data for {} hosts for {} days", hostIds.size(), ApplicationServiceProperties.SCORING_DATA_LAST_DAYS.getValue());
            List<EntityMetricsData> data = client.getEntitiesForTimeRangeV3(commonRequestDTO, entityIdentifierDTO,
                    dataRequestDTO, new FilterDTO(), alarmOperatorFilter);
            logger.debug("Finished querying aggregated trend data.");

            // toMap throws IllegalStateException if two results share an entity ID. The catch then
            // returns the earlier empty map, because result is assigned only after collect
            // succeeds.
            result = data
                    .parallelStream()
                    .collect(
                            Collectors.toMap(h -> h.getEntityID(),
                                    h -> getHostScore(h, fcMultiplier))
                    );
        }catch ( Exception e) {
            logger.error("Skipping scoring for suggested applications. Unable to fetch total bytes per second for hosts", e);
        }
        return result;
    }

    /**
     * methods for getting scores for individual hosts
     * @param entityMetricsData
     * @param fcMultiplier
     * @return Double score of hosts
     */
     private Double getHostScore (EntityMetricsData entityMetricsData, int fcMultiplier) {
        // Worked example: with fcMultiplier 2, ReadPayloadBytesRate 100, WritePayloadBytesRate 50,
        // PortByteRate 30 and no other metrics, the score is 2 × (100 + 50) + 30 = 330. A null
        // values map gives 0.
        Double score = 0D;
        Map<String, Double> bytesPerSec = entityMetricsData.getValues();
         if (bytesPerSec != null) {
             // bytes/sec, FC payload rates weighted by fcMultiplier
             score = fcMultiplier * (bytesPerSec.getOrDefault("ReadPayloadBytesRate", 0D) +
                     bytesPerSec.getOrDefault("WritePayloadBytesRate", 0D)) +
                     bytesPerSec.getOrDefault("PortByteRate", 0D) +
                     bytesPerSec.getOrDefault("VM_disk_usage", 0D)+
                     bytesPerSec.getOrDefault("HyperVVM_Virt_Disk_ReadBytesPersec", 0D) +
                     bytesPerSec.getOrDefault("HyperVVM_Virt_Disk_WriteBytesPersec", 0D) +
                     bytesPerSec.getOrDefault("AIXPARTITION_in_byte_rate", 0D) +
                     bytesPerSec.getOrDefault("AIXPARTITION_out_byte_rate", 0D);
         }
         return score;
     }


    /**
     * Method for calculating scores of applications from score of hosts
     * @param hosts
     * @return Double score of application
     */
    public Double getApplicationScore(Set<NxNode> hosts) {
        Double score = 0D;

        if (hosts == null)
            return 0D;

        for (NxNode host : hosts) {
            // Hosts missing from the cached map, such as those the query did not return, add 0 and
            // lower the average.
            score = score + bytesPerSec.getOrDefault(host.getUid(), 0D);
        }
        // Mean host score. An empty set divides 0.0 by 0 and returns NaN.
        return score / hosts.size();
    }

}
