/*
 * Mutable bean for one host record from a JSON response. It holds naming and identity strings, OS
 * details, IP addresses, an agent version object and two nested relationship objects. It has no
 * logic beyond accessors. A reflective binder such as Gson fills it by field name, so renaming a
 * field changes which JSON key it reads. Any field whose key is absent stays null.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

import java.util.Arrays;

/**
 * 
 * pojo represent host input json.
 * 
 */
public class Host {
	private String osVersion;

	private String discoveredName;

	/**
	 * May be null when the input has no fromRelationships key. The same holds for toRelationships
	 * and agentVersion, and toString then prints null for them.
	 */
	private HostFromRelationships fromRelationships;

	private String entityId;

	private HostToRelationships toRelationships;

	private String osType;

	private String displayName;

	/**
	 * The getter and setter hand over the same array reference without copying it, so a caller
	 * that edits the returned array changes this host's state.
	 */
	private String[] ipAddresses;

	private AgentVersion agentVersion;

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getDiscoveredName() {
		return discoveredName;
	}

	public void setDiscoveredName(String discoveredName) {
		this.discoveredName = discoveredName;
	}

	public HostFromRelationships getFromRelationships() {
		return fromRelationships;
	}

	public void setFromRelationships(HostFromRelationships fromRelationships) {
		this.fromRelationships = fromRelationships;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public HostToRelationships getToRelationships() {
		return toRelationships;
	}

	public void setToRelationships(HostToRelationships toRelationships) {
		this.toRelationships = toRelationships;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String[] getIpAddresses() {
		return ipAddresses;
	}

	public void setIpAddresses(String[] ipAddresses) {
		this.ipAddresses = ipAddresses;
	}

	public AgentVersion getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(AgentVersion agentVersion) {
		this.agentVersion = agentVersion;
	}

	@Override
	public String toString() {
		// Strings are wrapped in single quotes, and ipAddresses is listed element by element. The
		// nested relationship and agentVersion objects are rendered by their own toString.
		return "Host{" + "osVersion='" + osVersion + '\'' + ", discoveredName='" + discoveredName + '\''
				+ ", fromRelationships=" + fromRelationships + ", entityId='" + entityId + '\'' + ", toRelationships="
				+ toRelationships + ", osType='" + osType + '\'' + ", displayName='" + displayName + '\''
				+ ", ipAddresses=" + Arrays.toString(ipAddresses) + ", agentVersion=" + agentVersion + '}';
	}
}
