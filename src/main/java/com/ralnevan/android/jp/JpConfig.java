package com.ralnevan.android.jp;

import java.util.Collections;
import java.util.Map;

/**
 * The JP region's text table. The SDK's texts are written in Japanese, so every key is shown as
 * it is and the table is empty.
 */
public final class JpConfig {

    private JpConfig() {
    }

    public static Map<String, String> getResources() {
        // Immutable: a put on this map throws UnsupportedOperationException.
        return Collections.<String, String>emptyMap();
    }
}
