package jp.obtarel.shellappclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;

import java.util.List;
import java.util.Map;

import jp.obtarel.shellappclient.local.NativeSDKWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBridgePolicy {
    public static final String CUSTOM_COMMAND_PREFIX = "shellapp://";

    // These are URL paths
    private enum Command {
        /**
         * The constants are also the wire names. The script inserts each through its implicit
         * toString, which is the constant's name, and handleCommand turns the path segment back
         * with valueOf, so the match is exact and case-sensitive.
         */
        SET_HEADER_LAYOUT, SET_FOOTER_LAYOUT,
        SHOW_BANK_UI, OPEN_DOCUMENT, SHOW_LOGOUT_DIALOG, OPEN_USER_PROFILE, OPEN_URL_WITH_BROWSER,
        SOUNDEFFECT_PLAY, MUSIC_PLAY, MUSIC_STOP, MUSIC_PAUSE, MUSIC_RESUME, SHOW_COMMUNITY_BUTTON, 
        HIDE_COMMUNITY_BUTTON, SET_FULL_SCREEN,
        SHOW_COMMUNITY_UI };

    /**
     * Path segment that marks a URL as a bridge command; it sits between the custom prefix and the
     * command name.
     */
    private static final String COMMAND_SHELLAPP = "shellapp";

    /**
     * Created lazily by getInstance and then kept in this static field.
     */
    private static WebViewBridgePolicy webViewBridgePolicy = null;
    private static final String TAG = WebViewBridgePolicy.class.getSimpleName();

    /**
     * JavaScript produces this text when an undefined argument is concatenated into a string, e.g.
     * Header.setLayout() sends name=undefined, which handleCommand treats as hide.
     */
    private static final String JAVASCRIPT_UNDEFINED = "undefined";

    // The %s are for geometry of WebView, app info, unique id, remote notification payload.
    private static final String JS_FORMAT = "javascript: " +
        "var ralnevan = {};" +
        "ralnevan.shellapp = {};" +
        "ralnevan.shellapp.invokeNative = function(com) {" +
          "  var iframe = document.createElement('IFRAME');" +
          "  iframe.setAttribute('src', com);" +
          "  document.documentElement.appendChild(iframe);" +
          "  iframe.parentNode.removeChild(iframe);" +
          "  iframe = null;" +
        "};" +
        "ralnevan.shellapp.Header = new function() { " +
          "  this.setLayout = function(name) { " +
          "    ralnevan.shellapp.invokeNative('"+ CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_HEADER_LAYOUT +"?name='+name);"+
          "  };" +
          "};" +
        "ralnevan.shellapp.Footer = new function() { " +
        "  this.setLayout = function(name) { " +
        "    ralnevan.shellapp.invokeNative('"+ CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_FOOTER_LAYOUT +"?name='+name);" +
        "  };" +
        "};" +
        "ralnevan.shellapp.Service = new function() { " +
        "  this.showBankUI = function() { " +
        "    ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SHOW_BANK_UI + "');" +
        "  };" +
        "  this.openDocument = function(pageType) { " +
        "    ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.OPEN_DOCUMENT + "?pageType='+pageType);" +
        "  };" +
        "  this.showLogoutDialog = function() { " +
        "    ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SHOW_LOGOUT_DIALOG + "');" +
        "  };" +
        "  this.openUserProfile = function(userId) { " +
        "    ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.OPEN_USER_PROFILE + "?userId='+userId);" +
        "  };" +
        "  this.showCommunityUI = function() { " +
        "    ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SHOW_COMMUNITY_UI + "');" +
        "  };" +
        "  this.showCommunityButton = function() { " +
        "    ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SHOW_COMMUNITY_BUTTON + "');" +
        "  };" +
        "  this.hideCommunityButton = function() { " +
        "    ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.HIDE_COMMUNITY_BUTTON + "');" +
        "  };" +
        "  this.DocType = new function() { "+
        "    this.CONTACT = 'contact';" +
        "    this.LEGAL = 'legal';" +
        "    this.AGREEMENT = 'agreement';" +
        "  };" +
        "};" +
        "ralnevan.shellapp.WebView = new function() { " +
        "  this.getHeight = function() { " +
        "    return %s;" +
        "  };" +
        "  this.getWidth = function() { " +
        "    return %s;" +
        "  };" +
        "  this.setFullScreen = function(isFullScreen) { " +
        "    ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_FULL_SCREEN + "?isFullScreen='+(!!isFullScreen));" +
        "  };" +
        "};" +
        "ralnevan.shellapp.App = new function() { " +
        "  this.getVersionName = function() { " +
        "    return '%s';" +
        "  };" +
        "  this.getVersionCode = function() { " +
        "    return %s;" +
        "  };" +
        "  this.getMarketCode = function() { " +
        "    return '%s';" +
        "  };" +
        "};" +
        "ralnevan.shellapp.Device = new function() { " +
        "  this.getUniqueId = function() { " +
        "    return '%s';" +
        "  };" +
        "  this.openURLWithBrowser = function(url) { " +
        "    ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.OPEN_URL_WITH_BROWSER + "?url='+encodeURIComponent(url));" +
        "  };" +
        "};" +
        "ralnevan.shellapp.RemoteNotification = new function() { " +
        "  this.getPayload = function() { " + 
        "      var object = " +
        "      %s " + 
        "      return object;" +
        "  };" +
        "};" +
        "ralnevan.shellapp.SoundEffect = new function() { " +
        "  this.play = function(soundId) { " + 
        "      ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SOUNDEFFECT_PLAY + "?soundId='+soundId);" +
        "  };" +
        "};" +
        "ralnevan.shellapp.Music = new function() { " +
        "  this.play = function(musicId, duration, loop) { " + 
        "      ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.MUSIC_PLAY + "?musicId='+musicId+'&duration='+duration+'&loop='+loop);" +
        "  };" +
        "  this.stop = function(duration) { " + 
        "      ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.MUSIC_STOP + "?duration='+duration);" +
        "  };" +
        "  this.pause = function(duration) { " + 
        "      ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.MUSIC_PAUSE + "?duration='+duration);" +
        "  };" +
        "  this.resume = function(duration) { " + 
        "      ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.MUSIC_RESUME + "?duration='+duration);" +
        "  };" +
        "};" +
        "if (!ralnevan.shellapp.ready) {" +
        "  ralnevan.shellapp.ready = true; " +
        "  ralnevan.shellapp.event = document.createEvent('Event');" +
        "  ralnevan.shellapp.event.initEvent('onShellAppReady', true, true);" +
        "  document.dispatchEvent(ralnevan.shellapp.event);" +
        "}";

    /**
     * Latest remote notification payload; it is read only when initJS runs, so a change reaches
     * the page on the next getPresetJS.
     */
    private RemoteNotificationPayload payload = null;

    /**
     * Target of all layout, sound, community and full-screen commands; initJS dereferences it, so
     * it must be set before the script is built.
     */
    private LayoutController mLayoutController = null;
    private Context mContext = null;
    private String mVersionName = "";
    private String mVersionCode = "";
    private String mUniqueId = "";
    private String mMarketCode = "";
    /**
     * Last formatted script; it stays empty until a layout is available and keeps its previous
     * text if a later build finds no layout.
     */
    private String mJS = "";

    // singleton
    private WebViewBridgePolicy(Context context) {
        // The stored context is used later to start the browser activity.
        mContext = context;

        // cache these. not likely to change
        try {
            // A NameNotFoundException here skips the remaining lines, so the version, unique id
            // and market code all stay empty strings.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns a null versionName into the text null rather than failing.
            mVersionName = String.valueOf(pInfo.versionName);
            // versionCode is inserted unquoted into the script, so the page receives it as a
            // number.
            mVersionCode = String.valueOf(pInfo.versionCode);
            mUniqueId = getUniqueId(context);
            mMarketCode = NativeSDKWrapper.getInstance().getMarketCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first context passed is stored; later calls return the existing instance and ignore
     * their argument.
     */
    static WebViewBridgePolicy getInstance(Context context) {
        if (webViewBridgePolicy == null) {
            webViewBridgePolicy = new WebViewBridgePolicy(context);
        }
        return webViewBridgePolicy;
    }

    /*
     * Get the Device's Telephony id, or Wifi id if no Telephony stack,
     * or return DEADBEEF
     */
    private String getUniqueId(Context context) {
        // The id found here is embedded between single quotes in the script by initJS.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String uniqueId = tm.getDeviceId();

        if (uniqueId == null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            uniqueId = wm.getConnectionInfo().getMacAddress();
            if (uniqueId==null) {
                Log.e(TAG, "Device has no Telephony or Wifi ID");
                uniqueId = new String("DEADBEEF");
            }
        }
        return uniqueId;
    }

    /**
     * Rebuilds the script on every call, so the current payload and layout size are used; returns
     * the empty string, or the previous script, when the controller reports no layout.
     */
    public String getPresetJS() {
        initJS();
        return mJS;
    }

    /**
     * Rebuilds the script at once because the WebView geometry comes from the new controller.
     */
    public void setLayoutController(LayoutController controller) {
        mLayoutController = controller;
        initJS();
    }

    private void initJS() {
        // format remote notification payload into a json object string followed by ';'.
        // this will look something like:
        //   {"message":"the message","collapseKey":"the collapse key","style":"the style","iconUrl":"the icon url","extras":{"extra1":"foo","extra2":"bar"}};
        // or "null;"
        String payloadObjectString = "null;";
        // Without a payload the page's getter returns null; in both cases the trailing ';' closes
        // the 'var object =' statement in the template.
        if (payload != null) {
            JSONObject payloadObject = new JSONObject();
            try {
                payloadObject.put("message", payload.getMessage());
                payloadObject.put("collapseKey", payload.getCollapseKey());
                payloadObject.put("style", payload.getStyle());
                payloadObject.put("iconUrl", payload.getIconUrl());
                // The extras key is left out rather than sent as an empty object, so the page must
                // check that it exists.
                if (!payload.getExtras().isEmpty()) {
                    JSONObject extrasObject = new JSONObject();
                    for (Map.Entry<String, String> e : payload.getExtras().entrySet()) {
                        extrasObject.put(e.getKey(), e.getValue());
                    }
                    payloadObject.put("extras", extrasObject);
                }

                // If any put fails, the string stays "null;" and the page sees no payload at all.
                payloadObjectString = payloadObject.toString() + ";";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SACLayout layout = mLayoutController.getSACLayout();
        if (layout != null) {
            // The seven arguments fill the placeholders in template order: height, width, version
            // name, version code, market code, unique id, payload. The template wraps the string
            // values in quotes but not the numbers or the payload object, e.g. a height of 480
            // makes getHeight return 480.
            mJS = String.format(JS_FORMAT, layout.webview.height, layout.webview.width,
                    mVersionName, mVersionCode, mMarketCode, mUniqueId, payloadObjectString);
        }
    }

    // Handle commands
    public boolean handleUrl(Context context, WebView webview, String url) {
        boolean retVal = false;
        // Any URL with the custom prefix is consumed (true) whatever happens below, so the WebView
        // does not try to load it; other URLs return false.
        if (url.startsWith(CUSTOM_COMMAND_PREFIX)) {
            try {
                Uri uri = Uri.parse(url);
                List<String> paths = uri.getPathSegments();
                if (paths.size() < 2)
                    return true; //return if invalid command
                // A well-formed URL with another first segment is still consumed, but no action is
                // taken.
                if (COMMAND_SHELLAPP.equals(paths.get(0))) {
                    handleCommand(paths.get(1), uri);
                }
                retVal = true;
            } catch (Exception e) {
                // Exceptions thrown by handleCommand, such as a missing or non-numeric music
                // parameter, end up here, and the URL still counts as handled.
                e.printStackTrace();
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Synchronized, so two commands never run at the same time on this instance. Returns false for
     * an unknown command name; true is set only when a layout call throws or the controller is
     * missing.
     */
    private synchronized boolean handleCommand(String commandStr, final Uri orgUri) {
        boolean retVal = false;
        Command command = null;
        try {
            // valueOf throws on any name that does not exactly match a constant, including a
            // lower-case form, and that returns false with no action.
            command = Command.valueOf(commandStr);
        } catch (IllegalArgumentException e){
            return retVal;
        }
        switch (command){
            case SET_HEADER_LAYOUT:
            case SET_FOOTER_LAYOUT:
                // Both bar commands share this block; without a controller they are only logged.
                if ( mLayoutController != null){
                    String name = orgUri.getQueryParameter("name");
                    // An empty name hides the bar just as the literal undefined does; any other
                    // name is passed on as the layout to show.
                    if (!TextUtils.isEmpty(name)) {
                        try {
                            if (command == Command.SET_HEADER_LAYOUT) {
                                if (name.equals(JAVASCRIPT_UNDEFINED)) {
                                    mLayoutController.hideHeader();
                                } else {
                                    mLayoutController.showHeader(name);
                                }
                            } else {
                                if (name.equals(JAVASCRIPT_UNDEFINED)){
                                    mLayoutController.hideFooter();
                                } else {
                                    mLayoutController.showFooter(name);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            retVal = true;
                        }
                    } else {
                        if (command == Command.SET_HEADER_LAYOUT) {
                            mLayoutController.hideHeader();
                        } else {
                            mLayoutController.hideFooter();
                        }
                    }
                } else {
                    Log.i(TAG, "No layout controller!!");
                    retVal = true;
                }
                break;
            case SHOW_BANK_UI:
                Service.showBankUi(new Service.OnDialogComplete() {

                    @Override
                    public void onDismiss() {
                        Log.i(TAG, "showBankUi onDismiss click");
                    }
                });
                break;
            case OPEN_DOCUMENT : 
                String pageType = orgUri.getQueryParameter("pageType");
                // pageType is null when the query is missing and is passed on as is; the page
                // offers the values contact, legal and agreement through Service.DocType.
                NativeSDKWrapper.getInstance().openDocument(pageType);
                break;
            case SHOW_LOGOUT_DIALOG:
                Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
            case OPEN_USER_PROFILE:
                String userId = orgUri.getQueryParameter("userId");
                // Keeps only the text after the last colon, e.g. "ns:42" becomes "42", while "42"
                // stays "42" because lastIndexOf returns -1; a missing userId throws here, and
                // handleUrl catches it.
                String adjustedUserId = userId.substring(userId.lastIndexOf(":") + 1);
                if (!TextUtils.isEmpty(adjustedUserId)) {
                  Service.openUserProfile(adjustedUserId, new Service.OnDialogComplete() {    
                          @Override
                          public void onDismiss() {
                              Log.i(TAG, "openUserProfile onDismiss click");
                          }
                    });
                }
                break;
            case OPEN_URL_WITH_BROWSER:
                String url = orgUri.getQueryParameter("url");
                // The page sends the URL through encodeURIComponent and getQueryParameter decodes
                // it; javascript: URLs are refused in any letter case.
                if(!TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("javascript:")){
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Needed when mContext is not an activity, since starting an activity from
                    // such a context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
                break;
            case SOUNDEFFECT_PLAY:
                // The sound name is whatever Utils.stripExtensionFromFileName returns; null or
                // empty names are ignored.
                String soundId = Utils.stripExtensionFromFileName(orgUri.getQueryParameter("soundId"));
                if(soundId != null && !TextUtils.isEmpty(soundId)) {
                    mLayoutController.getSACSound().playSE(soundId);
                }
                break;
            case MUSIC_PLAY:
                String musicName = Utils.stripExtensionFromFileName(orgUri.getQueryParameter("musicId"));
                if(musicName != null && !TextUtils.isEmpty(musicName)) {
                    // Both parameters are parsed without checks, so an omitted argument arrives as
                    // the text undefined and throws NumberFormatException, which handleUrl
                    // catches.
                    int loop = Integer.valueOf(orgUri.getQueryParameter("loop"));
                    Float duration = Float.valueOf(orgUri.getQueryParameter("duration"));
                    mLayoutController.getSACSound().playMusic(musicName, duration, loop);
                }
                break;
            case MUSIC_STOP:
                // Uses the same unchecked parse as MUSIC_PLAY, so a missing duration ends in
                // handleUrl's catch.
                Float duration = Float.valueOf(orgUri.getQueryParameter("duration"));
                mLayoutController.getSACSound().stopMusic(duration);
                break;
            case MUSIC_PAUSE:
                    mLayoutController.getSACSound().pauseMusic();
                break;
            case MUSIC_RESUME:
                    mLayoutController.getSACSound().resumeMusic();
                break;
            case SHOW_COMMUNITY_BUTTON:
                mLayoutController.showCommunityButton();
                break;
            case HIDE_COMMUNITY_BUTTON:
                mLayoutController.hideCommunityButton();
                break;
            case SET_FULL_SCREEN:
                // The page sends !!isFullScreen, so the value is true or false, and only the exact
                // text true turns full screen on.
                boolean isFullScreen = "true".equals(orgUri.getQueryParameter("isFullScreen"));
                mLayoutController.setFullScreen(isFullScreen);
                break;
            case SHOW_COMMUNITY_UI:
                Service.showCommunityUI(new Service.OnDialogComplete() {

                    @Override
                    public void onDismiss() {
                        Log.i(TAG, "showCommunityUI onDismiss click");
                    }
                });
                break;
        }
        return retVal;
    }

    /**
     * Takes effect the next time the script is built, not on a page that is already loaded.
     */
    public void setRemoteNotificationPayload(RemoteNotificationPayload payload) {
      this.payload = payload;
    }

    /**
     * After this, the next script built gives the page a null payload.
     */
    public void deleteRemoteNotificationPayload() {
      this.payload = null;
    }
}
