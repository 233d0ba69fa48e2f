/*
 * Wraps the isNetworkClientOfHost string array of a host toRelationships JSON object. Accessors
 * pass the array reference through unchanged, and the field remains null when the input lacks that
 * key.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

/**
 * 
 * pojo represent toRelationships input json.
 * 
 */
public class HostToRelationships {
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
