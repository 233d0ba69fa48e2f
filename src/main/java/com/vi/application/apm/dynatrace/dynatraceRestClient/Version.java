package com.vi.application.apm.dynatrace.dynatraceRestClient;

/**
 * 
 * pojo represent version input json.
 * 
 */

public class Version {
	/**
	 * No setter: Gson fills this field directly by reflection.
	 */
	private String version;

	public String getVersion() {
		return version;
	}
}
