// Stand-in for the platform's filter service request: a filter, the attributes to return, and the time condition.
package com.vi.filtering.request;

import com.vi.filtering.dto.FilterDTO;

import java.util.List;

public class FilterAndGetAttributesRequest {
    private final FilterDTO<?> filter;
    private final List<String> attributes;
    private boolean currentOnly = true;

    FilterAndGetAttributesRequest(FilterDTO<?> filter, List<String> attributes) {
        this.filter = filter;
        this.attributes = attributes;
    }

    /** Entities alive now or ended. */
    public FilterAndGetAttributesRequest existedAtAnyTime() {
        currentOnly = false;
        return this;
    }

    /** Entities alive now (EndTime later than now). */
    public FilterAndGetAttributesRequest existingCurrently() {
        currentOnly = true;
        return this;
    }

    public FilterDTO<?> getFilter() {
        return filter;
    }

    public List<String> getAttributes() {
        return attributes;
    }

    public boolean isCurrentOnly() {
        return currentOnly;
    }
}
