// Stand-in for the platform's graph-store query client: runs Cypher unchanged on the embedded Neo4j store.
package com.vi.graph;

import com.vi.api.graph._ResultField;
import com.vi.api.graph._ResultRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

public class GraphStoreClient {

    public GraphStoreClient() {
    }

    /** Runs the query in its own transaction (committed, so writing queries work too) and keeps all rows. */
    public Results executeCypher(String cypher, Parameters parameters) {
        GraphDatabaseService db = EmbeddedGraph.get();
        try (Transaction tx = db.beginTx();
             Result result = db.execute(cypher, parameters == null ? new Parameters().asMap() : parameters.asMap())) {
            List<String> columns = new ArrayList<>(result.columns());
            List<_ResultRow> rows = new ArrayList<>();
            while (result.hasNext()) {
                Map<String, Object> row = result.next();
                List<_ResultField> fields = new ArrayList<>();
                for (String column : columns) {
                    fields.add(new _ResultField(EmbeddedGraph.plain(row.get(column))));
                }
                rows.add(new _ResultRow(fields));
            }
            tx.success();
            return new Results(columns, rows);
        }
    }
}
