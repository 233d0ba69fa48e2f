/*
 * Holds one service-to-endpoint link from sa_m2m_service_entry_point. addJsonObjectToMap reads the
 * link's own sys_id and the two referenced sys_ids from a JSON object, then stores the link in the
 * caller's map under the link's sys_id. The base name is always null.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.itsm.servicenow.ServiceNowClient;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Service to endpoint relationships.
 * Info found in table <code>sa_m2m_service_entry_point</code>.
 * <p><b>Table Fields:</b>
 * <code><pre>
 * 		sys_id(Unique arbitrary record ID)	name(Not Used)
 * 		[cmdb_ci_service(Service's sys_id)	cmdb_ci_endpoint(Endpoint's sys_id)]
 * </pre></code>
 */
class EntryPoint extends CiBase {
	private static final Logger logger = LogManager.getLogger(EntryPoint.class);

	private static final String TABLE_NAME = "sa_m2m_service_entry_point";
	/**
	 * The key constants appear below this line, but as compile-time constant strings they are
	 * folded into the field list. Making them non-constant would insert "null" here.
	 */
	private static final String FIELDS = "sys_id," + EntryPoint.JSON_SVC_KEY + "," + EntryPoint.JSON_ENDPOINT_KEY;
	private static final String JSON_SVC_KEY = "cmdb_ci_service";
	private static final String JSON_ENDPOINT_KEY = "cmdb_ci_endpoint";
	private static final String queryPrefix =
			ServiceNowClient.createQueryPrefix(TABLE_NAME, FIELDS);
	
	private String serviceSysId;
	private String endpointSysId;
	
	EntryPoint(String sysId, String serviceSysId, String endpointSysId) {
		super(sysId, null);
		this.serviceSysId = serviceSysId;
		this.endpointSysId = endpointSysId;
	}
	
	/**
	 * All three ids must be non-blank. A row missing any of them is logged at error level, not
	 * warn as in most sibling types, and skipped. A repeated link sys_id replaces the earlier
	 * entry.
	 */
	static void addJsonObjectToMap(JSONObject jo, Map<String, Object> epMap) {
		String sysidTmp = (String) jo.get(CiBase.JSON_SYSID_KEY);					
		String serviceSysIdTmp = (String) jo.get(JSON_SVC_KEY);			
		String epSysIdTmp = (String) jo.get(JSON_ENDPOINT_KEY);
		
		if (StringUtils.isNotBlank(sysidTmp) && StringUtils.isNotBlank(serviceSysIdTmp)
				&& StringUtils.isNotBlank(epSysIdTmp)) {
			EntryPoint ep = new EntryPoint(sysidTmp, serviceSysIdTmp, epSysIdTmp);
			epMap.put(sysidTmp, ep);
		} else {
			logger.error("Failed to add a new EntryPoint to EntryPointMap, due to missing info: sys_id = {}; svc_sys_id = {}; endpoint_sys_id = {}",
					sysidTmp, serviceSysIdTmp, epSysIdTmp);
		}
	}

	static String getQueryPrefix() {
		return queryPrefix;
	}

	@Override
	public String toString() {
		// Shows the link's sys_id, then the service and endpoint sys_ids it joins.
		return String.format("sys_id = %s; svc_sys_id = %s; endpoint_sys_id = %s",
				getSysId(), serviceSysId, endpointSysId);
	}

	String getServiceSysId() {
		return serviceSysId;
	}

	String getEndpointSysId() {
		return endpointSysId;
	}
}
