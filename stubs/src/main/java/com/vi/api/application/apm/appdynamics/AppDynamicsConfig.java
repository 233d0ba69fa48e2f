// Stand-in for the platform's AppDynamics config document: controller address, credentials and last violation pull time.
package com.vi.api.application.apm.appdynamics;

import com.vi.api.application.common.config.ApplicationConfig;

public class AppDynamicsConfig extends ApplicationConfig {
    /** Controller host name, without scheme or port. */
    private String controllerFQDN;
    private String port;
    private boolean useSSL;
    private String username;
    /** Encrypted with CipherHelper (a plain value is accepted as well). */
    private String password;
    private String account;
    /** End of the last pulled violation window in ms; 0 = never pulled. */
    private long lastViolationPullingTime;

    public AppDynamicsConfig() {
        setType("APPDYNAMICS_CONFIGURATION");
    }

    public String getControllerFQDN() {
        return controllerFQDN;
    }

    public void setControllerFQDN(String controllerFQDN) {
        this.controllerFQDN = controllerFQDN;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public boolean isUseSSL() {
        return useSSL;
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

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public long getLastViolationPullingTime() {
        return lastViolationPullingTime;
    }

    public void setLastViolationPullingTime(long lastViolationPullingTime) {
        this.lastViolationPullingTime = lastViolationPullingTime;
    }
}
