// Stand-in for the AppDynamics REST SDK: one name/value property.
package org.appdynamics.appdrestapi.data;

public class NameValue {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
