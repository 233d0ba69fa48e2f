// Stand-in for the AppDynamics REST SDK: list wrapper of the controller's JSON array answer.
package org.appdynamics.appdrestapi.data;

import java.util.List;

public class Nodes {
    private final List<Node> items;

    public Nodes(List<Node> items) {
        this.items = items;
    }

    public List<Node> getNodes() {
        return items;
    }
}
