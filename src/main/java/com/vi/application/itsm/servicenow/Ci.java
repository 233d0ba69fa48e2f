/*
 * Represents a generic configuration item from cmdb_ci with its sys_id, name and sys_class_name.
 * addJsonObjectToMap parses one JSON result into a Ci and stores it in the caller's map keyed by
 * sys_id.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.itsm.servicenow.ServiceNowClient;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

class Ci extends CiBase {
	private static final Logger logger = LogManager.getLogger(Ci.class);

	private static final String TABLE_NAME = "cmdb_ci";
	/**
	 * Uses the same inherited class-name key that addJsonObjectToMap reads, so the requested field
	 * and the parsed field match.
	 */
	private static final String FIELDS = "sys_id,name," + JSON_CLASSNAME_KEY;
	private static final String queryPrefix =
			ServiceNowClient.createQueryPrefix(TABLE_NAME, FIELDS);
	
	private String sysClassname;
	
	Ci(String sysId, String name, String sysClassname) {
		super(sysId, name);
		this.sysClassname = sysClassname;
	}
	
	/**
	 * sys_id, name and sys_class_name must all be non-blank, or the row is logged and skipped. A
	 * repeated sys_id overwrites the earlier Ci.
	 */
	static void addJsonObjectToMap(JSONObject jo, Map<String, Object> ciMap) {
		String sysidTmp = (String) jo.get(CiBase.JSON_SYSID_KEY);					
		String nameTmp = (String) jo.get(CiBase.JSON_NAME_KEY);	
		String sysclassnameTmp = (String) jo.get(CiBase.JSON_CLASSNAME_KEY);		
		
		if (StringUtils.isNotBlank(sysidTmp) && StringUtils.isNotBlank(nameTmp) 
			&& StringUtils.isNotBlank(sysclassnameTmp)) {
			Ci ci = new Ci(sysidTmp, nameTmp, sysclassnameTmp);
			ciMap.put(sysidTmp, ci);
		} else {
			logger.warn("Failed to add new Ci object to CiMap, due to missing info: sys_id = {}; name = {}; sys_classname = {}", sysidTmp, nameTmp, sysclassnameTmp);
		}
	}

	static String getQueryPrefix() {
		return queryPrefix;
	}

	@Override
	public String toString() {
		return String.format("sys_id = %s; name = %s; sys_classname = %s",
				getSysId(), getName(), sysClassname);
	}

	String getSysClassname() {
		return sysClassname;
	}
}
