// Stand-in for the AppDynamics REST SDK: one backend (exit point) of an application.
package org.appdynamics.appdrestapi.data;

public class Backend {
    private int id;
    private String name;
    private String exitPointType;
    private int tierId;
    private NameValues properties;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExitPointType() {
        return exitPointType;
    }

    public int getTierId() {
        return tierId;
    }

    public NameValues getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "Backend{id=" + id + ", name='" + name + "', exitPointType='" + exitPointType + "', tierId=" + tierId
                + ", properties=" + properties + "}";
    }
}
