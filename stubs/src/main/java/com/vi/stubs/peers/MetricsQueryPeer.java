// Stand-in for the platform's metrics query service: answers from a JSON file of entity uid -> metric name -> value.
package com.vi.stubs.peers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vi.api.metrixservicequery.AlarmOperatorFilter;
import com.vi.api.metrixservicequery.CommonRequestDTO;
import com.vi.api.metrixservicequery.DataRequestDTO;
import com.vi.api.metrixservicequery.EntityIdentifierDTO;
import com.vi.api.metrixservicequery.EntityMetricsData;
import com.vi.api.metrixservicequery.FilterDTO;
import com.vi.api.metrixservicequery.MetrixQueryService;
import com.vi.commons.thrift.ThriftService;
import com.vi.commons.thrift.ThriftUtil;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class MetricsQueryPeer implements MetrixQueryService.Iface, ThriftService {
    private static final Logger logger = LogManager.getLogger(MetricsQueryPeer.class);

    /** One entry per asked entity id found in the file, holding the asked metrics it has (all of them when none is asked). */
    @Override
    public List<EntityMetricsData> getEntitiesForTimeRangeV3(CommonRequestDTO request, EntityIdentifierDTO entities, DataRequestDTO data,
                                                            FilterDTO filter, AlarmOperatorFilter alarmFilter) throws TException {
        Map<String, Map<String, Double>> file = readFile();
        List<String> ids = entities == null || entities.getEntityIds() == null ? Collections.emptyList() : entities.getEntityIds();
        List<String> metrics = data == null ? null : data.getMetrics();
        List<EntityMetricsData> result = new ArrayList<>();
        for (String id : new LinkedHashSet<>(ids)) {
            Map<String, Double> values = file.get(id);
            if (values == null) {
                continue;
            }
            Map<String, Double> asked = new HashMap<>();
            values.forEach((metric, value) -> {
                if (value != null && (metrics == null || metrics.contains(metric))) {
                    asked.put(metric, value);
                }
            });
            result.add(new EntityMetricsData(id, asked));
        }
        logger.info("MetrixQueryService.getEntitiesForTimeRangeV3 {} entities={} metrics={} -> {}", request, ids, metrics, result);
        return result;
    }

    /** Setting vi.metrics.file (default data/metrics.json), read on every call; a missing file means no data; an unreadable one fails the call (the client gets an internal error). */
    private Map<String, Map<String, Double>> readFile() throws TException {
        Path path = Paths.get(System.getProperty("vi.metrics.file", "data/metrics.json"));
        if (!Files.exists(path)) {
            logger.info("Metrics file {} does not exist: no data", path.toAbsolutePath());
            return Collections.emptyMap();
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            Map<String, Map<String, Double>> content = new Gson().fromJson(reader, new TypeToken<Map<String, Map<String, Double>>>() {}.getType());
            return content == null ? Collections.emptyMap() : content;
        } catch (IOException | RuntimeException e) {
            throw new TException("Cannot read metrics file " + path, e);
        }
    }

    @Override
    public TProcessor getProcessor() {
        return new MetrixQueryService.Processor<>(this);
    }

    @Override
    public int getPort() {
        return ThriftUtil.getPort(MetrixQueryService.Iface.class);
    }
}
