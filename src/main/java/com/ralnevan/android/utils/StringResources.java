package com.ralnevan.android.utils;

import java.util.Map;

/**
 * Localized texts of the SDK. The Japanese source text is the key; the region's table, set by
 * setResources, gives the text to show, and a key the table lacks is shown as it is.
 */
public final class StringResources {

    private static Map<String, String> resources;

    private StringResources() {
    }

    public static void setResources(Map<String, String> table) {
        resources = table;
    }

    /**
     * @throws IllegalStateException when no region table has been set yet
     */
    public static String get(String key) {
        // The table is read once into a local, so a concurrent setResources cannot swap tables
        // between the null check and the lookup.
        Map<String, String> table = resources;
        if (table == null) {
            throw new IllegalStateException("StringResources is not initialized.");
        }
        String text = table.get(key);
        return text == null ? key : text;
    }

    /**
     * getString, localize and STR all run the same lookup as get.
     */
    public static String getString(String key) {
        return get(key);
    }

    public static String localize(String key) {
        return get(key);
    }

    public static String STR(String key) {
        return get(key);
    }
}
