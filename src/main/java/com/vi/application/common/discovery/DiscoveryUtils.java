/*
 * Provides static helpers for application discovery. One records the outcome of a discovery run on
 * its config object. The other looks up an application's uid by its key through the filter
 * service.
 */
package com.vi.application.common.discovery;

import com.vi.api.application.common.config.ApplicationConfig;
import com.vi.filtering.FilterServiceClient;
import com.vi.filtering.dto.FilterDTO;
import com.vi.filtering.request.FilterAndGetAttributesRequest;
import com.vi.filtering.request.FilterRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DiscoveryUtils {


    /**
     * Sets SUCCESS or FAILED and stamps the current time into the matching field only. The other
     * timestamp keeps whatever value it had before.
     */
    public static void setDiscoveryStatus(ApplicationConfig config, boolean success) {

        if (success) {
            config.setDiscoveryStatus(ApplicationConfig.DiscoveryStatusEnum.SUCCESS);
            config.setLastSuccessfulDiscoveryTime(System.currentTimeMillis());
        } else {
            config.setDiscoveryStatus(ApplicationConfig.DiscoveryStatusEnum.FAILED);
            config.setLastFailedDiscoveryTime(System.currentTimeMillis());
        }
    }


    /**
     * Returns UID from Application or Suggested Application attribute
     *
     * @param appKey
     * @param isSuggestedApplication
     * @return
     * @throws Exception
     */
    public static String getAppUIDFromKey(String appKey, Boolean isSuggestedApplication) throws Exception {

        String attributeName = null;

        // The Boolean parameter is unboxed here, so passing null throws NullPointerException.
        if (isSuggestedApplication) {
            attributeName = "SuggestedApplicationKey";
        } else
            attributeName = "ApplicationKey";

        FilterAndGetAttributesRequest propertiesRequest = FilterRequest.findEntities()
                .matchingFilter(FilterDTO.property(attributeName, FilterDTO.eq(appKey)))
                .requestAttributes(Arrays.asList("uid"));

        List<Map<String, Object>> result = (List<Map<String, Object>>) FilterServiceClient.getInstance().executeFilter(
                propertiesRequest.existedAtAnyTime()).getContent();

        //double check to make sure only one application is returned;
        String uid = null;
        // A uid is returned only when exactly one entity matches the key. A null result, no
        // matches or several matches all return null.
        if (result != null && result.size() == 1) {
            Map<String, Object> appProps = result.get(0);
            uid = (String) appProps.get("uid");
        }
        return uid;

    }

}
