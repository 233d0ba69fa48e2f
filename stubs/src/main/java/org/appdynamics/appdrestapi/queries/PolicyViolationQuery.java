// Stand-in for the AppDynamics REST SDK: builds the URL of an application's health-rule violations in a time window.
package org.appdynamics.appdrestapi.queries;

public class PolicyViolationQuery {
    private PolicyViolationQuery() {
    }

    /** start and end are epoch ms; the answer is a JSON array of violations. */
    public static String queryHealthRuleViolationsFromApps(String baseUrl, String appId, long start, long end) {
        return baseUrl + "/controller/rest/applications/" + appId
                + "/problems/healthrule-violations?time-range-type=BETWEEN_TIMES&start-time=" + start
                + "&end-time=" + end + "&output=JSON";
    }
}
