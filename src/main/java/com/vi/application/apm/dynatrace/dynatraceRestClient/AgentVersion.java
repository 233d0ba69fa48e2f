package com.vi.application.apm.dynatrace.dynatraceRestClient;

/**
 * 
 * pojo represent host agentVersion input json.
 * 
 */
public class AgentVersion {
	/**
	 * Filled by Gson from the keys of the same name; numbers left out of the JSON stay 0.
	 */
	private int major;

	private int minor;

	private int revision;

	private String timestamp;

	private String sourceRevision;

	@Override
	public String toString() {
		return "AgentVersion{" + "major=" + major + ", minor=" + minor + ", revision=" + revision + ", timestamp='"
				+ timestamp + '\'' + ", sourceRevision='" + sourceRevision + '\'' + '}';
	}
}
