// Stand-in for the platform's cloud detection: this stand-in always runs as an appliance, so isEC2Environment() is false.
package com.vi.commons.core;

public class AWSUtils {
    private AWSUtils() {
    }

    public static boolean isEC2Environment() {
        return false;
    }
}
