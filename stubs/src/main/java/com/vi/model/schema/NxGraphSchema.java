// Stand-in for the platform's graph schema: the entity types (labels) and edge types an update may hold.
package com.vi.model.schema;

import java.util.Collections;
import java.util.List;

public class NxGraphSchema {
    private final List<String> entityTypes;
    private final List<String> edgeTypes;

    public NxGraphSchema(List<String> entityTypes, List<String> edgeTypes) {
        this.entityTypes = entityTypes;
        this.edgeTypes = edgeTypes;
    }

    public List<String> getEntityTypes() {
        return Collections.unmodifiableList(entityTypes);
    }

    public List<String> getEdgeTypes() {
        return Collections.unmodifiableList(edgeTypes);
    }
}
