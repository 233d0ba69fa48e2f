// Stand-in for the platform's graph model: any entity of a graph update.
package com.vi.graph;

public interface INxNode {
}
