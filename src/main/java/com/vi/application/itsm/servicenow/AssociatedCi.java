/*
 * Holds one link between a configuration item and a service, read from svc_ci_assoc results.
 * addJsonObjectToMap builds a link from one JSON object and stores it under the link record's own
 * sys_id, so several links for the same CI or service stay separate entries. The base name is
 * always null.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.itsm.servicenow.ServiceNowClient;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Ci_Id and Service_Id relationship.
 * Info found in table <code>svc_ci_assoc</code>.
 * <p><b>Table Fields:</b>
 * <code><pre>
 * 		sys_id(Unique record ID)	name(Not Used)
 * 		[ci_id(Ci's Unique ID)		service_id(service's unique ID)]
 * </pre></code>
 */
class AssociatedCi extends CiBase {
	private static final Logger logger = LogManager.getLogger(AssociatedCi.class);

	private static final String TABLE_NAME = "svc_ci_assoc";
	/**
	 * This refers to keys declared below it. Because they are constant strings, the concatenation
	 * is folded at compile time and sees their values; giving them non-constant initializers would
	 * put "null" into the field list.
	 */
	private static final String FIELDS = CiBase.JSON_SYSID_KEY + "," +
			AssociatedCi.JSON_CIID_KEY + "," + AssociatedCi.JSON_SVCID_KEY;
	private static final String JSON_CIID_KEY = "ci_id";
	private static final String JSON_SVCID_KEY = "service_id";
	private static final String queryPrefix =
			ServiceNowClient.createQueryPrefix(TABLE_NAME, FIELDS);
	
	private String ciSysId;
	private String svcSysId;
	
	AssociatedCi(String sysId, String ciSysId, String svcSysId) {
		super(sysId, null);
		this.ciSysId = ciSysId;
		this.svcSysId = svcSysId;
	}
	
	/**
	 * All three ids must be non-blank, or a warning is logged and nothing is stored. The map key
	 * is the association's sys_id, not the CI or service id.
	 */
	static void addJsonObjectToMap(JSONObject jo, Map<String, Object> acMap) {
		String sysidTmp = (String) jo.get(CiBase.JSON_SYSID_KEY);
		String ciidTmp = (String) jo.get(JSON_CIID_KEY);
		String svcidTmp = (String) jo.get(JSON_SVCID_KEY);
		
		if (StringUtils.isNotBlank(sysidTmp) &&
				StringUtils.isNotBlank(ciidTmp) && 
				StringUtils.isNotBlank(svcidTmp)) {
			AssociatedCi ac = new AssociatedCi(sysidTmp, ciidTmp, svcidTmp);
			acMap.put(sysidTmp, ac);
		} else {
			logger.warn("Failed to add new associatedCi to AssociateCiMap, due to missing info: sys_id = {}; ci_id = {}; svc_id = {}",
					sysidTmp, ciidTmp, svcidTmp);
		}
	}

	static String getQueryPrefix() {
		return queryPrefix;
	}
	
	String getSvcSysId() {
		return svcSysId;
	}
	
	String getCiSysId() {
		return ciSysId;
	}

	@Override
	public String toString() {
		// Prints the link's own sys_id, then its CI and service ends.
		return String.format("sys_id = %s; ci_sys_id = %s; svc_sys_id = %s",
				getSysId(), ciSysId, svcSysId);
	}
}
