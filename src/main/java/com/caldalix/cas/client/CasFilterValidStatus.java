/*
 * Holds one process-wide on/off flag, true by default; volatile, so every thread sees the latest
 * value set.
 */
package com.caldalix.cas.client;

public class CasFilterValidStatus {

    private static volatile boolean valid = true;

    public static boolean isValid() {
        return valid;
    }

    public static void setValid(boolean valid) {
        CasFilterValidStatus.valid = valid;
    }
}
