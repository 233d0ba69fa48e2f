/*
 * Wraps the isNetworkClientOfHost string array of a host fromRelationships JSON object. The getter
 * and setter pass the same array reference through, and the field stays null if the key is absent.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

/**
 * 
 * pojo represent FromRelationships input json.
 * 
 */
public class HostFromRelationships {
    private String[] isNetworkClientOfHost;

    public String[] getIsNetworkClientOfHost ()
    {
        return isNetworkClientOfHost;
    }

    public void setIsNetworkClientOfHost (String[] isNetworkClientOfHost)
    {
        this.isNetworkClientOfHost = isNetworkClientOfHost;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [isNetworkClientOfHost = "+isNetworkClientOfHost+"]";
    }

}
