// Stand-in for the platform collector's update metadata: how complete a discovery update is.
package com.vi.collector;

public interface IUpdateMetadata {
    enum DiscoveryType {
        Partial
    }
}
