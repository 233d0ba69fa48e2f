// Stand-in for the platform's filter service request builder: which entities, then which of their attributes.
package com.vi.filtering.request;

import com.vi.filtering.dto.FilterDTO;

import java.util.List;

public class FilterRequest {
    private FilterDTO<?> filter;

    private FilterRequest() {
    }

    public static FilterRequest findEntities() {
        return new FilterRequest();
    }

    public FilterRequest matchingFilter(FilterDTO<?> filter) {
        this.filter = filter;
        return this;
    }

    public FilterAndGetAttributesRequest requestAttributes(List<String> attributes) {
        return new FilterAndGetAttributesRequest(filter, attributes);
    }
}
