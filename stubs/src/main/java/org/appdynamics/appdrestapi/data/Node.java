// Stand-in for the AppDynamics REST SDK: one node (app agent) of an application or tier.
package org.appdynamics.appdrestapi.data;

public class Node {
    private int id;
    private String name;
    private String machineName;
    private String machineOSType;
    private String tierName;
    private IPAddresses ipAddresses;

    public Node() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getMachineOSType() {
        return machineOSType;
    }

    public String getTierName() {
        return tierName;
    }

    /** null when the answer has no ipAddresses (the controller sends them for the single-node query). */
    public IPAddresses getIpAddresses() {
        return ipAddresses;
    }
}
