// Stand-in for the platform's graph model: an application entity.
package com.vi.graph.model.app;

import com.vi.graph.NxNode;

public class NxApplication extends NxNode {
    public NxApplication(String key, String uid) {
        super("Application", key, uid);
        setCreateDefault("IgnoredOn", -1L);
    }

    public void setConflictKey(String conflictKey) {
        setProperty("ConflictKey", conflictKey);
    }

    /** The conflict key set in this update, or null. */
    public String getConflictKey() {
        return (String) getProperty("ConflictKey");
    }

    public void setCriticality(String criticality) {
        setProperty("Criticality", criticality);
    }

    /** This update carries all edges of that kind between this application and entities of that type. */
    public void addIsComplete(String entityType, ApplicationsModelBuilder.EdgeTypes edgeType) {
        addIsComplete(edgeType.name(), entityType);
    }
}
