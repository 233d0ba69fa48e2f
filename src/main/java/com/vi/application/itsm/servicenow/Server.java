/*
 * Represents a server CI from cmdb_ci_server that carries only sys_id and os, with a null base
 * name. addJsonObjectToMap requires both values to be non-blank and stores the server under its
 * sys_id in the caller's map.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.itsm.servicenow.ServiceNowClient;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Subclass of the CiBase object.
 */
class Server extends CiBase {
	private static final Logger logger = LogManager.getLogger(Server.class);

	private static final String TABLE_NAME = "cmdb_ci_server";
	private static final String JSON_OS_KEY = "os";
	private static final String FIELDS = CiBase.JSON_SYSID_KEY + "," + JSON_OS_KEY;
	private static String queryPrefix = 
			ServiceNowClient.createQueryPrefix(TABLE_NAME, FIELDS);
	
	private String os;
	
	Server(String sysId, String os) {
		super(sysId, null);
		this.os = os;
	}

	static void addJsonObjectToMap(JSONObject jo, Map<String, Object> serverMap) {
		String sysidTmp = (String) jo.get(CiBase.JSON_SYSID_KEY);			
		String osTmp = (String) jo.get(JSON_OS_KEY);
				
		// A row with a blank os is skipped even when its sys_id is present, unlike Hardware, which
		// needs only sys_id.
		if (StringUtils.isNotBlank(sysidTmp) && StringUtils.isNotBlank(osTmp)) {
			Server server = new Server(sysidTmp, osTmp);
			serverMap.put(sysidTmp, server);
		} else {
			logger.warn("Failed to add a new server to ServerMap, due to missing info: sys_id = {}; os = {}.",
					sysidTmp, osTmp);
		}
	}

	static String getQueryPrefix() {
		return queryPrefix;
	}

	String getOs() {
		return os;
	}

	@Override
	public String toString() {
		// Unlike the sibling types, the string ends with a newline.
		return String.format("sys_id = %s; os = %s\n",
				getSysId(), os);
	}
}
