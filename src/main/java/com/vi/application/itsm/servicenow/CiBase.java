/*
 * Holds the sys_id and name shared by the ServiceNow record types and the JSON keys used to read
 * them. Subclasses that lack one of these pass null, which toString prints as "null".
 */
package com.vi.application.itsm.servicenow;

/**
 * Base class for the ServiceNow API based objects
 */
class CiBase {
	static final String JSON_SYSID_KEY = "sys_id";
	static final String JSON_NAME_KEY = "name";
	static final String JSON_CLASSNAME_KEY = "sys_class_name";

	private String sysId;
	private String name;
	
	CiBase(String sysId, String name) {
		this.sysId = sysId;
		this.name = name;
	}

	String getSysId() {
		return sysId;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return String.format("sys_id = %s; name = %s", sysId, name);
	}
}
