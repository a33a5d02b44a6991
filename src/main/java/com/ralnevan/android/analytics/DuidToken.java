/*
 * Produces a hashed device identifier and a signed token for analytics. getDuidToken encodes the
 * claims from buildClaims as a JWT, signed with the current session's secret under the HS256
 * algorithm name.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.GameSettings;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.utils.HashUtils;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class DuidToken {
   public static String getDeviceId() {
      GameSettings settings = GameSettings.getInstance();
      String identity = settings.getDeviceId();
      // Returns the HashUtils.hash result, not the raw settings device id.
      return HashUtils.hash(identity);
   }

   public static String getDuidToken() {
      JSONObject claims = buildClaims();
      Logger.verbose("EventBase", "getDuidObject = " + claims.toString());
      return HashUtils.encodeJwt(claims, UserSession.getInstance().getCredentials().getSecret(), "HS256");
   }

   private static JSONObject buildClaims() {
      GameSettings settings = GameSettings.getInstance();
      String jsonWebTokenId = settings.getUuid();
      // Wall-clock milliseconds held as a double, so "iat" is written as a JSON number.
      double issuedAt = System.currentTimeMillis();
      String issuer = settings.getAppId();
      String advertisingIdentifier = null;
      if(DeviceInfo.hasIdfa()) {
         advertisingIdentifier = DeviceInfo.getIdfa();
      }

      // An unset or null identifier becomes an empty string, so the "idfa" claim is still present.
      if(advertisingIdentifier == null) {
         advertisingIdentifier = "";
      }

      JSONObject payloadObject = new JSONObject();

      try {
         payloadObject.put("jti", jsonWebTokenId);
         payloadObject.put("iat", issuedAt);
         payloadObject.put("iss", issuer);
         payloadObject.put("idfa", advertisingIdentifier);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return payloadObject;
   }
}
