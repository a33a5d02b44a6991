/*
 * Holds the main activity given to initialize and passes it to each SDK call. getInstance returns
 * null until initialize has run, and each lifecycle method forwards to the SDK call of the same
 * name. inflateCommunityButton keeps the layout's community settings, so showCommunityButton can
 * put the button back later with the same position and theme. openDocument maps the page's
 * document names onto the SDK's document types.
 */
package jp.obtarel.shellappclient.local;

import android.app.Activity;

import com.ralnevan.android.GameSettings;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.jp.Service;

import jp.obtarel.shellappclient.SACCommunity;
import jp.obtarel.shellappclient.SACLayout;

/**
 * The shell app's one door to the SDK: forwards the main activity's lifecycle and the layout's
 * community button and document requests.
 */
public class NativeSDKWrapper {
    private static NativeSDKWrapper sInstance;

    private final Activity mActivity;
    private SACCommunity mCommunity;

    private NativeSDKWrapper(Activity activity) {
        mActivity = activity;
    }

    public static void initialize(Activity activity) {
        // A second call replaces the instance, and with it the activity and any community settings
        // that were kept.
        sInstance = new NativeSDKWrapper(activity);
    }

    public static NativeSDKWrapper getInstance() {
        return sInstance;
    }

    public void onCreate() {
        Ralnevan.onCreate(mActivity);
    }

    public void onStart() {
        Ralnevan.onStart(mActivity);
    }

    public void onResume() {
        Ralnevan.onResume(mActivity);
    }

    public void onPause() {
        Ralnevan.onPause(mActivity);
    }

    public void onStop() {
        Ralnevan.onStop(mActivity);
    }

    public void onRestart() {
        Ralnevan.onRestart(mActivity);
    }

    public void onDestroy() {
        Ralnevan.onDestroy(mActivity);
    }

    public void setPlatformListener(Ralnevan.PlatformListener listener) {
        Ralnevan.addPlatformListener(mActivity, listener);
    }

    public void notifyAppLaunchForAdnetCPI() {
        GameSettings.getInstance().sendConversion();
    }

    public void inflateCommunityButton(SACLayout layout) {
        mCommunity = layout.community;
        showCommunityButton();
    }

    public void showCommunityButton() {
        // Without an earlier inflateCommunityButton there is nothing to show, so the call does
        // nothing.
        if (mCommunity == null) {
            return;
        }
        Service.Gravity gravity;
        switch (mCommunity.position) {
            case SACCommunity.POSITION_TOP_RIGHT:
                gravity = Service.Gravity.TOP_RIGHT;
                break;
            case SACCommunity.POSITION_BOTTOM_LEFT:
                gravity = Service.Gravity.BOTTOM_LEFT;
                break;
            case SACCommunity.POSITION_BOTTOM_RIGHT:
                gravity = Service.Gravity.BOTTOM_RIGHT;
                break;
            // Any position other than the three named constants falls back to TOP_LEFT.
            default:
                gravity = Service.Gravity.TOP_LEFT;
        }
        Service.showCommunityButton(mActivity, gravity, mCommunity.theme);
    }

    public void hideCommunityButton() {
        Service.hideCommunityButton();
    }

    /** pageType is one of the page's DocType names: "contact", "legal" or "agreement". */
    public void openDocument(String pageType) {
        Service.DocumentType type;
        if ("contact".equals(pageType)) {
            type = Service.DocumentType.CONTACT;
        } else if ("legal".equals(pageType)) {
            type = Service.DocumentType.LEGAL;
        } else if ("agreement".equals(pageType)) {
            type = Service.DocumentType.AGREEMENT;
        } else {
            // Any other page type opens nothing and starts no dialog.
            return;
        }
        // The dismiss callback is empty, so nothing is told when the document closes.
        Service.openDocument(type, new Service.OnDialogComplete() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /** The market code as the platform names it ("mbga", "amkt"...), or "" before the SDK is up. */
    public String getMarketCode() {
        Ralnevan.MarketCode code = Ralnevan.getMarketCode();
        // A null market code becomes an empty string, so callers can pass the result on without
        // checking for null.
        return code == null ? "" : code.toString();
    }
}
