/*
 * Carries an application's entity id, display name and from-relationships. It has no setters and
 * no constructor arguments, so the values are set from outside these methods, and the getters and
 * toString, which prints all three, only read them.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

/**
 * 
 * pojo represent application input json.
 * 
 */
public class Application {
	private String entityId;

	private String displayName;

	private ApplicationFromRelationships fromRelationships;

	public String getEntityId() {
		return entityId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public ApplicationFromRelationships getFromRelationships() {
		return fromRelationships;
	}

	@Override
	public String toString() {
		return "Application{" + "entityId='" + entityId + '\'' + ", displayName='" + displayName + '\''
				+ ", fromRelationships=" + fromRelationships + '}';
	}
}
