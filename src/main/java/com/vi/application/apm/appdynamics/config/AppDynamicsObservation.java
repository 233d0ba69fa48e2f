/*
 * Holds what discovery found for one application: its id, its name and a mutable set of hosts.
 * Equality and hash code use only appId, so two observations with the same id but different names
 * or hosts count as equal. The hosts set starts empty or is the caller's own set, and addHost
 * appends to it directly.
 */
package com.vi.application.apm.appdynamics.config;

import java.util.HashSet;
import java.util.Set;

public class AppDynamicsObservation {
    private String appId;
    private String appName;
    private Set<AppDynamicsHost> appDynamicsHosts;

    public AppDynamicsObservation(String appId, String appName) {
        this.appId = appId;
        this.appName = appName;
        this.appDynamicsHosts = new HashSet<>();
    }

    /**
     * Keeps the given set itself rather than a copy, so a null set here makes addHost throw.
     */
    public AppDynamicsObservation(String appId, String appName, Set<AppDynamicsHost> appDynamicsHosts) {
        this.appId = appId;
        this.appName = appName;
        this.appDynamicsHosts = appDynamicsHosts;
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

    public Set<AppDynamicsHost> getAppDynamicsHosts() {
        return appDynamicsHosts;
    }

    public void setAppDynamicsHosts(Set<AppDynamicsHost> appDynamicsHosts) {
        this.appDynamicsHosts = appDynamicsHosts;
    }

    public void addHost(String hostId, String hostname, String osVersion, Set<String> ipAddresses, Set<String> components) {
        // Passes an empty string as the fourth argument, and passes components before ipAddresses,
        // which is the reverse of this method's parameter order.
        appDynamicsHosts.add(new AppDynamicsHost(hostId, hostname, osVersion, "", components, ipAddresses));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AppDynamicsObservation that = (AppDynamicsObservation) o;

        return appId != null ? appId.equals(that.appId) : that.appId == null;
    }

    @Override
    public int hashCode() {
        return appId != null ? appId.hashCode() : 0;
    }
}
