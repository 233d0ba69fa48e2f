// Stand-in for the platform's probe collection helpers: MAC address normalisation.
package com.vi.commons.probe.util;

public class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * "aa-bb-cc-dd-ee-ff", "aabb.ccdd.eeff" or "aa:bb:cc:dd:ee:ff" give "AA:BB:CC:DD:EE:FF".
     * null, blank or anything that is not 12 hex digits gives null.
     */
    public static String parseMac(String mac) {
        if (mac == null) {
            return null;
        }
        String hex = mac.trim().replaceAll("[:\\-.\\s]", "").toUpperCase();
        if (!hex.matches("[0-9A-F]{12}")) {
            return null;
        }
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
