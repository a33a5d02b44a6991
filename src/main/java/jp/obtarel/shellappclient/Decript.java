package jp.obtarel.shellappclient;

import android.content.Context;

/**
 * Hands the SDK the app's consumer key and secret, read as they stand from the string resources
 * shellapp_consumer_key and shellapp_consumer_secret.
 */
public class Decript {
    private static Decript sInstance;

    private final String mConsumerKey;
    private final String mConsumerSecret;

    private Decript(Context context) {
        // getIdentifier gives 0 for a missing resource, and getString(0) then throws
        // Resources.NotFoundException.
        mConsumerKey = context.getString(context.getResources().getIdentifier(
                "shellapp_consumer_key", "string", context.getPackageName()));
        mConsumerSecret = context.getString(context.getResources().getIdentifier(
                "shellapp_consumer_secret", "string", context.getPackageName()));
    }

    /**
     * The strings are read only on the first call, and later contexts are ignored. This method is
     * not synchronized.
     */
    public static Decript getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Decript(context);
        }
        return sInstance;
    }

    public String getConsumerKey() {
        return mConsumerKey;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }
}
