/*
 * Holds the calls string array from a service toRelationships JSON object. toString lists the
 * elements, or prints null if the array was never set.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

import java.util.Arrays;

/**
 * 
 * pojo represent service toRelationships input json.
 * 
 */

public class ServiceToRelationships {
	private String[] calls;

	public String[] getCalls() {
		return calls;
	}

	public void setCalls(String[] calls) {
		this.calls = calls;
	}

	@Override
	public String toString() {
		return "ServiceToRelationships{" + "calls=" + Arrays.toString(calls) + '}';
	}
}
