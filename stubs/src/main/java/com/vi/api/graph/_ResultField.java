// Stand-in for the platform's graph-store result field: one value of a row.
package com.vi.api.graph;

public class _ResultField {
    private final Object value;

    public _ResultField(Object value) {
        this.value = value;
    }

    public String getStringValue() {
        return value == null ? null : String.valueOf(value);
    }

    /** The value as a Long, or null when it is null or not a whole number. */
    public Long getLongValue() {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
