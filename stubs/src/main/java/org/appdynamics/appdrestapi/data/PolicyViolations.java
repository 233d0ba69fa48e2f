// Stand-in for the AppDynamics REST SDK: list wrapper of the controller's JSON array answer.
package org.appdynamics.appdrestapi.data;

import java.util.List;

public class PolicyViolations {
    private final List<PolicyViolation> items;

    public PolicyViolations(List<PolicyViolation> items) {
        this.items = items;
    }

    public List<PolicyViolation> getPolicyViolations() {
        return items;
    }
}
