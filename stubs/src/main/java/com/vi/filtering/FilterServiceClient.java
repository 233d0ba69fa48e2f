// Stand-in for the platform's filter service client: answers filter requests from the embedded Neo4j store by parameterised Cypher.
package com.vi.filtering;

import com.vi.filtering.dto.FilterDTO;
import com.vi.filtering.request.FilterAndGetAttributesRequest;
import com.vi.graph.EmbeddedGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

public class FilterServiceClient implements FilterService {
    private static final FilterServiceClient INSTANCE = new FilterServiceClient();
    private static final String ENTITY_TYPE = "EntityType";

    private FilterServiceClient() {
    }

    public static FilterServiceClient getInstance() {
        return INSTANCE;
    }

    @Override
    public FilterResult executeFilter(FilterAndGetAttributesRequest request) {
        Map<String, Object> params = new HashMap<>();
        StringBuilder cypher = new StringBuilder("MATCH (n) WHERE ").append(condition(request.getFilter(), params));
        if (request.isCurrentOnly()) {
            cypher.append(" AND n.EndTime > timestamp()");
        }
        List<String> attributes = request.getAttributes();
        cypher.append(" RETURN ");
        for (int i = 0; i < attributes.size(); i++) {
            cypher.append(i > 0 ? ", " : "");
            if (ENTITY_TYPE.equals(attributes.get(i))) {
                cypher.append("head(labels(n)) AS r").append(i);
            } else {
                params.put("r" + i, attributes.get(i));
                cypher.append("n[$r").append(i).append("] AS r").append(i);
            }
        }
        List<Map<String, Object>> content = new ArrayList<>();
        GraphDatabaseService db = EmbeddedGraph.get();
        try (Transaction tx = db.beginTx(); Result result = db.execute(cypher.toString(), params)) {
            while (result.hasNext()) {
                Map<String, Object> row = result.next();
                Map<String, Object> entity = new LinkedHashMap<>();
                for (int i = 0; i < attributes.size(); i++) {
                    entity.put(attributes.get(i), EmbeddedGraph.plain(row.get("r" + i)));
                }
                content.add(entity);
            }
            tx.success();
        }
        return new FilterResult(content);
    }

    private static String condition(FilterDTO<?> filter, Map<String, Object> params) {
        if (filter == null) {
            return "true";
        }
        switch (filter.getKind()) {
            case AND:
                List<String> parts = new ArrayList<>();
                for (FilterDTO<?> child : filter.getChildren()) {
                    parts.add(condition(child, params));
                }
                return parts.isEmpty() ? "true" : "(" + String.join(" AND ", parts) + ")";
            case PROPERTY:
                FilterDTO<?> test = filter.getChildren().get(0);
                if (test.getKind() != FilterDTO.Kind.EQ) {
                    throw new IllegalArgumentException("Only eq conditions are supported on attribute " + filter.getAttribute());
                }
                String value = "v" + params.size();
                params.put(value, test.getValue());
                if (ENTITY_TYPE.equals(filter.getAttribute())) {
                    return "$" + value + " IN labels(n)";
                }
                String name = "a" + params.size();
                params.put(name, filter.getAttribute());
                return "n[$" + name + "] = $" + value;
            default:
                throw new IllegalArgumentException("An eq condition must be under an attribute");
        }
    }
}
