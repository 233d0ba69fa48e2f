// Stand-in for the AppDynamics REST SDK: one business transaction of an application.
package org.appdynamics.appdrestapi.data;

public class BusinessTransaction {
    private int id;
    private String name;
    private int tierId;

    public String getName() {
        return name;
    }

    public int getTierId() {
        return tierId;
    }
}
