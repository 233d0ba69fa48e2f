// Stand-in for the AppDynamics REST SDK: one address of a node; JSON a string "10.0.0.5" (or {"ipAddress": "10.0.0.5"}).
package org.appdynamics.appdrestapi.data;

public class IPAddress {
    private String ipAddress;

    public IPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
