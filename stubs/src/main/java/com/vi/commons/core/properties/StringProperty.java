// Stand-in for the platform's string-valued service property.
package com.vi.commons.core.properties;

public class StringProperty extends Property<String> {
    public StringProperty(String name, String defaultValue) {
        super(name, defaultValue);
    }
}
