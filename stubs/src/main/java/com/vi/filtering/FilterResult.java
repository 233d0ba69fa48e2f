// Stand-in for the platform's filter service answer: one map of requested attributes per matching entity.
package com.vi.filtering;

import java.util.List;
import java.util.Map;

public class FilterResult {
    private final List<Map<String, Object>> content;

    public FilterResult(List<Map<String, Object>> content) {
        this.content = content;
    }

    public List<Map<String, Object>> getContent() {
        return content;
    }
}
