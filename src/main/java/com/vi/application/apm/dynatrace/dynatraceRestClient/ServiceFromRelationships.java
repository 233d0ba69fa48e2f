/*
 * Holds three string arrays from a service fromRelationships JSON object: runsOn, calls and
 * runsOnProcessGroupInstance. Accessors pass array references straight through without copying,
 * and each array is null when its key is missing from the input.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

import java.util.Arrays;

/**
 *
 * pojo represent service fromRelationships input json.
 *
 */

public class ServiceFromRelationships {
	private String[] runsOn;

	private String[] calls;

	private String[] runsOnProcessGroupInstance;

	public String[] getRunsOn() {
		return runsOn;
	}

	public void setRunsOn(String[] runsOn) {
		this.runsOn = runsOn;
	}

	public String[] getCalls() {
		return calls;
	}

	public void setCalls(String[] calls) {
		this.calls = calls;
	}

	public String[] getRunsOnProcessGroupInstance() {
		return runsOnProcessGroupInstance;
	}

	public void setRunsOnProcessGroupInstance(String[] runsOnProcessGroupInstance) {
		this.runsOnProcessGroupInstance = runsOnProcessGroupInstance;
	}

	@Override
	public String toString() {
		// Each array is listed element by element; an unset array prints as null.
		return "ServiceFromRelationships{" + "runsOn=" + Arrays.toString(runsOn) + ", calls=" + Arrays.toString(calls) + ", runsOnProcessGroupInstance="
				+ Arrays.toString(runsOnProcessGroupInstance) + '}';
	}
}
