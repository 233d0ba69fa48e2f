// Stand-in for the platform's graph model: a suggested application entity.
package com.vi.graph.model.app;

import com.vi.graph.NxNode;

public class NxSuggestedApplication extends NxNode {
    public NxSuggestedApplication(String key, String uid) {
        super("SuggestedApplication", key, uid);
        setCreateDefault("IgnoredOn", -1L);
        setCreateDefault("Ignore", false);
    }

    /** The ignore flag set in this update, or null. */
    public Boolean getIgnore() {
        return (Boolean) getProperty("Ignore");
    }

    public void setIgnore(boolean ignore) {
        setProperty("Ignore", ignore);
    }

    public void setIgnoredOn(long ignoredOn) {
        setProperty("IgnoredOn", ignoredOn);
    }

    public void setEndTime(long endTime) {
        setProperty("EndTime", endTime);
    }

    public String getSuggestedApplicationKey() {
        return getTypeKey();
    }

    public void setDiscoveredBy(String discoveredBy) {
        setProperty("DiscoveredBy", discoveredBy);
    }

    public void setConflict(boolean conflict) {
        setProperty("Conflict", conflict);
    }

    public void setConflictsWith(String conflictsWith) {
        setProperty("ConflictsWith", conflictsWith);
    }

    public void setConflictDiscoveredBy(String conflictDiscoveredBy) {
        setProperty("ConflictDiscoveredBy", conflictDiscoveredBy);
    }

    public void setScore(long score) {
        setProperty("Score", score);
    }
}
