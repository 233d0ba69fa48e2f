// Stand-in for the platform's application graph model builder: collects entities and edges into one graph update.
package com.vi.graph.model.app;

import com.vi.graph.INxNode;
import com.vi.graph.NxGraphUpdate;
import com.vi.graph.NxNode;
import com.vi.graph.util.EntityType;
import com.vi.model.schema.NxGraphSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * Entities are kept once per type and key: asking again for the same entity returns the node already in the update.
 * Entities made by a new* method are alive (EndTime Long.MAX_VALUE) once published; update* ones keep their EndTime.
 */
public class ApplicationsModelBuilder {

    public enum EdgeTypes {
        ChildEntity, Member, Client, Server
    }

    private final NxGraphUpdate update;

    protected ApplicationsModelBuilder(NxGraphUpdate.Metadata metadata) {
        this.update = new NxGraphUpdate(metadata);
    }

    public static NxGraphSchema getGraphSchema() {
        List<String> entityTypes = new ArrayList<>();
        for (EntityType type : EntityType.values()) {
            entityTypes.add(type.name());
        }
        return new NxGraphSchema(entityTypes);
    }

    public NxGraphUpdate getUpdate() {
        return update;
    }

    public NxSuggestedApplication newSuggestedApplication(String key) {
        return alive(register(new NxSuggestedApplication(key, null)));
    }

    public NxApplication updateApplication(String key, String uid) {
        return register(new NxApplication(key, uid));
    }

    public NxNode updateHost(String key, String uid) {
        return register(new NxNode(EntityType.Host.name(), key, uid));
    }

    public NxNode updateVirtualMachine(String key, String uid) {
        return register(new NxNode(EntityType.VirtualMachine.name(), key, uid));
    }

    public NxNode updateHyperVVM(String key, String uid) {
        return register(new NxNode(EntityType.HyperVVM.name(), key, uid));
    }

    public NxNode updatePartition(String key, String uid) {
        return register(new NxNode(EntityType.Partition.name(), key, uid));
    }

    /** The node this update holds for the entity (the given one if it is new to the update). */
    @SuppressWarnings("unchecked")
    protected <T extends NxNode> T register(T node) {
        return (T) update.addNode(node);
    }

    /** Marks the entity as existing now, unless this update already ends it. */
    protected <T extends NxNode> T alive(T node) {
        if (node.getProperty("EndTime") == null) {
            node.setProperty("EndTime", Long.MAX_VALUE);
        }
        return node;
    }

    protected void addEdge(INxNode from, EdgeTypes type, INxNode to) {
        update.addEdge(from, type.name(), to);
    }
}
