// Stand-in for the AppDynamics REST SDK: one health-rule violation; the deep link comes from JSON key deepLinkUrl.
package org.appdynamics.appdrestapi.data;

import com.google.gson.annotations.SerializedName;

public class PolicyViolation {
    private long id;
    private String name;
    private String description;
    private long startTimeInMillis;
    private long endTimeInMillis;
    private String incidentStatus;
    private String severity;
    @SerializedName("deepLinkUrl")
    private String deepURL;
    private AffectedEntityDefinition affectedEntityDefinition;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public String getIncidentStatus() {
        return incidentStatus;
    }

    public String getSeverity() {
        return severity;
    }

    public String getDeepURL() {
        return deepURL;
    }

    public AffectedEntityDefinition getAffectedEntityDefinition() {
        return affectedEntityDefinition;
    }

    @Override
    public String toString() {
        return "PolicyViolation{id=" + id + ", name='" + name + "', description='" + description + "', startTimeInMillis="
                + startTimeInMillis + ", endTimeInMillis=" + endTimeInMillis + ", incidentStatus='" + incidentStatus
                + "', severity='" + severity + "', deepURL='" + deepURL + "', affectedEntityDefinition="
                + affectedEntityDefinition + "}";
    }
}
