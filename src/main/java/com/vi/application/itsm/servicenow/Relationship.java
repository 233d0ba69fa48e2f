/*
 * Groups cmdb_rel_ci rows by parent. Each JSON row gives parent, child and type sys_ids;
 * addJsonObjectToMap finds or creates the Relationship for that parent in the caller's map and
 * records the child with its type. Unlike the other types, the map key is the parent's sys_id, and
 * the base sys_id and name are null because the row's own sys_id is not fetched.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.itsm.servicenow.ServiceNowClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

class Relationship extends CiBase {
	private static final Logger logger = LogManager.getLogger(Relationship.class);

	private static final String TABLE_NAME = "cmdb_rel_ci";
	private static final String FIELDS = "parent,child,type";
	private static final String JSON_PARENT_KEY = "parent";
	private static final String JSON_CHILD_KEY = "child";
	private static final String JSON_TYPE_KEY = "type";
	private static final String queryPrefix =
			ServiceNowClient.createQueryPrefix(TABLE_NAME, FIELDS);
	
	private String parentSysId;
	/**
	 * Keeps one type per child, so rows (P, C, T1) then (P, C, T2) leave {C: T2} for parent P.
	 */
	private Map<String, String> childTypeMap = new HashMap<String, String>();
	
	Relationship(String parentSysId) {
		super(null, null);
		this.parentSysId = parentSysId;
	}
	
	static void addJsonObjectToMap(JSONObject jo, Map<String, Object> relMap) {
		String parentSysId = (String) jo.get(JSON_PARENT_KEY);
		String childSysId = (String) jo.get(JSON_CHILD_KEY);
		String typeSysId = (String) jo.get(JSON_TYPE_KEY);
		
		if (StringUtils.isNotBlank(parentSysId) &&
			StringUtils.isNotBlank(childSysId) &&
			StringUtils.isNotBlank(typeSysId)) {
			 // Assumes that any value under a parent's sys_id in this map is a Relationship; a
			 // value of another type there would fail this cast.
			 Relationship rel = (Relationship) relMap.get(parentSysId);
			 // The first row for a parent creates and registers its group, and later rows for the
			 // same parent add to that same object.
			 if (rel == null) {
				 rel = new Relationship(parentSysId);
				 relMap.put(parentSysId, rel);
			 }
			 rel.addChild(childSysId, typeSysId);
		} else {
			logger.warn("Failed to add a new Relationship to RelatinoshipMap, due to missing info: parentSysID: = {}; childSysId = {}; typeSysId = {}",
					parentSysId, childSysId, typeSysId);
		}
	}

	static String getQueryPrefix() {
		return queryPrefix;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		
		// Writes one header line, then one indented line per child in the HashMap's iteration
		// order, which is unspecified.
		builder.append(String.format("parent_sys_id = %s\n", parentSysId));
		for (Map.Entry<String, String> entry : childTypeMap.entrySet()) {
			builder.append(String.format("\tchidl_sys_id = %s; relationship_sys_id = %s",
					entry.getKey(), entry.getValue()));
			builder.append("\n");
		}
		
		return builder.toString();
	}
	
	private void addChild(String childSysId, String typeSysId) {
		childTypeMap.put(childSysId, typeSysId);
	}

	/**
	 * Returns the internal map itself, so changes made by a caller are seen by this object.
	 */
	Map<String, String> getChildTypeMap() {
		return childTypeMap;
	}
}
