// Stand-in for the platform's typed service property: a default value, overridden by the Java system property of the same name.
package com.vi.commons.core.properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The value type is that of the default: Long, Double, Boolean or String. */
public class Property<T> {
    private static final Logger logger = LogManager.getLogger(Property.class);

    private final String name;
    private final T defaultValue;

    public Property(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /** The system property {@code name} parsed to the default's type; the default when unset or unparsable. */
    @SuppressWarnings("unchecked")
    public T getValue() {
        String raw = System.getProperty(name);
        if (raw == null) {
            return defaultValue;
        }
        try {
            Object v;
            if (defaultValue instanceof Long) {
                v = Long.valueOf(raw.trim());
            } else if (defaultValue instanceof Double) {
                v = Double.valueOf(raw.trim());
            } else if (defaultValue instanceof Boolean) {
                v = Boolean.valueOf(raw.trim());
            } else {
                v = raw;
            }
            return (T) v;
        } catch (NumberFormatException e) {
            logger.warn("Property {} has an unparsable value '{}', using default {}", name, raw, defaultValue);
            return defaultValue;
        }
    }
}
