// Stand-in for the AppDynamics REST SDK: one application of GET /controller/rest/applications.
package org.appdynamics.appdrestapi.data;

public class Application {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
