/*
 * Represents a relationship type from cmdb_rel_type with its sys_id and name. addJsonObjectToMap
 * stores one entry per sys_id in the caller's map, and that sys_id is the value Relationship
 * records hold as a child's type.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.itsm.servicenow.ServiceNowClient;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

class RelationType extends CiBase {
	private static final Logger logger = LogManager.getLogger(RelationType.class);
	
	private static final String TABLE_NAME = "cmdb_rel_type";
	private static final String FIELDS = "sys_id,name";
	private static final String queryPrefix =
			ServiceNowClient.createQueryPrefix(TABLE_NAME, FIELDS);
	
	RelationType(String sysId, String name) {
		super(sysId, name);
	}
	
	static String getQueryPrefix() {
		return queryPrefix;
	}
	
	/**
	 * Both sys_id and name must be non-blank, or a warning is logged and nothing is stored.
	 */
	static void addJsonObjectToMap(JSONObject jo, Map<String, Object> relTypeMap) {
		String sysidTmp = (String) jo.get(CiBase.JSON_SYSID_KEY);					
		String nameTmp = (String) jo.get(CiBase.JSON_NAME_KEY);			
					
		if (StringUtils.isNotBlank(sysidTmp) && StringUtils.isNotBlank(nameTmp)) {
			RelationType relType = new RelationType(sysidTmp, nameTmp);
			relTypeMap.put(sysidTmp, relType);
		} else {
			logger.warn("Failed to add new RelationType to RelationTypeMap, due to the missing info: sys_id = {}; name = {}",
					sysidTmp, nameTmp);
		}
	}
}
