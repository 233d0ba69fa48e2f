/*
 * Holds two string arrays from a process toRelationships JSON object, isNetworkClientOf and
 * runsOnProcessGroupInstance. Each is null on its own when its key is absent from the input.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

import java.util.Arrays;

/**
 * 
 * pojo represent process toRelationships input json.
 * 
 */

public class ProcessToRelationships {
    private String[] isNetworkClientOf;

    private String[] runsOnProcessGroupInstance;

    public String[] getIsNetworkClientOf ()
    {
        return isNetworkClientOf;
    }

    public void setIsNetworkClientOf (String[] isNetworkClientOf)
    {
        this.isNetworkClientOf = isNetworkClientOf;
    }

    public String[] getRunsOnProcessGroupInstance ()
    {
        return runsOnProcessGroupInstance;
    }

    public void setRunsOnProcessGroupInstance (String[] runsOnProcessGroupInstance)
    {
        this.runsOnProcessGroupInstance = runsOnProcessGroupInstance;
    }

    @Override
    public String toString()
    {
        // Both arrays are printed element by element through Arrays.toString, which renders a null
        // array as the text null rather than throwing.
        return "ClassPojo [isNetworkClientOf = "+Arrays.toString(isNetworkClientOf)+", runsOnProcessGroupInstance = "+Arrays.toString(runsOnProcessGroupInstance)+"]";
    }

}
