// Stand-in for the AppDynamics REST SDK: list wrapper of the controller's JSON array answer.
package org.appdynamics.appdrestapi.data;

import java.util.List;

public class Backends {
    private final List<Backend> items;

    public Backends(List<Backend> items) {
        this.items = items;
    }

    public List<Backend> getBackend() {
        return items;
    }
}
