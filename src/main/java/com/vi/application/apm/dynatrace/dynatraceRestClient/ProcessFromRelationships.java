/*
 * Holds the isProcessOf string array from a process fromRelationships JSON object. toString lists
 * its elements via Arrays.toString, printing null when the array was never set.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

import java.util.Arrays;

/**
 * 
 * pojo represent process fromRelationships input json.
 * 
 */

public class ProcessFromRelationships {
    private String[] isProcessOf;

    public String[] getIsProcessOf ()
    {
        return isProcessOf;
    }

    public void setIsProcessOf (String[] isProcessOf)
    {
        this.isProcessOf = isProcessOf;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [isProcessOf = "+Arrays.toString(isProcessOf)+"]";
    }

}
