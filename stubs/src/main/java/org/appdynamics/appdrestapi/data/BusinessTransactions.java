// Stand-in for the AppDynamics REST SDK: list wrapper of the controller's JSON array answer.
package org.appdynamics.appdrestapi.data;

import java.util.List;

public class BusinessTransactions {
    private final List<BusinessTransaction> items;

    public BusinessTransactions(List<BusinessTransaction> items) {
        this.items = items;
    }

    public List<BusinessTransaction> getBusinessTransactions() {
        return items;
    }
}
