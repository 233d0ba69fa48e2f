// Stand-in for the platform's graph-store row visitor: sees each row of a query result.
package com.vi.graph.converters;

import com.vi.api.graph._ResultRow;

public interface IRowVisitor {
    void visit(_ResultRow row);
}
