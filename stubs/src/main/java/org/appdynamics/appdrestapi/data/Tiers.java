// Stand-in for the AppDynamics REST SDK: list wrapper of the controller's JSON array answer.
package org.appdynamics.appdrestapi.data;

import java.util.List;

public class Tiers {
    private final List<Tier> items;

    public Tiers(List<Tier> items) {
        this.items = items;
    }

    public List<Tier> getTiers() {
        return items;
    }
}
