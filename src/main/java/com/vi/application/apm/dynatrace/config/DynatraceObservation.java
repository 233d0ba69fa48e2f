/*
 * Holds one discovered application, its id and name, and the set of hosts observed for it.
 * Equality and hash code depend on appId alone, so two observations with the same appId but
 * different host sets count as the same object in sets and maps.
 */
package com.vi.application.apm.dynatrace.config;

import com.vi.application.common.discovery.config.DiscoveredHostObservation;
import com.vi.application.common.discovery.config.IPConversation;

import java.util.HashSet;
import java.util.Set;

public class DynatraceObservation {

    private String appId;
    private String appName;
    /**
     * The two-argument constructor backs this with a new HashSet. The three-argument constructor
     * and the setter store whatever set is passed, by reference, which may be null.
     */
    private Set<DiscoveredHostObservation> dynatraceHosts;

    public DynatraceObservation(String appId, String appName){
        this.appId=appId;
        this.appName=appName;
        dynatraceHosts=new HashSet<DiscoveredHostObservation>();
    }

    public DynatraceObservation(String appId, String appName,Set<DiscoveredHostObservation> observations) {
        this.appId = appId;
        this.appName = appName;
        this.dynatraceHosts = observations;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Set<DiscoveredHostObservation> getDiscoveredHostObservations() {
        return dynatraceHosts;
    }

    public void setDiscoveredHostObservations(Set<DiscoveredHostObservation> dynatraceHosts) {
        this.dynatraceHosts = dynatraceHosts;
    }

    /**
     * Adds to the current set, which must be non-null. It passes empty strings for the two
     * arguments between agentVersion and hostRequirements.
     */
    public void addHost(String hostId,String displayName,String agentVersion,Set<String> ipAddresses,Set<String> hostRequirements,Set<IPConversation> ipConversations){
        dynatraceHosts.add(new DiscoveredHostObservation(hostId,displayName,agentVersion,"","",hostRequirements,ipAddresses,ipConversations));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DynatraceObservation that = (DynatraceObservation) o;

        // Changing appId after the object is in a hash-based collection leaves it filed under the
        // old hash.
        return appId != null ? appId.equals(that.appId) : that.appId == null;

    }

    @Override
    public int hashCode() {
        return appId != null ? appId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DynatraceObservation{" +
                "appId='" + appId + '\'' +
                ", appName='" + appName + '\'' +
                ", dynatraceHosts=" + dynatraceHosts +
                '}';
    }
}
