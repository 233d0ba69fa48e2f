/*
 * Removes non-routable entries from host IP lists. isLocalIp flags blank strings, the loopback and
 * wildcard entries, and anything that is not an IPv4 literal. cleanupIps deletes those, plus
 * whatever Utils.isReservedIp reports, in place.
 */
package com.vi.application.agentless.utils;

import com.vi.application.utils.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import sun.net.util.IPAddressUtil;

public class DiscoveryUtils {

    private static final Set<String> localIps = new HashSet<>(Arrays.asList("127.0.0.1", "127.0.1.1", "0.0.0.0", "*"));

    public DiscoveryUtils() {
    }


    public static boolean isLocalIp(String ip) {
        return StringUtils.isBlank(ip) || localIps.contains(ip) || !IPAddressUtil.isIPv4LiteralAddress(ip);
    }

    public static void cleanupIps(Collection<String> hostIps) {
        if (hostIps != null) {
            hostIps.removeIf((ip) -> isLocalIp(ip) || Utils.isReservedIp(ip) );
        }
    }

}
