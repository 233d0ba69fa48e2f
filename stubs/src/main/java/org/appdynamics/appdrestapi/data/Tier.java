// Stand-in for the AppDynamics REST SDK: one tier of an application.
package org.appdynamics.appdrestapi.data;

public class Tier {
    private int id;
    private String name;

    public String getName() {
        return name;
    }
}
