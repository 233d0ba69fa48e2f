/*
 * Holds the findings of one discovery about one host in a mutable bean. Each collection field is
 * never null: the field initializers, the constructors and the setters all replace a null with a
 * new empty HashSet. Both multi-argument constructors route the collections through the setters,
 * so they follow the same rule. macAddress is set only through its setter.
 */
package com.vi.application.common.discovery.config;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * What one discovery found on one host: identity, OS, role, components, addresses, conversations
 * and FC port WWNs.
 * <p>
 * The collections start empty, and a null given to a constructor or setter is stored as an empty
 * set. Setters keep the given set itself and getters return the stored set, so a caller that
 * changes the set afterwards changes the observation too.
 * <p>
 * Equality and hash code use every field. An observation that sits in a hash set must therefore
 * not be changed until it is taken out again.
 */
public class DiscoveredHostObservation {
    private String hostId;
    private String hostname;
    private String osVersion;
    private String role;
    private String domain;
    private String macAddress;
    /**
     * Every collection starts empty, so the getters never return null even on a bean built with
     * the no-argument constructor.
     */
    private Set<String> components = new HashSet<>();
    private Set<String> ipAddresses = new HashSet<>();
    private Set<IPConversation> ipConversations = new HashSet<>();
    private Set<String> wwns = new HashSet<>();

    /**
     * Leaves every String field null and every collection empty, to be filled in through the
     * setters.
     */
    public DiscoveredHostObservation() {
    }

    /**
     * Note the order: components come before ipAddresses.
     */
    public DiscoveredHostObservation(String hostId, String hostname, String osVersion, String role, String domain,
                                     Set<String> components, Set<String> ipAddresses, Set<IPConversation> ipConversations) {
        this.hostId = hostId;
        this.hostname = hostname;
        this.osVersion = osVersion;
        this.role = role;
        this.domain = domain;
        // Going through the setters applies the null-to-empty rule in this constructor as well.
        setComponents(components);
        setIpAddresses(ipAddresses);
        setIpConversations(ipConversations);
    }

    public DiscoveredHostObservation(String hostId, String hostname, String osVersion, String role, String domain,
                                     Set<String> components, Set<String> ipAddresses, Set<IPConversation> ipConversations,
                                     Set<String> wwns) {
        // Delegating first keeps the eight-argument rules in one place; only wwns is added
        // afterwards.
        this(hostId, hostname, osVersion, role, domain, components, ipAddresses, ipConversations);
        setWwns(wwns);
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Set<String> getComponents() {
        return components;
    }

    public void setComponents(Set<String> components) {
        // Each collection setter stores the caller's set itself, or a fresh empty set for null.
        this.components = components != null ? components : new HashSet<>();
    }

    public Set<String> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<String> ipAddresses) {
        this.ipAddresses = ipAddresses != null ? ipAddresses : new HashSet<>();
    }

    public Set<IPConversation> getIpConversations() {
        return ipConversations;
    }

    public void setIpConversations(Set<IPConversation> ipConversations) {
        this.ipConversations = ipConversations != null ? ipConversations : new HashSet<>();
    }

    public Set<String> getWwns() {
        return wwns;
    }

    public void setWwns(Set<String> wwns) {
        this.wwns = wwns != null ? wwns : new HashSet<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        DiscoveredHostObservation that = (DiscoveredHostObservation) o;

        // Because the setters never store null, a set that was passed as null and an empty set
        // compare as equal.
        return Objects.equals(hostId, that.hostId) && Objects.equals(hostname, that.hostname)
                && Objects.equals(osVersion, that.osVersion) && Objects.equals(role, that.role)
                && Objects.equals(domain, that.domain) && Objects.equals(macAddress, that.macAddress)
                && Objects.equals(components, that.components) && Objects.equals(ipAddresses, that.ipAddresses)
                && Objects.equals(ipConversations, that.ipConversations) && Objects.equals(wwns, that.wwns);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal observations hash alike; the set fields hash by
        // their contents.
        return Objects.hash(hostId, hostname, osVersion, role, domain, macAddress, components, ipAddresses,
                ipConversations, wwns);
    }

    @Override
    public String toString() {
        return "DiscoveredHostObservation{" +
                "hostId='" + hostId + '\'' +
                ", hostname='" + hostname + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", role='" + role + '\'' +
                ", domain='" + domain + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", components=" + components +
                ", ipAddresses=" + ipAddresses +
                ", ipConversations=" + ipConversations +
                ", wwns=" + wwns +
                '}';
    }
}
