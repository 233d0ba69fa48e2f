// Stand-in for the platform's graph-store result row: the fields of one row, in the order of the return clause.
package com.vi.api.graph;

import java.util.List;

public class _ResultRow {
    private final List<_ResultField> fields;

    public _ResultRow(List<_ResultField> fields) {
        this.fields = fields;
    }

    public List<_ResultField> getFields() {
        return fields;
    }
}
