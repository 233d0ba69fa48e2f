// Stand-in for the platform's SSH/WMI discovery config document: hosts, shared credential sets and the resume counter.
package com.vi.api.application.agentless.config;

import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;
import com.vi.api.application.common.config.ApplicationConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SSHWMIConfig extends ApplicationConfig {
    private List<HostDetails> hostDetails = new ArrayList<>();
    /** Credential sets by id (HostDetails.credentialId). */
    private Map<String, SSHWMICredential> credentialsMap = new HashMap<>();
    private int discoveryCounter;

    public SSHWMIConfig() {
        setType("SSH_WMI_CONFIGURATION");
    }

    /** The live list: changes to it or its hosts are saved with the document. */
    public List<HostDetails> getHostDetails() {
        if (hostDetails == null) {
            hostDetails = new ArrayList<>();
        }
        return hostDetails;
    }

    public void setHostDetails(List<HostDetails> hostDetails) {
        this.hostDetails = hostDetails;
    }

    /** The live map: changes to it or its credentials are saved with the document. */
    public Map<String, SSHWMICredential> getCredentialsMap() {
        if (credentialsMap == null) {
            credentialsMap = new HashMap<>();
        }
        return credentialsMap;
    }

    public int getDiscoveryCounter() {
        return discoveryCounter;
    }

    public void setDiscoveryCounter(int discoveryCounter) {
        this.discoveryCounter = discoveryCounter;
    }
}
