// Stand-in for the AppDynamics REST SDK: a backend's properties; JSON an array [{"name": "Host", "value": "db1"}, ...] (or {"properties": [...]}).
package org.appdynamics.appdrestapi.data;

import java.util.List;

public class NameValues {
    private final List<NameValue> properties;

    public NameValues(List<NameValue> properties) {
        this.properties = properties;
    }

    public List<NameValue> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return String.valueOf(properties);
    }
}
