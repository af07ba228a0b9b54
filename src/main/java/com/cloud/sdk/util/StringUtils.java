/*
 * String helpers that accept null: whitespace trimming, and a test that treats null and "" alike.
 */
package com.cloud.sdk.util;

public class StringUtils {
    /** Null stays null. */
    public static String trim(String value) {
        if (value == null) {
            return null;
        }
        return value.trim();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
