/*
 * Carries a service's entity id, display name and its from- and to-relationships. Only the id and
 * the from-relationships have getters, while toString prints all four fields, including the
 * display name and to-relationships.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

/**
 * 
 * pojo represent service input json.
 * 
 */
public class Service {
	private String entityId;

	private String displayName;

	private ServiceFromRelationships fromRelationships;

	private ServiceToRelationships toRelationships;

	public String getEntityId() {
		return entityId;
	}

	public ServiceFromRelationships getFromRelationships() {
		return fromRelationships;
	}

	@Override
	public String toString() {
		return "Service{" + "entityId='" + entityId + '\'' + ", displayName='" + displayName + '\''
				+ ", fromRelationships=" + fromRelationships + ", toRelationships=" + toRelationships + '}';
	}
}
