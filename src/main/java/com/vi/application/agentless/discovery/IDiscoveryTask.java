/*
 * Contract for one app discovery of a single host, returning its observation or throwing
 * DiscoveryException.
 */
package com.vi.application.agentless.discovery;

import com.vi.api.application.agentless.discovery.exception.DiscoveryException;
import com.vi.application.common.discovery.config.DiscoveredHostObservation;

public interface IDiscoveryTask {

	DiscoveredHostObservation discover() throws DiscoveryException;
}
