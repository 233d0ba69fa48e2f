// Stand-in tool for the platform's graph console: runs Cypher against the graph folder (vi.graph.dir) and prints the rows.
package com.vi.graph.tools;

import com.vi.api.graph._ResultField;
import com.vi.api.graph._ResultRow;
import com.vi.graph.GraphStoreClient;
import com.vi.graph.Parameters;
import com.vi.graph.Results;
import com.vi.graph.converters.IResultsConverter;
import com.vi.graph.converters.IRowVisitor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Usage: GraphQuery "CYPHER QUERY"   or   GraphQuery -f FILE  (statements separated by lines ending in ';').
 * Prints, per statement, the column names and then each row, tab-separated. The folder must not be in use by a
 * running service (Neo4j locks it).
 */
public class GraphQuery {

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("Usage: GraphQuery \"<cypher>\" | GraphQuery -f <file>   (-Dvi.graph.dir=<folder>, default data/graph)");
            System.exit(2);
        }
        List<String> statements = new ArrayList<>();
        if ("-f".equals(args[0]) && args.length == 2) {
            String text = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
            for (String statement : text.split("(?m);\\s*$")) {
                if (!statement.trim().isEmpty()) {
                    statements.add(statement.trim());
                }
            }
        } else {
            statements.add(String.join(" ", args));
        }
        GraphStoreClient client = new GraphStoreClient();
        int failures = 0;
        for (String statement : statements) {
            try {
                Results results = client.executeCypher(statement, new Parameters());
                results.getConvertedResults(new Printer());
            } catch (RuntimeException e) {
                failures++;
                System.err.println("Failed: " + statement + "\n  " + e.getMessage());
            }
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    private static final class Printer implements IResultsConverter<Integer>, IRowVisitor {
        private int rows;

        @Override
        public void visit(Results results) {
            if (!results.getColumns().isEmpty()) {
                System.out.println(String.join("\t", results.getColumns()));
            }
        }

        @Override
        public void visit(_ResultRow row) {
            List<String> values = new ArrayList<>();
            for (_ResultField field : row.getFields()) {
                values.add(String.valueOf(field.getStringValue()));
            }
            System.out.println(String.join("\t", values));
            rows++;
        }

        @Override
        public Integer getValue() {
            System.out.println("(" + rows + " rows)");
            return rows;
        }
    }
}
