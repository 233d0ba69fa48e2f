// Stand-in for the AppDynamics REST SDK: a node's address list; JSON {"ipAddresses": ["10.0.0.5", ...]} (a bare array is read too).
package org.appdynamics.appdrestapi.data;

import java.util.List;

public class IPAddresses {
    private final List<IPAddress> ipAddresses;

    public IPAddresses(List<IPAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public List<IPAddress> getIpaddresses() {
        return ipAddresses;
    }
}
