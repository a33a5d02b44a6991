/*
 * Builds one settings object in initialize. Each field first comes from its string resource.
 * Unless the resource's server mode is PRODUCTION, the debug file's shellapp object may then
 * override the fields key by key. getInstance returns null until initialize has run. The region
 * and server-mode getters convert the stored text on every call.
 */
package jp.obtarel.shellappclient.local;

import android.content.Context;

import com.ralnevan.android.Ralnevan;

import org.json.JSONObject;

/**
 * The shell app's settings, read from the string resources shellapp_config_*. Outside PRODUCTION
 * the "shellapp" object of the SDK's debug settings file (.ralnevan.debug.internal.json in external
 * storage) may replace any of them, under the keys region, serverMode, serverType, appId,
 * endpointURL, domainContainer, sameOriginDomainForGadgetServer, cookieSecret and domainListURL.
 */
public class Config {
    private static Config sInstance;

    private String region;
    private String serverMode;
    private String serverType;
    private String appId;
    private String endpointURL;
    private String domainContainer;
    private String sameOriginDomainForGadgetServer;
    private String cookieSecret;
    private String domainListURL;

    public static void initialize(Context context) {
        Config c = new Config();
        c.region = string(context, "shellapp_config_region");
        c.serverMode = string(context, "shellapp_config_server_mode");
        c.serverType = string(context, "shellapp_config_server_type");
        c.appId = string(context, "shellapp_config_app_id");
        c.endpointURL = string(context, "shellapp_config_endpoint_url");
        c.domainContainer = string(context, "shellapp_config_domain_container");
        c.sameOriginDomainForGadgetServer = string(context, "shellapp_config_gadget_server_domain");
        c.cookieSecret = string(context, "shellapp_config_cookie_secret");
        c.domainListURL = string(context, "shellapp_config_domain_list_url");

        // This check uses the resource value, so a debug file cannot switch a PRODUCTION build to
        // another mode, though it can set PRODUCTION on any other build.
        if (c.getServerMode() != Ralnevan.ServerMode.PRODUCTION) {
            JSONObject debug = Ralnevan.readInternalDebugConfig();
            JSONObject o = debug == null ? null : debug.optJSONObject("shellapp");
            if (o != null) {
                // optString falls back to the resource value when the key is absent, so each key
                // overrides only its own setting.
                c.region = o.optString("region", c.region);
                c.serverMode = o.optString("serverMode", c.serverMode);
                c.serverType = o.optString("serverType", c.serverType);
                c.appId = o.optString("appId", c.appId);
                c.endpointURL = o.optString("endpointURL", c.endpointURL);
                c.domainContainer = o.optString("domainContainer", c.domainContainer);
                c.sameOriginDomainForGadgetServer = o.optString("sameOriginDomainForGadgetServer",
                        c.sameOriginDomainForGadgetServer);
                c.cookieSecret = o.optString("cookieSecret", c.cookieSecret);
                c.domainListURL = o.optString("domainListURL", c.domainListURL);
            }
        }
        sInstance = c;
    }

    private static String string(Context context, String name) {
        // getIdentifier gives 0 for a missing resource, and getString then throws
        // Resources.NotFoundException, so all nine strings must exist for initialize to finish.
        return context.getString(context.getResources().getIdentifier(name, "string",
                context.getPackageName()));
    }

    public static Config getInstance() {
        return sInstance;
    }

    public Ralnevan.Region getRegion() {
        return Ralnevan.Region.fromString(region);
    }

    public Ralnevan.ServerMode getServerMode() {
        // valueOf needs an exact constant name such as PRODUCTION and throws
        // IllegalArgumentException for any other text. initialize itself calls this method, so the
        // resource must hold a valid name.
        return Ralnevan.ServerMode.valueOf(serverMode);
    }

    /** "prod_service", "prod_sandbox", or another name for a development server. */
    public String getServerType() {
        return serverType;
    }

    public String getAppId() {
        return appId;
    }

    public String getEndpointURL() {
        return endpointURL;
    }

    public String getDomainContainer() {
        return domainContainer;
    }

    public String getSameOriginDomainForGadgetServer() {
        return sameOriginDomainForGadgetServer;
    }

    public String getCookieSecret() {
        return cookieSecret;
    }

    public String getDomainListURL() {
        return domainListURL;
    }
}
