/*
 * Models one ServiceNow service configuration item from the cmdb_ci_service table, built from a
 * JSON record and later given hardware links and endpoint ids. addJsonObjectToMap turns one record
 * into a Service keyed by sys_id, and getQueryPrefix supplies the query for that table and field
 * list. The three sets start null and are created on the first add, so getters return null until
 * something is added.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.itsm.servicenow.ServiceNowClient;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

public class Service extends CiBase {
	private static final Logger logger = LogManager.getLogger(Service.class);
	private static final String TABLE_NAME = "cmdb_ci_service";
	/**
	 * The criticality key read in addJsonObjectToMap must appear in this field list, or the value
	 * comes back null.
	 */
	private static final String FIELDS = "name,sys_id,busines_criticality";
	private static final String JSON_CRITICALITY_KEY = "busines_criticality";
	/**
	 * Built once when the class loads, from the table name and field list.
	 */
	private static final String queryPrefix = ServiceNowClient.createQueryPrefix(TABLE_NAME, FIELDS);
	private String criticality;
	private Set<Hardware> associatedHardwareSet = null;
	private Set<Hardware> relatedHardwareSet = null;
	private Set<String> endPointSet = null;
	public Service(String sysId, String name, String criticality) {
		super(sysId, name);
		this.criticality = criticality;
	}

	/**
	 * Only sys_id and name are required; criticality may be null. A record whose sys_id is already
	 * in the map replaces the earlier Service, since put overwrites.
	 */
	static void addJsonObjectToMap(JSONObject jo, Map<String, Object> srvMap) {
		String sysidTmp = (String) jo.get("sys_id");
		String nameTmp = (String) jo.get("name");
		String criticalityTmp = (String) jo.get(JSON_CRITICALITY_KEY);
		
		// isNotBlank rejects null, empty and whitespace-only values.
		if (StringUtils.isNotBlank(sysidTmp) && StringUtils.isNotBlank(nameTmp)) {
			Service srv = new Service(sysidTmp, nameTmp, criticalityTmp);
			srvMap.put(sysidTmp, srv);
		} else {
			logger.warn("Failed to add a new Service in serviceMap, due to missing info: sys_id = {}; name_tmp = {}; (not required: criticality_tmp = {})", sysidTmp, nameTmp, criticalityTmp);
		}
	}
	
	static String getQueryPrefix() {
		return queryPrefix;
	}
	
	/**
	 * Duplicates collapse according to Hardware's equals and hashCode.
	 */
	public void addAssociatedHardware(Hardware hardware) {
		if (associatedHardwareSet == null) {
			associatedHardwareSet = new HashSet<Hardware>();
		}
		associatedHardwareSet.add(hardware);
	}

	public void addRelatedHardware(Hardware hardware) {
		if (relatedHardwareSet == null) {
			relatedHardwareSet = new HashSet<Hardware>();
		}
		relatedHardwareSet.add(hardware);
	}

	/**
	 * Returns the set itself, or null if no hardware was added.
	 */
	public Set<Hardware> getAssociatedHardwareSet() {
		return associatedHardwareSet;
	}

	public Set<Hardware> getRelatedHardwareSet() {
		return relatedHardwareSet;
	}

	void addEndPoint(String endPointSysId) {
		if (endPointSet == null) {
			endPointSet = new HashSet<String>();
		}
		endPointSet.add(endPointSysId);
	}

	public String getCriticality() {
		return criticality;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("sys_id = %s; name = %s; criticality = %s\n", getSysId(), getName(), criticality));
		builder.append("Associated Hardware Set: ");
		if (associatedHardwareSet == null) {
			builder.append("null\n");
		} else {
			builder.append("\n");
			for (Hardware hardware : associatedHardwareSet) {
				builder.append("\t");
				builder.append(hardware.toString());
				builder.append("\n");
			}
		}
		builder.append("Related Hardware Set: ");
		if (relatedHardwareSet == null) {
			builder.append("null");
		} else {
			builder.append("\n");
			// The flag puts a newline between related entries but none after the last, unlike the
			// associated loop, which ends every entry with one.
			boolean first = true;
			for (Hardware hardware : relatedHardwareSet) {
				if (!first) {
					builder.append("\n");
				}
				builder.append("\t");
				builder.append(hardware.toString());
				first = false;
			}
		}
		return builder.toString();
	}
	
}
