/*
 * Represents an application record from the cmdb_ci_appl table, fetched with only sys_id and name.
 * addJsonObjectToMap turns one JSON result object into an Application and stores it in the
 * caller's map under its sys_id.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.itsm.servicenow.ServiceNowClient;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

class Application extends CiBase {
	private static final Logger logger = LogManager.getLogger(Application.class);

	private static final String TABLE_NAME = "cmdb_ci_appl";
	private static final String FIELDS = "sys_id,name";
	/**
	 * Built once when the class initializes, from the table name and field list above.
	 */
	private static final String queryPrefix =
			ServiceNowClient.createQueryPrefix(TABLE_NAME, FIELDS);
	
	Application(String sysId, String name) {
		super(sysId, name);
		
	}
	
	/**
	 * Both sys_id and name must be non-blank, or the record is logged as an error and skipped. A
	 * repeated sys_id replaces the earlier entry, and a non-string JSON value fails the cast with
	 * ClassCastException.
	 */
	static void addJsonObjectToMap(JSONObject jo, Map<String, Object> appMap) {
		String sysidTmp = (String) jo.get(CiBase.JSON_SYSID_KEY);					
		String nameTmp = (String) jo.get(CiBase.JSON_NAME_KEY);			
					
		if (StringUtils.isNotBlank(sysidTmp) && StringUtils.isNotBlank(nameTmp)) {
			Application app = new Application(sysidTmp, nameTmp);
			appMap.put(sysidTmp, app);
		} else {
			logger.error("Failed to add a new Application to ApplicationMap, due to missing info: sys_id = {}; name = {}", sysidTmp, nameTmp);
		}
	}

	static String getQueryPrefix() {
		return queryPrefix;
	}
}
