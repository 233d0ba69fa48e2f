// Stand-in for the AppDynamics REST SDK: list wrapper of the controller's JSON array answer.
package org.appdynamics.appdrestapi.data;

import java.util.List;

public class Applications {
    private final List<Application> items;

    public Applications(List<Application> items) {
        this.items = items;
    }

    public List<Application> getApplications() {
        return items;
    }
}
