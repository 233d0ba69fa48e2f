// Stand-in for the platform's graph model: an IP address entity.
package com.vi.graph.model.common;

import com.vi.graph.NxNode;

public class NxIPAddress extends NxNode {
    public NxIPAddress(String key, String uid) {
        super("IPAddress", key, uid);
    }
}
