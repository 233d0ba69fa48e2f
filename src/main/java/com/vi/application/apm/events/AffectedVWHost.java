/*
 * Holds four text values that identify one affected host: its type, a key name, a key value and an
 * entity UID. The constructor sets all four, and setters can change each one later. Equality, hash
 * code and the text form all use the same four fields. Two instances with matching fields count as
 * equal, so the class can serve as a set member or map key.
 */
package com.vi.application.apm.events;

import java.util.Objects;

public class AffectedVWHost {

	/**
	 * The fields have package access, so other classes in this package can read or write them
	 * directly, bypassing the setters.
	 */
	String hostType;
	String hostTypeKeyName;
	String hostTypeKeyValue;
	String entityUID;

	public AffectedVWHost(String hostType, String hostTypeKeyName, String hostTypeKeyValue, String entityUID) {
		this.hostType = hostType;
		this.hostTypeKeyName = hostTypeKeyName;
		this.hostTypeKeyValue = hostTypeKeyValue;
		this.entityUID = entityUID;
	}

	public String getEntityUID() {
		return entityUID;
	}

	public void setEntityUID(String entityUID) {
		this.entityUID = entityUID;
	}

	public String getHostType() {
		return hostType;
	}

	public void setHostType(String hostType) {
		this.hostType = hostType;
	}

	public String getHostTypeKeyName() {
		return hostTypeKeyName;
	}

	public void setHostTypeKeyName(String hostTypeKeyName) {
		this.hostTypeKeyName = hostTypeKeyName;
	}

	public String getHostTypeKeyValue() {
		return hostTypeKeyValue;
	}

	public void setHostTypeKeyValue(String hostTypeKeyValue) {
		this.hostTypeKeyValue = hostTypeKeyValue;
	}

	@Override
	public String toString() {
		return "AffectedVWHost{" +
				"hostType='" + hostType + '\'' +
				", hostTypeKeyName='" + hostTypeKeyName + '\'' +
				", hostTypeKeyValue='" + hostTypeKeyValue + '\'' +
				", entityUID='" + entityUID + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass() rather than using instanceof means a subclass instance is never
		// equal to a plain AffectedVWHost.
		if (o == null || getClass() != o.getClass()) return false;
		AffectedVWHost that = (AffectedVWHost) o;
		return Objects.equals(hostType, that.hostType) &&
				Objects.equals(hostTypeKeyName, that.hostTypeKeyName) &&
				Objects.equals(hostTypeKeyValue, that.hostTypeKeyValue) &&
				Objects.equals(entityUID, that.entityUID);
	}

	@Override
	public int hashCode() {
		// This hashes the same four fields that equals compares, so equal objects share a hash.
		// Changing any field after the object is put in a hash set or map changes its hash, and
		// lookups would then miss it.
		return Objects.hash(hostType, hostTypeKeyName, hostTypeKeyValue, entityUID);
	}
}
