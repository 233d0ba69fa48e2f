// Stand-in for the platform's ServiceNow config document: instance URL, credentials and criticality-to-tier map.
package com.vi.api.application.itsm.servicenow;

import com.vi.api.application.common.config.ApplicationConfig;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class ServiceNowConfigDoc extends ApplicationConfig {
    /** Instance base URL, e.g. https://localhost:8443 */
    private String url;
    private String username;
    /** Encrypted with CipherHelper (a plain value is accepted as well). */
    private String password;
    /** Business criticality (as ServiceNow reports it) to tier name. */
    private Map<String, String> criticalityToTierMap = new HashMap<>();

    public ServiceNowConfigDoc() {
        setType("SERVICENOW_CONFIGURATION");
    }

    /** Returns null when the document can be used, otherwise a message code of the catalogue. */
    public String validate() {
        if (url == null || url.trim().isEmpty()) {
            return "AM.2013";
        }
        try {
            URI uri = new URI(url.trim());
            if (uri.getHost() == null || !("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))) {
                return "AM.2014";
            }
        } catch (Exception e) {
            return "AM.2014";
        }
        if (username == null || username.trim().isEmpty()) {
            return "AM.2015";
        }
        if (password == null || password.isEmpty()) {
            return "AM.2016";
        }
        return null;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The live map. */
    public Map<String, String> getCriticalityToTierMap() {
        if (criticalityToTierMap == null) {
            criticalityToTierMap = new HashMap<>();
        }
        return criticalityToTierMap;
    }

    public void setCriticalityToTierMap(Map<String, String> criticalityToTierMap) {
        this.criticalityToTierMap = criticalityToTierMap;
    }
}
