/*
 * Holds the calls string array of a fromRelationships JSON object as plain get/set state. toString
 * lists the array's elements, or prints null if the array was never set.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

import java.util.Arrays;

/**
 * 
 * pojo represent fromRelationships input json.
 * 
 */
public class ApplicationFromRelationships {
	private String[] calls;

	public String[] getCalls() {
		return calls;
	}

	public void setCalls(String[] calls) {
		this.calls = calls;
	}

	@Override
	public String toString() {
		return "ApplicationFromRelationships{" + "calls=" + Arrays.toString(calls) + '}';
	}
}
