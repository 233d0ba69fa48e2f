package com.vi.application.apm.appdynamics.config;

import java.util.Objects;
import java.util.Set;

/**
 * One machine that AppDynamics reports for an application, either a node's machine or a backend's
 * host. Equality and hash code use all fields, so the same machine reported twice with the same
 * details is kept once in a set.
 */
public class AppDynamicsHost {
    private String hostId;
    private String hostname;
    private String osVersion;
    private String role;
    private Set<String> components;
    private Set<String> ipAddresses;

    /**
     * Components come before ipAddresses, in the order of DiscoveredHostObservation. The sets are
     * kept as given, not copied.
     */
    public AppDynamicsHost(String hostId, String hostname, String osVersion, String role,
                           Set<String> components, Set<String> ipAddresses) {
        this.hostId = hostId;
        this.hostname = hostname;
        this.osVersion = osVersion;
        this.role = role;
        this.components = components;
        this.ipAddresses = ipAddresses;
    }

    public String getHostId() {
        return hostId;
    }

    public String getHostname() {
        return hostname;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Set<String> getComponents() {
        return components;
    }

    public Set<String> getIpAddresses() {
        return ipAddresses;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AppDynamicsHost that = (AppDynamicsHost) o;

        return Objects.equals(hostId, that.hostId) && Objects.equals(hostname, that.hostname)
                && Objects.equals(osVersion, that.osVersion) && Objects.equals(role, that.role)
                && Objects.equals(components, that.components) && Objects.equals(ipAddresses, that.ipAddresses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostId, hostname, osVersion, role, components, ipAddresses);
    }

    @Override
    public String toString() {
        return "AppDynamicsHost{" +
                "hostId='" + hostId + '\'' +
                ", hostname='" + hostname + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", role='" + role + '\'' +
                ", components=" + components +
                ", ipAddresses=" + ipAddresses +
                '}';
    }
}
