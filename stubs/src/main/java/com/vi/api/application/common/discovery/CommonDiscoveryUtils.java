// Stand-in for the platform's discovery helpers: picks a host's role from its components.
package com.vi.api.application.common.discovery;

import com.vi.api.application.common.utils.ApplicationServiceProperties;

import java.util.Set;

public class CommonDiscoveryUtils {

	/**
	 * The first name of the ROLE_PRIORITY_ORDER list (comma-separated) that is one of the
	 * components, compared ignoring case and surrounding spaces, as written in the list; null when
	 * none is, or when there are no components.
	 */
	public static String getServerRole(Set<String> components) {
		if (components == null || components.isEmpty()) {
			return null;
		}
		Object order = ApplicationServiceProperties.ROLE_PRIORITY_ORDER.getValue();
		if (order == null) {
			return null;
		}
		for (String role : ((String) order).split(",")) {
			String r = role.trim();
			for (String component : components) {
				if (component != null && !r.isEmpty() && r.equalsIgnoreCase(component.trim())) {
					return r;
				}
			}
		}
		return null;
	}
}
