package com.vi.application.common.discovery;

import com.vi.api.application.builder.ApplicationModelBuilderImpl;
import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.commons.core.Pair;
import com.vi.filtering.FilterServiceClient;
import com.vi.filtering.dto.FilterDTO;
import com.vi.filtering.request.FilterAndGetAttributesRequest;
import com.vi.filtering.request.FilterRequest;
import com.vi.graph.NxNode;
import com.vi.graph.model.app.NxApplication;
import com.vi.graph.model.app.NxSuggestedApplication;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConflictResolutionHelper {
    private static final Logger logger = LogManager.getLogger(ConflictResolutionHelper.class);

    /**
     * This method is used to resolve the conflict between suggested application and discovered application from the same source for the same application .
     * For each discovered application , if it has at least the configured host match rate with the new nodes in a suggested application , this nearest discovered application will be returned
     * In this condition, the affected suggested app gets the ConflictsWith property added
     *
     * @param hostNodeList
     * @param applicationCache
     * @return
     */
    public static Pair<String, Boolean> getMatchAppKey(Collection<NxNode> hostNodeList, ApplicationCache applicationCache, boolean checkPerfectMatch) {
        Set<String> hostKeySet = convertHostNodesToKeys(hostNodeList);
        return getMatchAppKeyByHostKeys(hostKeySet, applicationCache, checkPerfectMatch);
    }

    /**
     * Returns the app key among applications that have at least the configured host match rate with the given hosts. [Conflict Detection]
     * The boolean is true only if a perfect match was found
     *
     * @param hostKeySet
     * @param applicationCache
     * @param checkPerfectMatch
     * @return
     */
    public static Pair<String, Boolean> getMatchAppKeyByHostKeys(Set<String> hostKeySet, ApplicationCache applicationCache, boolean checkPerfectMatch) {

        Map<String, ApplicationCache.ApplicationStub> applications = applicationCache.getApplicationMap();
        // An empty cache gives no key and false.
        if (applications.isEmpty()) {
            return new Pair<>(null, false);
        }
        // matchRate starts at the configured threshold and is raised to each accepted rate. A
        // later application therefore needs at least the best rate so far, and a tie goes to the
        // later one.
        double matchRate = (double) ApplicationServiceProperties.APPLICATION_CONFLICT_HOST_MATCH_RATE.getValue();
        String matchAppKey = null;
        for (String appKey : applications.keySet()) {
            int count = 0;
            boolean perfectMatch = true;
            Set<String> appHostSet = applicationCache.getApplicationHosts(appKey);
            for (String hostKey : hostKeySet) {
                if (appHostSet.contains(hostKey)) {
                    count++;
                } else {
                    perfectMatch = false;
                }
            }
            // The rate is the share of the application's hosts found in hostKeySet. For example,
            // app hosts {a,b,c,d} and given hosts {a,b,x} give 2/4 = 0.5. An empty app host set
            // gives 0/0.0 = NaN, which never passes the >= test. The rate cannot exceed 1 because
            // hostKeySet has no duplicates.
            double rate = count / (double) appHostSet.size();

            // always gets the nearest match
            if (rate >= matchRate) {
                matchAppKey = appKey;
                matchRate = rate;
            }
            // perfect match application already found
            if (rate == 1 && !checkPerfectMatch) {
                break;
            } else if (rate == 1 && checkPerfectMatch && perfectMatch) {
                return new Pair<>(matchAppKey, true);
            }

        }
        // false even when a key was found, unless a perfect match returned earlier.
        return new Pair<>(matchAppKey, false);
    }

    /**
     * Finds the discovered app that the given suggested app conflicts with, if any.
     *
     * @param suggestedAppKey
     * @return
     */
    public static String getConflictKey(String suggestedAppKey) {

        String appKey = null;
        try {
            FilterAndGetAttributesRequest propertiesRequest = FilterRequest.findEntities().matchingFilter(FilterDTO.property(
                    "SuggestedApplicationKey", FilterDTO.eq(suggestedAppKey)))
                    .requestAttributes(Arrays.asList("ConflictsWith"));

            // existedAtAnyTime also matches entities that no longer exist.
            List<Map<String, Object>> result = (List<Map<String, Object>>) FilterServiceClient.getInstance().executeFilter(
                    propertiesRequest.existedAtAnyTime()).getContent();

            //double check to make sure only one application is returned;
            if (result != null && result.size() == 1) {
                Map<String, Object> suggestedAppProps = result.get(0);
                String conflictsWith = (String) suggestedAppProps.get("ConflictsWith");
                if (StringUtils.isNotBlank(conflictsWith)) {
                    appKey = conflictsWith;
                }
            } else {
                logger.info("No conflict exists for the suggested app {}", suggestedAppKey);
            }
        } catch (Exception e) {
            // On any failure the error is logged and null is returned.
            logger.error("Unable to find and clear the conflict key for suggested app {}", suggestedAppKey, e);
        }
        return appKey;
    }

    /**
     * This is a helper method for convert a collection of nodes into a set of type key strings
     *
     * @param hosts
     * @return
     */
    public static Set<String> convertHostNodesToKeys(Collection<NxNode> hosts) {
        Set<String> hostKeySet = new HashSet<>();
        if (hosts != null) {
            for (NxNode eachHost : hosts) {
                // Hosts with the same type key collapse into one entry. A null collection gives an
                // empty set.
                hostKeySet.add(eachHost.getTypeKey());
            }
        }
        return hostKeySet;
    }

    /**
     * Adds ConflictKey attribute to a given application and sets it to the passed application key
     *
     * @param modelBuilder
     * @param appkey
     * @param appUid
     * @param suggestedApplication
     */
    public static void setApplicationConflictProperty(ApplicationModelBuilderImpl modelBuilder, String appkey, String appUid, NxSuggestedApplication suggestedApplication) {
        NxApplication existingVWApp = modelBuilder.updateApplication(appkey, appUid);
        // The conflict key is set only for a suggested application that is not ignored, where a
        // null ignore flag counts as not ignored. Every other case clears it to "".
        if (suggestedApplication != null && (suggestedApplication.getIgnore() == null || suggestedApplication.getIgnore().equals(Boolean.FALSE))) {
            existingVWApp.setConflictKey(suggestedApplication.getTypeKey());
        } else {
            existingVWApp.setConflictKey("");
        }

    }


    /**
     * If Ignored Application was ignored more than the configured number of days ago, then
     * it's status will change to unignored
     *
     * @param ignoredOn
     * @return
     */
    public static boolean shouldClearIgnore(Long ignoredOn) {
        // A missing or non-positive ignore time always clears the ignore.
        if (ignoredOn == null || ignoredOn <= 0) {
            return true;
        }
        long ignoredDays = (long) ApplicationServiceProperties.IGNORE_APP_FOR_N_DAYS.getValue();
        // ignoredOn is in milliseconds. ignoredDays is a long, so the whole product is computed as
        // a long. For example, 7 days adds 7*24*3600*1000 = 604,800,000 ms.
        long ignoreTime = ignoredOn + ignoredDays * 24 * 3600 * 1000;
        // The expiry must be strictly earlier than now, so at exactly now the ignore is kept.
        if (ignoreTime < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }
}
