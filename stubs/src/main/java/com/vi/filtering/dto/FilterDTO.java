// Stand-in for the platform's filter service condition: a property test (eq) or a conjunction (and) of them.
package com.vi.filtering.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FilterDTO<T> {
    public enum Kind { PROPERTY, EQ, AND }

    private final Kind kind;
    private final String attribute;
    private final Object value;
    private final List<FilterDTO<?>> children;

    private FilterDTO(Kind kind, String attribute, Object value, List<FilterDTO<?>> children) {
        this.kind = kind;
        this.attribute = attribute;
        this.value = value;
        this.children = children;
    }

    /** The named attribute ("EntityType" = the entity's type) satisfies the condition. */
    public static <T> FilterDTO<T> property(String attribute, FilterDTO<T> condition) {
        return new FilterDTO<>(Kind.PROPERTY, attribute, null, Collections.singletonList(condition));
    }

    public static <T> FilterDTO<T> eq(T value) {
        return new FilterDTO<>(Kind.EQ, null, value, Collections.emptyList());
    }

    public static FilterDTO<Object> and(FilterDTO<?>... filters) {
        return new FilterDTO<>(Kind.AND, null, null, Arrays.asList(filters));
    }

    public Kind getKind() {
        return kind;
    }

    public String getAttribute() {
        return attribute;
    }

    public Object getValue() {
        return value;
    }

    public List<FilterDTO<?>> getChildren() {
        return children;
    }
}
