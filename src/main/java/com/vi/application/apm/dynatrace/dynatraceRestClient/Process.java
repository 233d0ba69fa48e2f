/*
 * Mutable bean for one process record: its entity id, display name, listening ports and two nested
 * relationship objects that link it to other entities by id strings. It has no logic beyond
 * accessors. A deserializer such as Gson populates it by field name, leaving absent keys null.
 * toString combines its own fields with the nested objects' own toString output for logging.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

import java.util.Arrays;

/**
 * 
 * pojo represent process input json.
 * 
 */

public class Process {
    private ProcessFromRelationships fromRelationships;

    /**
     * Ports are kept as strings exactly as received, so a caller that needs numbers must parse
     * them. The array reference is shared, not copied.
     */
    private String[] listenPorts;

    private String entityId;

    private ProcessToRelationships toRelationships;

    private String displayName;

    public ProcessFromRelationships getFromRelationships ()
    {
        return fromRelationships;
    }

    public void setFromRelationships (ProcessFromRelationships fromRelationships)
    {
        this.fromRelationships = fromRelationships;
    }

    public String[] getListenPorts ()
    {
        return listenPorts;
    }

    public void setListenPorts (String[] listenPorts)
    {
        this.listenPorts = listenPorts;
    }

    public String getEntityId ()
    {
        return entityId;
    }

    public void setEntityId (String entityId)
    {
        this.entityId = entityId;
    }

    public ProcessToRelationships getToRelationships ()
    {
        return toRelationships;
    }

    public void setToRelationships (ProcessToRelationships toRelationships)
    {
        this.toRelationships = toRelationships;
    }

    public String getDisplayName ()
    {
        return displayName;
    }

    public void setDisplayName (String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public String toString()
    {
        // listenPorts goes through Arrays.toString so each port value is shown. Null fields print
        // as the text null.
        return "Process{" +
                "fromRelationships=" + fromRelationships +
                ", listenPorts=" + Arrays.toString(listenPorts) +
                ", entityId='" + entityId + '\'' +
                ", toRelationships=" + toRelationships +
                ", displayName='" + displayName + '\'' +
                '}';
    }
}
