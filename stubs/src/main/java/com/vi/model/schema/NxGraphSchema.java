// Stand-in for the platform's graph schema: the entity types (labels) an update may hold.
package com.vi.model.schema;

import java.util.Collections;
import java.util.List;

public class NxGraphSchema {
    private final List<String> entityTypes;

    public NxGraphSchema(List<String> entityTypes) {
        this.entityTypes = entityTypes;
    }

    public List<String> getEntityTypes() {
        return Collections.unmodifiableList(entityTypes);
    }
}
