// Stand-in for the platform's graph-store query result: the rows of one Cypher query, handed to a converter.
package com.vi.graph;

import com.vi.api.graph._ResultRow;
import com.vi.graph.converters.IResultsConverter;
import com.vi.graph.converters.IRowVisitor;

import java.util.Collections;
import java.util.List;

public class Results {
    private final List<String> columns;
    private final List<_ResultRow> rows;

    Results(List<String> columns, List<_ResultRow> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public List<String> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    public <T> T getConvertedResults(IResultsConverter<T> converter) {
        converter.visit(this);
        if (converter instanceof IRowVisitor) {
            for (_ResultRow row : rows) {
                ((IRowVisitor) converter).visit(row);
            }
        }
        return converter.getValue();
    }
}
