/*
 * Holds the JP region's server endpoints: a server mode selects a fixed set of web, SSL, billing,
 * platform API and analytics addresses, and a JSON object can then override any of them one by
 * one. setServerMode records the mode and rewrites the endpoint fields, so calling it after
 * loadConfigFromJson discards earlier overrides; load the JSON after setting the mode to keep
 * them. The final getters only read the fields, which are written in this class only by
 * applyServerMode and loadConfigFromJson.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

public class JpServerConfig extends ServerConfig {
  /**
   * Only records the default mode; the endpoint fields stay null until applyServerMode or
   * loadConfigFromJson fills them.
   */
  protected Ralnevan.ServerMode serverMode = Ralnevan.ServerMode.SANDBOX;

  protected String spWebDomain = null;
  protected String spWebBaseUrl = null;
  protected String spWebSSLUrl = null;

  protected String iapApiUrl = null;
  protected String pfApiDomain = null;
  protected String analyticsUrl = null;
  
  /**
   * Overwrites the endpoints for the given mode. analyticsUrl is cleared first because only
   * PRODUCTION and SANDBOX set one, so after switching to any RESERVED mode it is null instead of
   * the previous mode's value. A mode with no case throws a RuntimeException naming the mode and
   * region; by then analyticsUrl is already null and the other fields are unchanged.
   */
  protected void applyServerMode(Ralnevan.ServerMode serverMode) {
    this.analyticsUrl = null;
    switch (serverMode) {
    case PRODUCTION:
      this.spWebDomain = "web.gamehub.example";
      this.spWebBaseUrl = "http://web.gamehub.example";
      this.spWebSSLUrl = "https://secure-web.gamehub.example";
      this.iapApiUrl = "https://billing.gamehub.example";
      this.pfApiDomain = "api.gamehub.example";
      this.analyticsUrl = "https://metrics.gamehub.example";
      break;
    case SANDBOX:
      this.spWebDomain = "web.sandbox.gamehub.example";
      this.spWebBaseUrl = "http://web.sandbox.gamehub.example";
      this.spWebSSLUrl = "http://web.sandbox.gamehub.example";
      this.iapApiUrl = "http://billing.sandbox.gamehub.example";
      this.pfApiDomain = "api.sandbox.gamehub.example";
      this.analyticsUrl = "https://metrics.sandbox.gamehub.example";
      break;
    // The RESERVED modes mix hosts: RESERVED2 and RESERVED3 use the same billing URL and
    // pfApiDomain as PRODUCTION, and RESERVED0 and RESERVED1 share their billing and API hosts.
    case RESERVED0:
      this.spWebDomain = "web.devel.gamehub.example";
      this.spWebBaseUrl = "http://web.devel.gamehub.example";
      this.spWebSSLUrl = "https://web.devel.gamehub.example";
      this.iapApiUrl =  "https://billing.devel.gamehub.example";
      this.pfApiDomain =  "api.preprod.gamehub.example";
      break;
    
    case RESERVED1:
      this.spWebDomain = "web.portal.gamehub.example";
      this.spWebBaseUrl = "http://web.portal.gamehub.example";
      this.spWebSSLUrl = "http://secure-web.portal.gamehub.example";
      this.iapApiUrl = "https://billing.devel.gamehub.example";
      this.pfApiDomain = "api.preprod.gamehub.example";
      break;
      
    case RESERVED2:
      this.spWebDomain = "web.preprod.gamehub.example";
      this.spWebBaseUrl = "http://web.preprod.gamehub.example";
      this.spWebSSLUrl = "http://secure-web.preprod.gamehub.example";
      this.iapApiUrl = "https://billing.gamehub.example";
      this.pfApiDomain = "api.gamehub.example";
      break;

    case RESERVED3:
      this.spWebDomain = "web.gamehub.example";
      this.spWebBaseUrl = "http://web.gamehub.example";
      this.spWebSSLUrl = "http://secure-web.gamehub.example";
      this.iapApiUrl = "https://billing.gamehub.example";
      this.pfApiDomain = "api.gamehub.example";
      break;
    case RESERVED4:
      this.spWebDomain = "web.devel-sandbox.gamehub.example";
      this.spWebBaseUrl = "http://web.devel-sandbox.gamehub.example";
      this.spWebSSLUrl = "http://web.devel-sandbox.gamehub.example";
      this.iapApiUrl =  "http://billing.devel-sandbox.gamehub.example";
      this.pfApiDomain =  "api.devel-sandbox.gamehub.example";
      break;     
    default:
      throw new RuntimeException(serverMode.name() + " in " + this.getRegion().name() + " is not implemented yet.");
    }
  }

  /**
   * The mode is stored before it is applied, so getServerMode reports the new mode even if
   * applyServerMode then throws for an unhandled mode.
   */
  public final void setServerMode(Ralnevan.ServerMode serverMode) {
    this.serverMode = serverMode;
    this.applyServerMode(serverMode);
  }

  @Override
  public final Ralnevan.ServerMode getServerMode() {
    return this.serverMode;
  }

  @Override
  public final String getSpWebDomain() {
    return this.spWebDomain;
  }

  @Override
  public final String getSpWebBaseUrl() {
    return this.spWebBaseUrl;
  }

  @Override
  public final String getSpWebSSLUrl() {
    return this.spWebSSLUrl;
  }

  @Override
  public final String getIapApiUrl() {
    return this.iapApiUrl;
  }

  @Override
  public final String getPfApiDomain() {
    return this.pfApiDomain;
  }
  
  @Override
  public final String getAnalyticsUrl() {
    return this.analyticsUrl;
  }
  
  /**
   * Also named in the exception message applyServerMode throws for an unhandled mode.
   */
  @Override
  public Ralnevan.Region getRegion() {
	  return Ralnevan.Region.JP;
  }

  /**
   * Each key absent from json leaves its field as it is; a key present with an empty string still
   * replaces the field, because only a null result is skipped.
   */
  @Override
  public final void loadConfigFromJson(JSONObject json) {
    boolean replaced = false;
    final String newSpWebDomain = json.optString("spWebDomain", null);
    final String newSpWebSSLUrl = json.optString("spWebSSLUrl", null);
    final String newPfApiDomain = json.optString("pfApiDomain", null);
    //if iapApiUrlV exists then use this, otherwise using iapApiUrl
    final String newIapApiUrlV = json.optString("iapApiUrlV", null);
    // iapApiUrlV takes priority: {"iapApiUrlV":"A","iapApiUrl":"B"} sets iapApiUrl to A, and B is
    // used only when iapApiUrlV is missing.
    final String newIapApiUrl = (newIapApiUrlV != null) ? newIapApiUrlV : json.optString("iapApiUrl", null);
    
    // override spWebDomain -> spWebBaseUrl
    if (newSpWebDomain != null) {
      Logger.verbose("JPServerConfig", "Replacing spWebDomain:" + this.spWebDomain);
      Logger.verbose("JPServerConfig", "Replacing spWebBaseUrl:" + this.spWebBaseUrl);
      this.spWebDomain = newSpWebDomain;
      this.spWebBaseUrl = "http://" + newSpWebDomain;
      Logger.verbose("JPServerConfig", "New spWebDomain:" + this.spWebDomain);
      Logger.verbose("JPServerConfig", "New spWebBaseUrl:" + this.spWebBaseUrl);
      replaced = true;
    }

    // override spWebSSLUrl
    if (newSpWebSSLUrl != null) {
      Logger.verbose("JPServerConfig", "Replacing spWebSSLUrl:" + this.spWebSSLUrl);
      this.spWebSSLUrl = newSpWebSSLUrl;
      Logger.verbose("JPServerConfig", "New spWebSSLUrl:" + this.spWebSSLUrl);
      replaced = true;
    }

    // override pfApiDomain
    if (newPfApiDomain != null) {
      Logger.verbose("JPServerConfig", "Replacing pfApiDomain:" + this.pfApiDomain);
      this.pfApiDomain = newPfApiDomain;
      Logger.verbose("JPServerConfig", "New pfApiDomain:%s" + this.pfApiDomain);
      replaced = true;
    }
    
    // override iapApiUrl
    if (newIapApiUrl != null) {
      Logger.verbose("JPServerConfig", "Replacing iapApiUrl:" + this.iapApiUrl);
      this.iapApiUrl = newIapApiUrl;
      Logger.verbose("JPServerConfig", "New iapApiUrl:" + this.iapApiUrl);
      replaced = true;
    }

    // override analyticsUrl
    final String newAnalyticsUrl = json.optString("analyticsUrl", null);
    if (newAnalyticsUrl != null) {
      Logger.verbose("JPServerConfig", "Replacing analyticsUrl:" + this.analyticsUrl);
      this.analyticsUrl = newAnalyticsUrl;
      replaced = true;
    }
    
    // replaced is set by any of the five override branches, so the warning appears only when none
    // of the keys matched, e.g. for {}.
    if (!replaced) {
      Logger.warn("JPServerConfig", "Ralnevan::JPHostConfig::loadConfigFromJson(" + json.toString() + ") has no effect.");
    }

  }
}
