/*
 * Static helpers for IPv4 handling, exception text and notifications. ipv4StringToLong turns a
 * dotted address into a number, and isReservedIp uses it to test an address against the
 * comma-separated CIDR list in application properties. extractUserFriendlyMessage reduces
 * exception text to its last colon-separated part. sendAppCreationNotificationToCM sends alarm
 * notifications about created applications to a case-management Thrift service. The class holds no
 * state besides a logger and cannot be instantiated.
 */
package com.vi.application.utils;

import com.google.common.collect.ImmutableList;
import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.casemanagement.CaseManagement;
import com.vi.casemanagement.NotificationObj;
import com.vi.commons.thrift.NotificationChannel;
import com.vi.commons.thrift.NotificationMessage;
import com.vi.commons.thrift.NotificationType;
import com.vi.commons.thrift.ThriftClientPool;
import com.vi.messages.VIExceptionUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.protocol.TCompactProtocol;

public class Utils {

    private Utils() {

    }

    private static final Logger log = LogManager.getLogger(Utils.class);

    public static long ipv4StringToLong(String ipaddr) {
        try {
            String[] bytes = ipaddr.trim().split("\\.");
            if (bytes.length != 4) {
                throw new Exception();
            }
            long val = Integer.parseInt(bytes[0]);
            val = (val << 8) | Integer.parseInt(bytes[1]);
            val = (val << 8) | Integer.parseInt(bytes[2]);
            val = (val << 8) | Integer.parseInt(bytes[3]);
            return val;
        } catch (Exception e) {
            log.error("Invalid IPv4 address {}", ipaddr);
            return -1;
        }
    }

    /**
     * Prefers the cause's message over the throwable's own, treats a null message as empty, and
     * keeps only the text after the last colon plus whitespace. For example, "a: b: disk full"
     * becomes "disk full", and a null throwable yields "".
     */
    public static String extractUserFriendlyMessage(Throwable t) {
        String message = "";
        if (t != null) {
            message = t.getCause() == null ? t.getLocalizedMessage() : t.getCause().getLocalizedMessage();
            if (message == null) {
                message = "";
            }
            if (message.contains("invalid privatekey")) {
                return "Invalid Private Key";
            }
            String[] msg = message.split(":\\s+");
            message = msg[msg.length - 1];
        }

        return message.trim();
    }

    /**
     * Each property entry must be "prefix/mask". An empty property, or no matching entry, gives
     * false. A malformed entry is logged and skipped, so later entries are still checked.
     */
    public static boolean isReservedIp(String ip) {
        String ignoredIPPropertyStr = ((String) ApplicationServiceProperties.IGNORED_RESERVED_IP_CIDR.getValue()).trim();
        if (ignoredIPPropertyStr.isEmpty()) {
            return false;
        }
        for (String subnet : StringUtils.split(ignoredIPPropertyStr, ',')) {
            try {
                String[] subnetMask = StringUtils.split(subnet.trim(), '/');
                if (subnetMask.length != 2) {
                    throw new Exception();
                }
                String subnetPrefix = subnetMask[0].trim();
                long mask = Long.valueOf(subnetMask[1].trim());
                String[] bytes = StringUtils.split(subnetPrefix.trim(), '.');
                if (bytes.length < 1 || bytes.length > 4) {
                    throw new Exception();
                }
                // Octets fill from the highest byte down, so a short prefix such as "10/8" still
                // yields 10<<24.
                int pos = 3;
                long ipValue = 0;
                for (String each : bytes) {
                    ipValue += Long.valueOf(each) << pos * 8;
                    pos--;
                }
                // compare only the network prefix bits of the subnet and the address
                ipValue = ipValue >> (32 - mask);
                long ipV4Long = ipv4StringToLong(ip);
                ipV4Long = ipV4Long >> (32 - mask);
                if (ipV4Long != ipValue) {
                    continue;
                }
                return true;
            } catch (Exception e) {
                log.error("Invalid subnet with mask {}", subnet);
            }
        }
        return false;
    }

    /**
     * Returns early when neither count is positive. Any failure while building or sending is
     * logged and not rethrown, so callers never see it.
     */
    public static void sendAppCreationNotificationToCM(int numApplicationsCreated, int numSuggestedApplicationsCreated) {

        if (numApplicationsCreated <= 0 && numSuggestedApplicationsCreated <= 0) {
            return;
        }
        try {
            long time = System.currentTimeMillis();
            NotificationType type = new NotificationType(VIExceptionUtils.format("AMNT.3000"));
            NotificationMessage message = new NotificationMessage();
            // One notification object is reused for both sends, and only its message text changes
            // between them.
            NotificationObj notificationObj = new NotificationObj(time, type, message);
            notificationObj.setNotificationChannels(ImmutableList.of(NotificationChannel.ALARM));
            notificationObj.setLink("/#inventory/Application");

            // A new client pool is built on each call.
            ThriftClientPool<CaseManagement.Client, CaseManagement.Iface> clientPool = new ThriftClientPool<>(
                CaseManagement.Iface.class, new CaseManagement.Client.Factory(), new TCompactProtocol.Factory(), 2);

            if (numApplicationsCreated > 0) {
                // This sets text on the same message object that notificationObj holds, so each
                // send carries the text set just before it.
                message.setMessage(VIExceptionUtils.format("AMNM.7000", numApplicationsCreated));
                clientPool.getClient().sendHealthNotification(notificationObj);
            }

            if (numSuggestedApplicationsCreated > 0) {
                message.setMessage(VIExceptionUtils.format("AMNM.7001", numSuggestedApplicationsCreated));
                clientPool.getClient().sendHealthNotification(notificationObj);
            }

        } catch (Exception ex) {
            log.error("Unable to send notification to Case Management about number of discovered applications or suggestions", ex);
        }

    }

}
