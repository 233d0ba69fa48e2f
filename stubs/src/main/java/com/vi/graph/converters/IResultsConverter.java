// Stand-in for the platform's graph-store result converter: turns a query result into a value.
package com.vi.graph.converters;

import com.vi.graph.Results;

public interface IResultsConverter<T> {
    void visit(Results results);

    T getValue();
}
