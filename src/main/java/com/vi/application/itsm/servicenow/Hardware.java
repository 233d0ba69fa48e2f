/*
 * Represents a hardware CI from cmdb_ci_hardware with name, FQDN, IP address and DNS domain. The
 * query does not fetch an operating system, so os is only filled through the package-private setOs
 * after construction. addJsonObjectToMap builds one instance per JSON object and keys it by
 * sys_id.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.itsm.servicenow.ServiceNowClient;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Representation for a hardware ci
 * <p><b>Table Fields:</b>
 * <code><pre>
 * 		sys_id(Unique record ID)		name(hardware ci name)	fqdn(hardware dns name)
 * 		ip_address(hardware ip address)	dns_domain(hardware dns domain)
 * </pre></code>
 */
public class Hardware extends CiBase {
	private static final Logger logger = LogManager.getLogger(Hardware.class);

	private static final String TABLE_NAME = "cmdb_ci_hardware";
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
	/**
	 * Stays null until setOs is called, and toString then prints "null".
	 */
	private String os = null;
	private String domain = null;
	
	public Hardware(String sysId, String name, String ip, String fqdn, String domain) {
		super(sysId, name);
		this.ip = ip;
		this.fqdn = fqdn;
		this.domain = domain;
	}

	/**
	 * Only sys_id is required. Name, ip, fqdn and domain are stored as they come, null or blank
	 * included. For example, {"sys_id":"abc"} yields a Hardware under "abc" with every other field
	 * null.
	 */
	static void addJsonObjectToMap(JSONObject jo, Map<String, Object> hwMap) {
		String sysidTmp = (String) jo.get(CiBase.JSON_SYSID_KEY);
		String nameTmp = (String) jo.get(CiBase.JSON_NAME_KEY);
		String ipTmp = (String) jo.get(JSON_IP_KEY);
		String fqdnTmp = (String) jo.get(JSON_FQDN_KEY);
		String domainTmp = (String) jo.get(JSON_DOMAIN_KEY);
		
		if (StringUtils.isNotBlank(sysidTmp)) {
			Hardware hw = new Hardware(sysidTmp,
					nameTmp, ipTmp, fqdnTmp, domainTmp);
			hwMap.put(sysidTmp, hw);
		} else {
			logger.warn("Failed to add new Hardware to HardwareMap, due to missing info: sys_id = {} (not required: name = {}; ip = {}; fqdn = {}; domain = {}).",
					sysidTmp, nameTmp, ipTmp, fqdnTmp, domainTmp);
		}
	}

	static String getQueryPrefix() {
		return queryPrefix;
	}

	@Override
	public String toString() {
		return String.format("sys_id = %s; name = %s; ip = %s; fqdn = %s, os = %s, domain = %s",
				getSysId(), getName(), ip, fqdn, os, domain);
	}

	void setOs(String os) {
		this.os = os;
	}

	public String getOs() {
		return os;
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

}
