/*
 * Represents a Hyper-V instance CI from cmdb_ci_hyper_v_instance, with the same fields as Hardware
 * except os. addJsonObjectToMap keys instances by sys_id. toHardware re-expresses an instance as a
 * Hardware, so it can be placed alongside hardware records.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.itsm.servicenow.ServiceNowClient;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

public class HypervInstance extends CiBase {
	private static final Logger logger = LogManager.getLogger(HypervInstance.class);

	private static final String TABLE_NAME = "cmdb_ci_hyper_v_instance";
	private static final String JSON_FQDN_KEY = "fqdn";
	private static final String JSON_IP_KEY = "ip_address";
	private static final String JSON_DOMAIN_KEY = "dns_domain";
	private static final String FIELDS = CiBase.JSON_SYSID_KEY + "," +
			CiBase.JSON_NAME_KEY + "," + JSON_FQDN_KEY + "," + JSON_IP_KEY + "," +
			JSON_DOMAIN_KEY;
	private static String queryPrefix = 
			ServiceNowClient.createQueryPrefix(TABLE_NAME, FIELDS);
	
	private String ip = null;
	private String fqdn = null;
	private String domain = null;
	
	public HypervInstance(String sysId, String name, String ip, String fqdn, String domain) {
		super(sysId, name);
		this.ip = ip;
		this.fqdn = fqdn;
		this.domain = domain;
	}

	/**
	 * Only sys_id is required. Name, ip, fqdn and domain may be null or blank and are kept
	 * unchanged. A row without a sys_id is logged with all five values and dropped.
	 */
	static void addJsonObjectToMap(JSONObject jo, Map<String, Object> hypervInstanceMap) {
		String sysidTmp = (String) jo.get(CiBase.JSON_SYSID_KEY);
		String nameTmp = (String) jo.get(CiBase.JSON_NAME_KEY);
		String ipTmp = (String) jo.get(JSON_IP_KEY);
		String fqdnTmp = (String) jo.get(JSON_FQDN_KEY);
		String domainTmp = (String) jo.get(JSON_DOMAIN_KEY);
				
		if (StringUtils.isNotBlank(sysidTmp)) {
			HypervInstance instance = new HypervInstance(sysidTmp,
					nameTmp, ipTmp, fqdnTmp, domainTmp);
			hypervInstanceMap.put(sysidTmp, instance);
		} else {
			logger.warn("Failed to add new HypervInstance to HypervInstanceMap, due to missing info: sys_id = {} (not required: name = {}; ip = {}; fqdn = {}; domain = {}).",
					sysidTmp, nameTmp, ipTmp, fqdnTmp, domainTmp);
		}
	}

	static String getQueryPrefix() {
		return queryPrefix;
	}

	@Override
	public String toString() {
		return String.format("sys_id = %s; name = %s; ip = %s; fqdn = %s, domain = %s",
				getSysId(), getName(), ip, fqdn, domain);
	}

	public String getFqdn() {
		return fqdn;
	}

	public String getIp() {
		return ip;
	}

	public String getDomain() {
		return domain;
	}
	
	/**
	 * Each call creates a new Hardware carrying the same sys_id, name, ip, fqdn and domain. Its os
	 * is null until setOs is called on it.
	 */
	public Hardware toHardware() {
		Hardware hardware = new Hardware(getSysId(), getName(), this.ip, this.fqdn, this.domain);
		
		return hardware;
	}
}
