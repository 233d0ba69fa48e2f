// Stand-in for the platform's Dynatrace config document: cluster address and API token.
package com.vi.api.application.apm.dynatrace;

import com.vi.api.application.common.config.ApplicationConfig;

public class DynatraceConfig extends ApplicationConfig {
    /** Cluster address as host[:port]; requests go to https://<controllerFQDN>/api/... */
    private String controllerFQDN;
    /** Encrypted with CipherHelper (a plain value is accepted as well). */
    private String apiToken;

    public DynatraceConfig() {
        setType("DYNATRACE_CONFIGURATION");
    }

    public String getControllerFQDN() {
        return controllerFQDN;
    }

    public void setControllerFQDN(String controllerFQDN) {
        this.controllerFQDN = controllerFQDN;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }
}
