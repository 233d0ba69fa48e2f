// Stand-in for the platform's graph-store query parameters: named values bound into a Cypher query.
package com.vi.graph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Parameters {
    private final Map<String, Object> values = new HashMap<>();

    public Parameters addStrings(String name, List<String> strings) {
        values.put(name, strings);
        return this;
    }

    Map<String, Object> asMap() {
        return values;
    }
}
