/*
 * Snapshots device, app, user and region details when constructed and turns them into the JSON
 * payload of an analytics event. The payload also carries fixed event fields, the app version and
 * the current time. Optional fields are included only when non-null and non-empty. A process-wide,
 * lock-guarded slot also holds an advertising identifier, which DuidToken reads.
 */
package com.ralnevan.android.analytics;

import android.os.Build;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.GameSettings;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.utils.BuildInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
   private String deviceId;
   private String androidId;
   private String bundleIdentifier;
   private String sdkType;
   private String sdkVersion;
   private String installReferrer;
   private String appSku;
   private String eventTime;
   private String hardwareRevision;
   private String hardwareType;
   private String serviceRegion;
   private String userId;
   private String marketName;
   /**
    * Kept apart from idfa so that "set to null" differs from "never set".
    */
   private static boolean idfaAvailable = false;
   private static String idfa = null;

   /**
    * Values are read once here; later changes to settings or session appear only in a new
    * DeviceInfo.
    */
   public DeviceInfo() {
      this.deviceId = DuidToken.getDeviceId();
      this.androidId = GameSettings.getInstance().getAndroidId();
      GameSettings.getInstance();
      this.bundleIdentifier = GameSettings.getPackageName();
      this.sdkType = BuildInfo.getTargetWithOs();
      this.sdkVersion = Ralnevan.getSdkVersion();
      this.installReferrer = TrackingReceiver.getInstallReferrer(ActivityStateManager.getInstance().getActivity());
      this.appSku = GameSettings.getInstance().getAppId();
      this.hardwareRevision = GameSettings.getDeviceModel();
      this.hardwareType = Build.MODEL;
      // Any other region leaves serviceRegion null, so "srvc" is omitted from the payload.
      if (GameSettings.isJapanRegion()) {
         this.serviceRegion = "JP";
      } else if (GameSettings.isKoreaRegion()) {
         this.serviceRegion = "KR";
      }

      this.userId = UserSession.getInstance().getUserId();
      this.marketName = GameSettings.getInstance().getMarketCode().toShortString();
   }

   /**
    * Numbers are written as strings: version code 42 becomes "42", and the time in milliseconds is
    * converted with Long.toString.
    */
   protected JSONObject buildEventPayload() {
      JSONObject eventObject = new JSONObject();

      try {
         eventObject.put("arel", Integer.toString(GameSettings.getInstance().getVersionCode()));
         eventObject.put("evts", Long.toString(System.currentTimeMillis()));
         eventObject.put("evcl", "PLUS");
         eventObject.put("evid", "SHB");
         eventObject.put("osrev", "Android " + Build.VERSION.RELEASE);
         eventObject.put("srcty", "PC");
         eventObject.put("pltfmsku", "ANDROID");
         // Every optional field below follows this pattern; an empty string is treated like null.
         if (this.deviceId != null && this.deviceId.length() != 0) {
            eventObject.put("device_id", this.deviceId);
         }

         if (this.androidId != null && this.androidId.length() != 0) {
            eventObject.put("a_id", this.androidId);
         }

         if (this.bundleIdentifier != null && this.bundleIdentifier.length() != 0) {
            eventObject.put("bundle_identifier", this.bundleIdentifier);
         }

         if (this.sdkType != null && this.sdkType.length() != 0) {
            eventObject.put("sdk_type", this.sdkType);
         }

         if (this.sdkVersion != null && this.sdkVersion.length() != 0) {
            eventObject.put("sdk_version", this.sdkVersion);
         }

         if (this.installReferrer != null && this.installReferrer.length() != 0) {
            eventObject.put("install_referrer", this.installReferrer);
         }

         if (this.appSku != null && this.appSku.length() != 0) {
            eventObject.put("asku", this.appSku);
         }

         // A non-empty eventTime replaces the "evts" value put above.
         if (this.eventTime != null && this.eventTime.length() != 0) {
            eventObject.put("evts", this.eventTime);
         }

         if (this.hardwareRevision != null && this.hardwareRevision.length() != 0) {
            eventObject.put("hwrev", this.hardwareRevision);
         }

         if (this.hardwareType != null && this.hardwareType.length() != 0) {
            eventObject.put("hwty", this.hardwareType);
         }

         if (this.serviceRegion != null && this.serviceRegion.length() != 0) {
            eventObject.put("srvc", this.serviceRegion);
         }

         if (this.userId != null && this.userId.length() != 0) {
            eventObject.put("uid", this.userId);
         }

         if (this.marketName != null && this.marketName.length() != 0) {
            eventObject.put("market", this.marketName);
         }
      } catch (JSONException e) {
         // On a JSONException the partly filled object is still returned.
         e.printStackTrace();
      }

      return eventObject;
   }

   /**
    * All three static accessors lock on the class, so a value set on one thread is seen by readers
    * on others.
    */
   public static synchronized boolean hasIdfa() {
      return idfaAvailable;
   }

   /**
    * The identifier is marked available even when value is null, so getIdfa callers must still
    * handle null.
    */
   public static synchronized void setIdfa(String value) {
      idfaAvailable = true;
      idfa = value;
   }

   public static synchronized String getIdfa() {
      return idfa;
   }
}
