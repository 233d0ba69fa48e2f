package com.vi.application.creation;

import com.vi.api.application.builder.ApplicationModelBuilderImpl;
import com.vi.graph.model.app.NxSuggestedApplication;

import org.apache.logging.log4j.Logger;

public class AppCreationHelper {

    /**
     * Marks the suggested application as ended, using the time taken before the update call. Any
     * exception is logged and swallowed, so the caller always continues; false tells it marking failed.
     */
    public static boolean removeNxSuggestedApplicationByKey(ApplicationModelBuilderImpl modelBuilder, String suggestedApplicationKey, String suggestedAppUID, Logger log) {
        try {
            long currentTime = System.currentTimeMillis();
            NxSuggestedApplication deletedSuggestedApp = modelBuilder.updateSuggestedApplication(suggestedApplicationKey, suggestedAppUID);
            deletedSuggestedApp.setEndTime(currentTime);
            return true;
        } catch (Exception e) {
            log.error("Unable to mark an existing SuggestedApplication {} for deletion. error: {}", suggestedApplicationKey, e);
            return false;
        }
    }

    /**
     * Both log lines are written only if marking succeeded.
     */
    public static void removeNxSuggestedApplicationByKey(ApplicationModelBuilderImpl modelBuilder, String suggestedApplicationKey, String suggestedAppUID, String appNodeKey, Logger log, Logger auditLog) {
        if (!AppCreationHelper.removeNxSuggestedApplicationByKey(modelBuilder, suggestedApplicationKey, suggestedAppUID, log)) {
            return;
        }
        log.info("Removed an existing SuggestedApplication key=={}, because it is not conflicting with Application key={} any more", suggestedApplicationKey, appNodeKey);
        
        auditLog.info("Removed an existing SuggestedApplication key=={}, because it is not conflicting with Application key={} any more", suggestedApplicationKey, appNodeKey);
    
    }
}
