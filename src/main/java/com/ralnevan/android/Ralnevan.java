/*
 * Static entry point to an SDK that a game drives in a fixed order. The game first calls
 * initialize, which builds the GameSettings, ActivityStateManager, CallbackRegistry and
 * NotificationCenter singletons and can load host settings from a debug JSON file on external
 * storage. Login, logout, upgrade and nickname calls then hand off to LoginControllerBase,
 * AlertDialogManager, LoginStateManager and NicknameDialog. This class logs their SDKException
 * failures and, where a callback was given, answers with onCancel or onDismiss. The lifecycle
 * methods forward each activity event to ActivityStateManager and then GameSettings. Nested enums
 * convert region, server mode, user grade and market code to and from the strings and ints used
 * elsewhere.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.ad.adsupport.AdIdHelper;
import com.ralnevan.android.analytics.DeviceInfo;
import com.ralnevan.android.login.LoginStateManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.StringResources;
import com.ralnevan.android.utils.BuildInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Ralnevan {

    /**
     * The codes from toInt are 0 for SANDBOX, 1 for PRODUCTION and 2 through 8 for RESERVED0
     * through RESERVED6; UNKNOWN has no code of its own and toInt gives it -1.
     */
    public enum ServerMode {
        SANDBOX,
        PRODUCTION,
        UNKNOWN,
        RESERVED0,
        RESERVED1,
        RESERVED2,
        RESERVED3,
        RESERVED4,
        RESERVED5,
        RESERVED6;

        // Reserved modes are numbered right after PRODUCTION, skipping UNKNOWN.
        public static ServerMode fromInt(int value) {
            // Example: value 2 misses SANDBOX (0) and PRODUCTION (1), then matches RESERVED0,
            // whose ordinal is 3, since 3 - 1 = 2; value 9 or -1 matches nothing and ends as
            // UNKNOWN, so fromInt(toInt(m)) returns m for every constant, UNKNOWN included.
            if (value == SANDBOX.ordinal()) {
                return SANDBOX;
            } else if (value == PRODUCTION.ordinal()) {
                return PRODUCTION;
            } else if (value == RESERVED0.ordinal() - 1) {
                return RESERVED0;
            } else if (value == RESERVED1.ordinal() - 1) {
                return RESERVED1;
            } else if (value == RESERVED2.ordinal() - 1) {
                return RESERVED2;
            } else if (value == RESERVED3.ordinal() - 1) {
                return RESERVED3;
            } else if (value == RESERVED4.ordinal() - 1) {
                return RESERVED4;
            } else if (value == RESERVED5.ordinal() - 1) {
                return RESERVED5;
            } else if (value == RESERVED6.ordinal() - 1) {
                return RESERVED6;
            }

            // An out-of-range code is logged rather than thrown, so callers have to test for
            // UNKNOWN themselves.
            Logger.warning("Ralnevan", "unknown server mode:"
                    + Integer.toString(value));
            return UNKNOWN;
        }

        /**
         * The literals here do not follow declaration order the way fromInt does, so reordering or
         * inserting constants changes fromInt but not toInt, and the two must be edited together
         * to keep round trips working.
         */
        public int toInt() {
            switch (this) {
                case SANDBOX:
                    return 0;
                case PRODUCTION:
                    return 1;
                case RESERVED0:
                    return 2;
                case RESERVED1:
                    return 3;
                case RESERVED2:
                    return 4;
                case RESERVED3:
                    return 5;
                case RESERVED4:
                    return 6;
                case RESERVED5:
                    return 7;
                case RESERVED6:
                    return 8;
                default:
                    return -1;
            }
        }
    };

    /**
     * Each toString text equals the constant's name, and that same text is used as the key into
     * the "regions" object of the debug config in initializeWithOptions.
     */
    public enum Region {
        US,
        JP,
        CN,
        KR;
        public String toString() {
            switch (this) {
                case US:
                    return "US";
                case JP:
                    return "JP";
                case CN:
                    return "CN";
                case KR:
                    return "KR";
                default:
                    Logger.error("Ralnevan",
                            "unknown region:" + this);
                    return "JP";
            }
        }
        /**
         * Matching is exact and case-sensitive, so "us" finds nothing, is logged, and yields JP; a
         * null argument throws NullPointerException from equals.
         */
        public static Region fromString(String region) {
            for (Region x : Region.values()) {
                if (region.equals(x.toString()))
                    return x;
            }
            Logger.error("Ralnevan", "unknown region:" + region);
            return JP;
        }
        /**
         * Matches declaration order, so 0 is US, 1 JP, 2 CN and 3 KR; any other int is logged and
         * yields JP.
         */
        public static Region fromInt(int region) {
            for (Region x : Region.values()) {
                if (region == x.ordinal())
                    return x;
            }
            Logger.error("Ralnevan", "unknown region:" + region);
            return JP;
        }

    }

    public enum TargetUserGrade {
        DEFAULT,
        GRADE2,
        GRADE3;
        /**
         * DEFAULT and GRADE3 both render as "3" and GRADE2 as "2", so the string alone cannot tell
         * DEFAULT from GRADE3.
         */
        public String toString() {
            switch (this) {
                case DEFAULT:
                    return "3";
                case GRADE2:
                    return "2";
                case GRADE3:
                    return "3";
                default:
                    Logger.error("Ralnevan", "unknown grade:" + this);
                    return "3";
            }
        }
    }

    public interface OnUpgradeDialogComplete {
        public void onDismiss();
    }

    public interface OnNicknameRegistrationComplete {
        public void onSuccess(boolean isNicknameRegistered);
    }

    public interface OnLogoutComplete {
        public void onCancel();
        public void onSuccess();
    }

    /**
     * Instances are attached per activity through addPlatformListener and detached through
     * removePlatformListener.
     */
    public interface PlatformListener {
        public void onLoginRequired();
        public void onLoginComplete(String userId);
        public void onLoginCancel();
        public void onLoginError(Error error);
        public void onSplashComplete();
    }

    public enum MarketCode {
        RALNEVAN, GOOGLE_ANDROID_MARKET, DAUM, DAUM_DENA, SK_TSTORE, SAMSUNG, OLLEH, NAVER;

        /**
         * Every long name returned here is one that fromString recognises, so
         * fromString(m.toString()) returns m for each constant.
         */
        public String toString() {
            switch (this) {
                case RALNEVAN:
                    return "mbga";
                case GOOGLE_ANDROID_MARKET:
                    return "amkt";
                case DAUM:
                    return "daum";
                case DAUM_DENA:
                    return "daum_dena";
                case SK_TSTORE:
                    return "tstore";
                case OLLEH:
                    return "olleh";
                case SAMSUNG:
                    return "samsung";
                case NAVER:
                    return "naver";
                default:
                    return "mbga";
            }
        }

        /**
         * A short string to identify the market.
         *
         * @return A short market name to identify the market
         */
        public String toShortString() {
            switch (this) {
                case RALNEVAN:
                    return "dena";
                case GOOGLE_ANDROID_MARKET:
                    // Only this case depends on runtime state, since GameSettings.isAmDbEnabled
                    // picks "am_db" or "am"; RALNEVAN, DAUM and DAUM_DENA all give "dena", so
                    // short names cannot be mapped back.
                    return GameSettings.isAmDbEnabled() ? "am_db" : "am";
                case DAUM:
                    return "dena";
                case DAUM_DENA:
                    return "dena";
                case SK_TSTORE:
                    return "sk";
                case OLLEH:
                    return "kt";
                case SAMSUNG:
                    return "sa";
                case NAVER:
                    return "nv";
                default:
                    return "dena";
            }
        }

        public static MarketCode fromString(String marketCode) {
            // Null or whitespace-only input falls back to RALNEVAN without a warning, whereas
            // unrecognised text is logged before the same fallback.
            if (marketCode == null || marketCode.trim().length() == 0) {
                return RALNEVAN;
            }

            // Trimming and lowercasing with Locale.US turn " AMKT " into "amkt" and so
            // GOOGLE_ANDROID_MARKET; the fixed locale keeps the result independent of the device
            // language.
            String codeNameLowerCase = marketCode.trim().toLowerCase(Locale.US);
            if ("amkt".equals(codeNameLowerCase)) {
                return GOOGLE_ANDROID_MARKET;
            } else if ("mbga".equals(codeNameLowerCase)) {
                return RALNEVAN;
            } else if ("daum".equals(codeNameLowerCase)) {
                return DAUM;
            } else if ("daum_dena".equals(codeNameLowerCase)) {
                return DAUM_DENA;
            } else if ("tstore".equals(codeNameLowerCase)) {
                return SK_TSTORE;
            } else if ("samsung".equals(codeNameLowerCase)) {
                return SAMSUNG;
            } else if ("olleh".equals(codeNameLowerCase)) {
                return OLLEH;
            } else if ("naver".equals(codeNameLowerCase)) {
                return NAVER;
            }

            Logger.warning("Ralnevan", "unknown market code:"
                    + marketCode);
            return RALNEVAN;
        }

    };

    /**
     * Before GameSettings.create has run this returns null rather than a default constant, so
     * callers must check for null.
     */
    public static MarketCode getMarketCode() {
        if (!GameSettings.isCreated()) {
            Logger.warning("Ralnevan",
                    "Ralnevan system is not initialized.");
            return null;
        }

        return GameSettings.getInstance().getMarketCode();
    }

    public static String getSdkVersion() {
        if (!GameSettings.isCreated()) {
            Logger.warning("Ralnevan",
                    "Ralnevan system is not initialized.");
            return null;
        }

        return GameSettings.getInstance().getSdkVersion();
    }

    /**
     * initializeWithOptions calls this directly after ActivityStateManager.create, which makes the
     * root activity the current one.
     */
    public static void pushActivity(Activity activity) {
        if (!ActivityStateManager.isCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
        }

        ActivityStateManager.getInstance().setActivity(activity);
    }

    public static void popActivity(Activity activity) {

    }

    /**
     * Hands back the activity stored in ActivityStateManager, typed as Context.
     */
    public static Context getCurrentActivity() {
        if (!ActivityStateManager.isCreated()) {
            Logger.warning("Ralnevan",
                    "Ralnevan system is not initialized.");
            return null;
        }

        return ActivityStateManager.getInstance().getActivity();
    }

    public static void setCurrentActivity(Activity currentActivity) {
        if (!ActivityStateManager.isCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }

        ActivityStateManager.getInstance().setActivity(currentActivity);
    }

    public static void registerResources(int notificationIcon,
            int errorDialogIcon, int confirmDialogIcon, int warningDialogIcon) {
        Logger.warning(
                        "Ralnevan",
                        "Ralnevan.registerResoures() was deprecated sinse SDK version 1.4.2."
                                + "  This function is no longer necessary.");
    }

    /**
     * Behaves as initializeWithOptions with autoLogin set to true.
     */
    @SuppressWarnings("deprecation")
    public static void initialize(Region region, ServerMode serverMode,
            String consumerKey, String consumerSecret, String appId,
            Activity rootActivity) {
        Ralnevan.initializeWithOptions(region, serverMode, consumerKey,
                consumerSecret, appId, rootActivity, true);
    }

    @SuppressWarnings("deprecation")
    public static void initializeWithOptions(Region region,
            ServerMode serverMode, String consumerKey, String consumerSecret,
            String consumerAppId, final Activity rootActivity,
            boolean autoLogin) {
        // A repeated call is only logged; execution continues, and GameSettings.create and every
        // later setup step run again.
        if (GameSettings.isCreated()
                && GameSettings.getInstance().isInitialized()) {
            Logger.warning("Ralnevan",
                    "You cannot call Ralnevan.initialize() twice.");
        }

        // GameSettings exists from here on even if the region check below returns, so methods
        // guarded only by GameSettings.isCreated pass their guard although onInitialized is never
        // reached.
        GameSettings.create();

        // read debug configuration file
        JSONObject developmentConfig = readInternalDebugConfig();

        // In debug builds the JSON keys DebugLogEnabled and VerboseLogEnabled, each defaulting to
        // false, decide logging, and the flag file counts only when no JSON was read; in other
        // builds only the flag file can switch debug logging on, and verbose logging is left
        // unchanged.
        if (BuildInfo.isDebugBuild()) {
            if (developmentConfig != null) {
                boolean isDebugLogEnabled = developmentConfig.optBoolean(
                        "DebugLogEnabled", false);
                Logger.setDebugLogEnabled(isDebugLogEnabled);

                boolean isVerboseLogEnabled = developmentConfig.optBoolean(
                        "VerboseLogEnabled", false);
                Logger.setVerboseLogEnabled(isVerboseLogEnabled);
            } else if (hasDebugFlagFile()) {
                Logger.setDebugLogEnabled(true);
            }
        } else if (hasDebugFlagFile()) {
            Logger.setDebugLogEnabled(true);
        }

        // BucketID is optional: a missing or non-integer value throws JSONException, which is
        // swallowed, and setBucketId is not called.
        if (developmentConfig != null) {
            try {
                int bucketID = developmentConfig.getInt("BucketID");
                GameSettings.getInstance().setBucketId(bucketID);
            } catch (JSONException e) {

            }
        }

        Logger.info("Ralnevan", "developmentConfig:"
                + developmentConfig);

        // Only JP and KR get past this point; for US or CN the method returns before
        // ActivityStateManager exists, so every lifecycle forwarder and setCurrentActivity later
        // logs an error and does nothing.
        if (region != Region.JP && region != Region.KR) {
            Logger.error("Ralnevan",
                    "Only Region.JP and KR available in this SDK version.");
            return;
        }

        // Sets up [ActivityStateManager] singleton.
        ActivityStateManager.create();
        // This has to come after ActivityStateManager.create, because pushActivity calls
        // ActivityStateManager.getInstance without returning early when it is missing.
        pushActivity(rootActivity);

        // Sets up [CookieSyncManager] singleton.
        CookieSyncManager.createInstance(rootActivity.getApplication().getApplicationContext());

        // Sets up [CallbackRegistry] singleton.
        CallbackRegistry.createInstance();

        // Sets up [BuildInfo].
        BuildInfo.initialize();

        // Sets up [GameSettings].
        GameSettings.getInstance().initialize(rootActivity,
                consumerAppId, region, serverMode,
                consumerKey, consumerSecret, autoLogin);
        GameSettings.getInstance().setRootActivity(rootActivity);

        // Initialize [DeviceInfo].
        com.ralnevan.android.utils.DeviceInfo.init();

        // Host settings from the debug file apply only outside PRODUCTION and only when the file
        // parsed, following the path regions, then region.toString() such as "KR", then
        // hostConfig; a key missing at any level throws JSONException, which is logged at info
        // level, and loadConfigFromJson is never called.
        if (serverMode == ServerMode.PRODUCTION) {
            Logger.info(
                            "Ralnevan",
                            "loadHostConfigForDevelopment skiped.  servermode is mismatch:"
                                    + serverMode);
        } else if (developmentConfig == null) {
            Logger.info("Ralnevan",
                    "Internal development config not found.");
        } else {
            try {
                JSONObject regionJsonObject = developmentConfig
                        .getJSONObject("regions");
                JSONObject regionObject = regionJsonObject.getJSONObject(region
                        .toString());
                JSONObject hostConfigJsonObject = regionObject
                        .getJSONObject("hostConfig");
                try {
                    // An SDKException from ServerConfig is logged as a warning and setup continues
                    // with the remaining steps.
                    ServerConfig.getInstance().loadConfigFromJson(
                            hostConfigJsonObject);
                } catch (SDKException e) {
                    Logger.warning("Ralnevan",
                            "ServerConfig is not initialized.", e);
                }
            } catch (JSONException e) {
                Logger.info("Ralnevan",
                        "loadHostConfigForDevelopment does not complete:", e);
            }
        }

        // Sets up [NotificationCenter] singleton.
        NotificationCenter.initialize();

        // Sets up system readiness flag.
        GameSettings.getInstance().onInitialized();

        // Starts analytics (the heartbeat) where the region and server mode give an analytics URL.
        GameSettings.getInstance().startAnalytics(rootActivity);
    }

    public static void tick() {
        return;
    }

    public static void registerTick() {
        Logger.warning("Ralnevan", "As of version 1.4.4, Ralnevan."
                + "registerTick() was deprecated.  This function is "
                + "no longer supported.");
    }

    /**
     * Refuses to register before GameSettings exists, so listeners added ahead of initialize are
     * dropped after an error log.
     */
    public static void addPlatformListener(Activity activity,
            PlatformListener listener) {
        if (!GameSettings.isCreated()) {
            Logger.error("Ralnevan",
                    "Ralnevan system is not initialized.");
            return;
        }

        GameSettings.getInstance().addPlatformListener(activity, listener);
    }

    public static void removePlatformListener(Activity activity,
            PlatformListener listener) {
        if (!GameSettings.isCreated()) {
            Logger.error("Ralnevan",
                    "Ralnevan system is not initialized.");
            return;
        }

        GameSettings.getInstance().removePlatformListener(activity, listener);
    }

    /**
     * The login check waits until the advertising-id lookup has finished, so DeviceInfo already
     * holds the id when LoginControllerBase runs; runOnUiThread puts that check on the UI thread
     * whichever thread delivers onAdIdReceived.
     */
    public static void checkLoginStatus() {
        final Activity activity = ActivityStateManager.getInstance().getActivity();
        if (null == activity) {
            Logger.error("Ralnevan", "Ralnevan.checkLoginStatus() failure.");
            return;
        }

        AdIdHelper.requestAdId(activity, new AdIdHelper.OnCompleteListener() {
            @Override
            public void onAdIdReceived(String id) {
                Logger.info("Ralnevan", "getAdvertisingInfo for checkLoginStatus");
                // A null id is stored as an empty string so setIdfa is never passed null.
                if (id == null) {
                    DeviceInfo.setIdfa("");
                } else {
                    DeviceInfo.setIdfa(id);
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            LoginControllerBase.getInstance().checkLoginStatus();
                        } catch (SDKException e) {
                            Logger.warning("Ralnevan", "Ralnevan.checkLoginStatus() failure.", e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the login dialog as non-cancelable.
     */
    public static void showLoginDialog() {
        showLoginDialog(false);
    }

    /**
     * cancelable goes straight to startLoginFlow; if the controller cannot be obtained the failure
     * is only logged, and the caller gets no callback.
     */
    public static void showLoginDialog(boolean cancelable) {
        try {
            LoginControllerBase loginController = LoginControllerBase.getInstance();
            loginController.startLoginFlow(cancelable);
        } catch (SDKException e) {
            Logger.warning("Ralnevan", "showLoginDialog() failure.", e);
        }
    }

    @SuppressWarnings("deprecation")
    public static void showLogoutDialog(final OnLogoutComplete onComplete) {
        // On every path that ends without reaching logout, onCancel is called whenever a callback
        // was given, so the caller is always answered.
        if (!isSystemReady()) {
            Logger.error("Ralnevan", "Ralnevan system is not ready.");
            if (onComplete != null) {
                onComplete.onCancel();
            }
            return;
        }

        // The title, message and button labels are fixed strings run through StringResources.get
        // before they are shown.
        String title = StringResources.get("\u30ed\u30b0\u30a2\u30a6\u30c8");
        String text = StringResources.get("\u30ed\u30b0\u30a2\u30a6\u30c8\u3057\u307e\u3059\u3002\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f");
        String okButton = StringResources.get("OK");
        String cancelButton = StringResources.get("\u30ad\u30e3\u30f3\u30bb\u30eb");

        try {
            AlertDialogManager.getInstance().showConfirmDialog(title, text, okButton, cancelButton, new AlertDialogManager.DialogListener() {
                @Override
                public void onConfirm() {
                    try {
                        // On confirm, onComplete is passed to logout, which then owns completing
                        // it; this code calls onCancel only when logout throws SDKException.
                        LoginControllerBase.getInstance().logout(onComplete);
                    } catch (SDKException e) {
                        Logger.warning("Ralnevan", "Ralnevan logout failure.", e);
                        if (onComplete != null) {
                            onComplete.onCancel();
                        }
                    }
                }

                @Override
                public void onCancel() {
                    if (onComplete != null) {
                        onComplete.onCancel();
                    }
                }

            });
        } catch (SDKException e) {
            Logger.warning("Ralnevan", "Ralnevan.showLogoutDialog failure.", e);
            if (onComplete != null) {
                onComplete.onCancel();
            }
        }
    }

    public static void hideSplashScreen() {
        try {
            LoginControllerBase loginController = LoginControllerBase.getInstance();
            loginController.hideSplashScreen();
        } catch (SDKException e) {
            Logger.warning("Ralnevan", "Ralnevan.hideSplashScreen failure.", e);
        }
    }

    /**
     * The six lifecycle forwarders follow one pattern: each needs ActivityStateManager, which only
     * an initialize that passes its region check creates, and each updates ActivityStateManager
     * before GameSettings.
     */
    public static void onCreate(final Activity activity) {
        if (!ActivityStateManager.isCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }

        ActivityStateManager.getInstance().onCreate(activity);
        GameSettings.getInstance().onCreate(activity);
    }

    public static void onStart(final Activity activity) {
        if (!ActivityStateManager.isCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }

        ActivityStateManager.getInstance().onStart(activity);
        GameSettings.getInstance().onStart(activity);
    }

    public static void onPause(final Activity activity) {
        if (!ActivityStateManager.isCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }

        ActivityStateManager.getInstance().onPause(activity);
        GameSettings.getInstance().onPause(activity);

        // Besides the shared forwarding, pausing also pauses the login controller and cancels
        // NicknameDialog loading; if LoginControllerBase.getInstance throws, cancelLoading is
        // skipped as well.
        try {
            LoginControllerBase loginController = LoginControllerBase.getInstance();
            loginController.onPause();
            NicknameDialog.getInstance().cancelLoading();
        } catch (SDKException e) {
            Logger.error("Ralnevan", "Ralnevan.onPause() failure.");
        }
    }

    public static void onResume(final Activity activity) {
        if (!ActivityStateManager.isCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStateManager.getInstance().onResume(activity);
        // Makes the resumed activity current, so getCurrentActivity returns it from now on.
        setCurrentActivity(activity);
        GameSettings.getInstance().onResume(activity);
    }

    public static void onStop(final Activity activity) {
        if (!ActivityStateManager.isCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStateManager.getInstance().onStop(activity);
        GameSettings.getInstance().onStop(activity);
    }

    public static void onRestart(final Activity activity) {
        if (!ActivityStateManager.isCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStateManager.getInstance().onRestart(activity);
        GameSettings.getInstance().onRestart(activity);
    }

    public static void onDestroy(final Activity activity) {
        if (!ActivityStateManager.isCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStateManager.getInstance().onDestroy(activity);
        GameSettings.getInstance().onDestroy(activity);
    }

    /**
     * isCreated is tested first so that getInstance is never reached before GameSettings.create.
     */
    public static boolean isSystemReady() {
        return GameSettings.isCreated()
                && GameSettings.getInstance().isReady();
    }

    /**
     * Reports paused when ActivityStateManager tracks no activity that is on screen.
     */
    public static boolean isRootActivityPaused() {
        return !ActivityStateManager.getInstance().isAnyoneOnScreen();
    }

    /**
     * Only the existence of this fixed file at the external-storage root matters; its contents are
     * never read.
     */
    private static boolean hasDebugFlagFile() {
        String path = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/.ralnevan.debug";
        File file = new File(path);
        return file.exists();
    }

    /**
     * Lines are joined without separators before parsing, which JSON whitespace rules tolerate; a
     * missing file returns null at once, and a read error is logged while the text read so far is
     * still parsed, giving null unless that text happens to be valid JSON.
     */
    public static JSONObject readInternalDebugConfig() {
        String internalDebugConfig = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/.ralnevan.debug.internal.json";

        File file = new File(internalDebugConfig);
        if (!file.exists()) {
            Logger.info("Ralnevan", "internal config file not found");
            return null;
        }
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(internalDebugConfig));
            while (br.ready()) {
                String line = br.readLine();
                sb.append(line);
            }
        } catch (FileNotFoundException e) {
            Logger.info("Ralnevan", "file read error:", e);
        } catch (IOException e) {
            Logger.info("Ralnevan", "file read error:", e);
        } finally {
            // Closing happens in finally so the reader is released after a mid-read IOException
            // too, and a failure to close is only logged.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Logger.info("Ralnevan", "file read error:", e);
                }
            }
        }
        try {
            return new JSONObject(sb.toString());
        } catch (JSONException e) {
            Logger.warning("Ralnevan", "json serialize error:", e);
            return null;
        }
    }

    /**
     * A null grade is answered at once with onDismiss; otherwise the callback goes into
     * CallbackRegistry, and the UpgradeUser request carries the TargetUserGrade enum object
     * itself, not its toString text.
     */
    public static void openUpgradeDialog(TargetUserGrade grade, OnUpgradeDialogComplete onComplete) {
        if (grade == null) {
            Logger.error("Ralnevan", "Target user grade is empty");
            if (onComplete != null) {
                onComplete.onDismiss();
            } else {
                Logger.error("Ralnevan", "callback is empty");
            }
            return;
        }

        // The id returned by push travels with the request and is what ties the later completion
        // back to onComplete.
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        Logger.debug("Ralnevan",
                "Now callback " + Integer.toString(requestId) + " is pushed");
        LoginStateManager lsm = LoginStateManager.getInstance();
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("targetGrade", grade);
        try {
            lsm.request(LoginStateManager.Action.UpgradeUser, requestId, dict);
        } catch (SDKException e) {
            e.printStackTrace();
            // When the request throws, onDismiss is called directly from here.
            if (onComplete != null) {
                onComplete.onDismiss();
            }
        }
    }

    /**
     * If NicknameDialog cannot be obtained, the failure is only logged and onComplete is never
     * called.
     */
    public static void showNicknameRegistrationDialog(String defaultNickname, OnNicknameRegistrationComplete onComplete) {
        try {
            NicknameDialog.getInstance().showNicknameRegistration(defaultNickname, onComplete);
        } catch (SDKException e) {
            Logger.warning("Ralnevan", "showNicknameRegistrationDialog() failure.", e);
        }
    }
}
