// Stand-in for the platform's filter service: finds entities by their attributes and returns requested attributes.
package com.vi.filtering;

import com.vi.filtering.request.FilterAndGetAttributesRequest;

public interface FilterService {
    FilterResult executeFilter(FilterAndGetAttributesRequest request);
}
