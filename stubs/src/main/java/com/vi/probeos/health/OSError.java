// Stand-in for the OS probe's discovery error record: at most one fatal error and any number of warnings.
package com.vi.probeos.health;

import java.util.ArrayList;
import java.util.List;

public class OSError {

	private String fatalError;
	private final List<String> warnings = new ArrayList<>();

	public boolean hasFatalError() {
		return fatalError != null;
	}

	public String getFatalError() {
		return fatalError;
	}

	public void setFatalError(String fatalError) {
		this.fatalError = fatalError;
	}

	public boolean hasWarningError() {
		return !warnings.isEmpty();
	}

	public void addWarning(String warning) {
		warnings.add(warning);
	}

	/**
	 * The fatal error, if any, followed by the warnings, separated by "; "; empty when there is none.
	 */
	public String getDiscoveryErrorMessage() {
		List<String> all = new ArrayList<>();
		if (fatalError != null) {
			all.add(fatalError);
		}
		all.addAll(warnings);
		return String.join("; ", all);
	}

	@Override
	public String toString() {
		return getDiscoveryErrorMessage();
	}
}
