package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import org.json.JSONObject;

/**
 * The hosts of the region's servers for the chosen server mode. GameSettings sets the region's
 * config when the SDK is initialized.
 */
public abstract class ServerConfig {

    /**
     * Replaced as a whole by setInstance; getInstance throws while none is set.
     */
    private static ServerConfig instance;

    public static void setInstance(ServerConfig config) {
        instance = config;
    }

    public static ServerConfig getInstance() throws SDKException {
        // Read once, so the check and the return see the same config.
        ServerConfig config = instance;
        if (config == null) {
            throw new SDKException("ServerConfig is not initialized.");
        }
        return config;
    }

    /**
     * The mode and region that the hosts below belong to.
     */
    public abstract Ralnevan.ServerMode getServerMode();

    public abstract Ralnevan.Region getRegion();

    /** The web server's host name, e.g. for cookie domains. */
    public abstract String getSpWebDomain();

    /** The web server's base URL. */
    public abstract String getSpWebBaseUrl();

    /** The web server's secure base URL, for sign-in pages. */
    public abstract String getSpWebSSLUrl();

    /** The payment server's URL. */
    public abstract String getIapApiUrl();

    /** The platform API's host name. */
    public abstract String getPfApiDomain();

    /** The analytics collector's URL, or null when the mode has none. */
    public abstract String getAnalyticsUrl();

    /** Replaces the hosts that the JSON names (spWebDomain, spWebSSLUrl, pfApiDomain, iapApiUrl). */
    public abstract void loadConfigFromJson(JSONObject json);
}
