// Stand-in for the platform's graph model: a tier entity (applications are its Members).
package com.vi.graph.model.app;

import com.vi.graph.NxNode;

public class NxTier extends NxNode {
    public NxTier(String key, String uid) {
        super("Tier", key, uid);
    }
}
