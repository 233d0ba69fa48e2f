// Stand-in for the platform's graph model: an entity (type, key, uid) with the properties one update sets on it.
package com.vi.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An entity of a graph update. Equal by type and key. Getters read only what this update carries.
 */
public class NxNode implements INxNode {
    /** Marks a kind of edge of this node as complete: alive edges of it the update does not carry are ended. */
    public static final class IsComplete {
        public final String edgeType;      // null = any kind
        public final String neighbourType; // null = any type
        public final boolean outgoingOnly;

        public IsComplete(String edgeType, String neighbourType, boolean outgoingOnly) {
            this.edgeType = edgeType;
            this.neighbourType = neighbourType;
            this.outgoingOnly = outgoingOnly;
        }
    }

    private final String type;
    private final String key;
    private String uid;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final Map<String, Object> createDefaults = new LinkedHashMap<>();
    private final List<IsComplete> completeMarks = new ArrayList<>();

    public NxNode(String type, String key, String uid) {
        this.type = type;
        this.key = key;
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public String getTypeKey() {
        return key;
    }

    public String getTypeKeyName() {
        return type + "Key";
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayLabel() {
        return (String) properties.get("DisplayLabel");
    }

    public String getName() {
        return (String) properties.get("Name");
    }

    public NxNode setProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /** Properties this update sets (a null value removes the property). */
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /** Properties set only when the store creates the entity. */
    public Map<String, Object> getCreateDefaults() {
        return Collections.unmodifiableMap(createDefaults);
    }

    protected void setCreateDefault(String name, Object value) {
        createDefaults.put(name, value);
    }

    /** The edges going out of this node are complete in this update. */
    public void addIsComplete() {
        completeMarks.add(new IsComplete(null, null, true));
    }

    protected void addIsComplete(String edgeType, String neighbourType) {
        completeMarks.add(new IsComplete(edgeType, neighbourType, false));
    }

    public List<IsComplete> getCompleteMarks() {
        return Collections.unmodifiableList(completeMarks);
    }

    void takeUid(String otherUid) {
        if (uid == null) {
            uid = otherUid;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NxNode)) {
            return false;
        }
        NxNode other = (NxNode) o;
        return Objects.equals(type, other.type) && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, key);
    }
}
