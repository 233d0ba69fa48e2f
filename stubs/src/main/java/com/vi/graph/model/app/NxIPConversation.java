// Stand-in for the platform's graph model: an IP conversation entity (Client and Server edges to IP addresses).
package com.vi.graph.model.app;

import com.vi.graph.NxNode;

public class NxIPConversation extends NxNode {
    public NxIPConversation(String key, String uid) {
        super("IPConversation", key, uid);
    }
}
