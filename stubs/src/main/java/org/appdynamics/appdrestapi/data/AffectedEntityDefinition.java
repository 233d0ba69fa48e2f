// Stand-in for the AppDynamics REST SDK: the entity a violation affects (entityType is an EntityType name).
package org.appdynamics.appdrestapi.data;

public class AffectedEntityDefinition {
    private String entityType;
    private int entityId;
    private String name;

    public String getEntityType() {
        return entityType;
    }

    public int getEntityId() {
        return entityId;
    }

    @Override
    public String toString() {
        return "AffectedEntityDefinition{entityType='" + entityType + "', entityId=" + entityId + ", name='" + name + "'}";
    }
}
