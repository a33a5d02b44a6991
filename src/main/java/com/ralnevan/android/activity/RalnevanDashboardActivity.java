/*
 * Hosts a full-screen web view dashboard launched by the static start method. start registers the
 * caller's receiver on a local broadcast action, then launches the activity with optional response
 * id and URL extras. onCreate builds the layout, chooses what to load (a default dashboard path, a
 * POST, or an http/https URL) and wires the footer buttons. The inner DashboardWebViewClient turns
 * page events and special URLs into progress updates, purchase flows, badge updates and dismissal,
 * while sendResult reports back to the caller through the same action. The badge state is set to 0
 * on start and to 1 on every exit path that sends a result.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.BaseWebViewClient;
import com.ralnevan.android.GameSettings;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.jp.BalanceLoader;
import com.ralnevan.android.jp.NotificationBadgeLoader;
import com.ralnevan.android.jp.NotificationBadge;
import com.ralnevan.android.jp.widget.JPWebView;
import com.ralnevan.android.jp.widget.NgcoreWebViewClient;
import com.ralnevan.android.jp.widget.NotificationWidget;
import com.ralnevan.android.kr.KROllehController;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlParser;

import java.net.URI;
import java.net.URISyntaxException;

import jp.obtarel.shellappclient.SoftKeyboardDetectingFrameLayout;

/**
 * Implements the soft keyboard listener so the wrapping frame layout created in onCreate can show
 * and hide the footer.
 */
public class RalnevanDashboardActivity extends RalnevanUiActivity
    implements SoftKeyboardDetectingFrameLayout.OnSoftKeyShownListener {
  /**
   * Created in onCreate as a JPWebView; onBackPressed and the footer button listeners use it
   * without a null check.
   */
  protected WebView webView;
  /**
   * The same instance installed on webView; onLogout also passes it to the login controller.
   */
  private BaseWebViewClient webClient;
  private String responseId;
  private ImageButton backToGameButton;
  private ImageButton reloadButton;
  private ImageButton backButton;
  /**
   * Progress overlay shown when a page starts and hidden on finish, error or reset; INVISIBLE
   * keeps its layout space.
   */
  private LinearLayout progressView;
  /**
   * Footer bar, set to GONE while the soft keyboard is open so the web view gets its space.
   */
  private View footerView;
  private RelativeLayout rootLayout;
  private NotificationWidget badgeCounter; // badge counter widget on the badge button

  private ImageView badgeIcon; // badge icon, visible while the second count is positive
  private ValueCallback<Uri> fileUploadCallback; // receives the file picked in the file chooser
  private static String TAG = "RalnevanDashboardActivity";

  /**
   * Action string shared by start's IntentFilter and sendResult, e.g.
   * com.ralnevan.android.activity.RalnevanDashboardActivity.Result; both sides build it the same
   * way, which is what lets the registered receiver match the broadcast.
   */
  private static String getResultAction() {
    return RalnevanDashboardActivity.class.getCanonicalName() + ".Result";
  }

  /**
   * Resets the badge state to 0 and registers receiver for the result action on the application
   * context's LocalBroadcastManager. It then starts this activity from the activity
   * ActivityStateManager currently holds. Registering before launching means no result broadcast
   * can arrive unheard. A null responseId or url is left out of the intent, so onCreate reads it
   * back as null.
   */
  public static void start(String responseId, String url, BroadcastReceiver receiver) {
    NotificationCenter.setBadgeState(0);

    IntentFilter filter = new IntentFilter();
    filter.addAction(getResultAction());
    // A null current activity would throw at the next line when its application context is
    // requested.
    Activity activity = ActivityStateManager.getInstance().getActivity();
    LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver,
                                                                                         filter);

    Intent intent = new Intent();
    if (responseId != null) {
      intent.putExtra("response_id", responseId);
    }
    if (url != null) {
      intent.putExtra("default_url", url);
    }

    intent.setClass(activity, RalnevanDashboardActivity.class);
    activity.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // When the SDK is not ready, the app's launch activity is started with CLEAR_TOP, but setup
    // below still continues. A package without a launch intent gives null, and its addFlags call
    // throws the NullPointerException that is turned into a RuntimeException here.
    if (!Ralnevan.isSystemReady()) {
      try {
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
            getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      } catch (NullPointerException e) {
        throw new RuntimeException("No main activity found");
      }
    }

    /*
     * Response ID that tags the result broadcast sent back to the caller.
     */
    this.responseId = getIntent().getStringExtra("response_id");
    // Optional extras; start never puts post_data, so it is non-null only when some other sender
    // adds it to the intent.
    String url = getIntent().getStringExtra("default_url");
    final byte[] post_data = getIntent().getByteArrayExtra("post_data");
    Logger.debug(TAG, "Dashboard Activity onCreate called. responseId=" + responseId);

    try {
      // Layout and view ids are looked up by name at runtime rather than through generated
      // constants, so a name missing from the app's resources yields id 0.
      final int dashboardId = getResources().getIdentifier("ralnevan_dashboard", "layout", getPackageName());
      rootLayout = (RelativeLayout) LayoutInflater.from(this).inflate(dashboardId, null);

      int webViewId = getResources().getIdentifier("ralnevan_dashboard_webview_holder", "id", getPackageName());
      LinearLayout layout = rootLayout.findViewById(webViewId);
      // If the DashboardWebViewClient constructor throws SDKException, the outer catch ends setup
      // here and the content view is never set.
      webView = new JPWebView(this);
      webClient = new DashboardWebViewClient(webView);
      webView.setWebViewClient(webClient);
      // Without a holder the web view is still created and configured, but it is never attached to
      // the layout.
      if (layout != null) {
        layout.addView(webView);
      } else {
        Logger.warn(TAG, "Webview holder is null!!");
      }

      // Sends file input requests from pages to the image chooser started in FileChooserClient.
      webView.setWebChromeClient(new FileChooserClient());

      footerView = rootLayout.findViewById(getResourceId("ralnevan_dashboard_footer"));
      backToGameButton = findImageButton(getResourceId("ralnevan_footer_back_to_game"));
      reloadButton = findImageButton(getResourceId("ralnevan_footer_reload"));
      backButton = findImageButton(getResourceId("ralnevan_footer_back"));
      // backButton is used before any null check; a missing ralnevan_footer_back view fails here
      // with a NullPointerException.
      backButton.setEnabled(false);

      ImageView gameIconView = rootLayout.findViewById(getResourceId("ralnevan_footer_back_to_game_icon"));
      // Shows the host app's own icon on the back-to-game button.
      gameIconView.setImageDrawable(getPackageManager().getApplicationIcon(getApplicationInfo()));

      progressView = rootLayout.findViewById(getResourceId("ralnevan_dashboard_progress_view"));
      // Starts hidden; onPageStarted shows it once the first load begins.
      hideProgressView();
      // Badge widgets come from the NotificationBadge singleton, not from this layout, and are
      // null-checked where they are used.
      badgeCounter = NotificationBadge.getInstance().getCounter();
      badgeIcon = NotificationBadge.getInstance().getIcon();

      rootLayout.findViewById(getResourceId("ralnevan_dashboard_header"));

      // The keyboard-detecting wrapper hides the footer while the soft keyboard is open; see
      // onSoftKeyboardShown.
      SoftKeyboardDetectingFrameLayout container = new SoftKeyboardDetectingFrameLayout(this);
      container.setListener(this);
      container.addView(rootLayout);
      // The keyboard-detecting container becomes the content view, with the inflated layout as its
      // only child, filling the window.
      setContentView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                RelativeLayout.LayoutParams.MATCH_PARENT));

      // Each listener is attached only when its button was found in the layout.
      if (backToGameButton != null) {
        backToGameButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Reports DISMISS with hasCompleted false, exactly like dismissActivity, then puts the
            // badge state back to 1 before closing.
            sendResult(ResultType.DISMISS, false);
            NotificationCenter.setBadgeState(1);

            RalnevanDashboardActivity.this.finish();
          }
        });
      }
      if (backButton != null) {
        backButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // This button's enabled state is kept in step with canGoBack by onPageFinished.
            webView.goBack();
          }
        });
      }
      if (reloadButton != null) {
        reloadButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            webView.reload();
          }
        });
      }

      // Load home page.
      if (url == null) {
        try {
          // Default page is the server base URL plus /_dashboard; if ServerConfig throws, nothing
          // is loaded and the view stays blank.
          String baseUrl = ServerConfig.getInstance().getSpWebBaseUrl() + "/_dashboard";
          webView.loadUrl(baseUrl);
        } catch (SDKException e) {
          e.printStackTrace();
        }
      } else {
        // Non-empty POST data wins and is posted to url without the scheme check below; a
        // zero-length array falls through to a plain GET.
        if (post_data != null && post_data.length > 0) {
          webView.postUrl(url, post_data);
        } else {
          try {
            URI uri = new URI(url);

            if (uri.getScheme() != null
                && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
              webView.loadUrl(url);
            } else {
              Logger.error(TAG, "Invalid URL format");
              Logger.verbose(TAG, " in " + url);
            }
          } catch (URISyntaxException e) {
            e.printStackTrace();
          }

        }
      }
    } catch (SDKException e) {
      e.printStackTrace();
    }
  }

  /**
   * Static, so shared by every instance: each onPause sets it and only consumePausedFlag clears
   * it; onResume leaves it alone.
   */
  private static boolean paused = false;

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    paused = true;
  }

  @Override
  protected void onStop() {
    // Clears the web view's cache, disk files included, on every stop, not only when the activity
    // is finishing.
    if (webView != null){
      webView.clearCache(true);
    }

    // Refreshes badge and balance only when the activity is closing for good. A RuntimeException
    // from either loader is logged and swallowed so super.onStop still runs; if the badge update
    // throws, the balance update is skipped.
    if (this.isFinishing()) {
      try {
        NotificationBadgeLoader.getInstance().update();
        BalanceLoader.getInstance().update();
      } catch (RuntimeException e) {
        Logger.debug(TAG, "Could not update notification badge and/or balance.");
      }
    }
    super.onStop();
  }

  /**
   * Read-and-clear: after one pause the first call returns true and later calls return false until
   * the next onPause.
   */
  public static boolean consumePausedFlag() {
    boolean result = paused;
    paused = false;
    return result;
  }

  /**
   * Empty override: focus changes do nothing here, and the superclass method is not called.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
  }

  private ImageButton findImageButton(int id) {
    return rootLayout.findViewById(id);
  }

  /**
   * Resolves an id resource by name in the app's own package; Resources.getIdentifier returns 0
   * when no such name exists.
   */
  private int getResourceId(String resourceName) {
    return getResources().getIdentifier(resourceName, "id", getPackageName());
  }

  /**
   * Public helpers, no-ops until progressView has been found in onCreate; the web view client
   * calls them around page loads.
   */
  public final void showProgressView() {
    if (progressView != null) {
      progressView.setVisibility(View.VISIBLE);
    }
  }

  public final void hideProgressView() {
    if (progressView != null) {
      progressView.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * Shared close path for back navigation without history, please_login session callbacks and
   * store purchase errors; it always reports hasCompleted false.
   */
  public final void dismissActivity() {
    sendResult(ResultType.DISMISS, false);
    NotificationCenter.setBadgeState(1);
    finish();
  }

  @Override
  public void onBackPressed() {
    // When back event is down, if it is able to go back, go back.
    // Else close dashboard.
    if (webView.canGoBack()) {
      webView.goBack();
      return;
    }
    // No history left, so the dashboard closes the same way the back-to-game button does.
    dismissActivity();
  }

  /**
   * Method to send the result of the UI event of Dashboard back to the caller
   * through a local broadcast.
   * @param resultType The type of result
   * @param hasCompleted Whether the user has performed one or more action.
   */
  public final void sendResult(ResultType resultType, boolean hasCompleted) {
    // Delivered in-process by LocalBroadcastManager to every receiver registered for the action,
    // including the one from start. response_id is null if the launch intent had none, and
    // result_type travels as a Serializable enum.
    LocalBroadcastManager
        .getInstance(getApplicationContext())
        .sendBroadcast(
            new Intent(getResultAction()).putExtra("response_id", responseId)
                .putExtra("result_type", resultType).putExtra("has_completed", hasCompleted));
  }

  /**
   * Chooses between the V3 billing controller and the older GoogleInAppBillingController in
   * onIabPurchase.
   */
  public static boolean isBillingAvailable() {
    return GoogleInAppBillingV3Controller.isEnabled();
  }

  @Override
  public final void onSoftKeyboardShown(boolean isKeyboardShowing) {
    // GONE rather than INVISIBLE, so the layout reclaims the footer's space while the user types.
    if (isKeyboardShowing) {
      if (footerView != null) {
        footerView.setVisibility(View.GONE);
      }
    } else {
      if (footerView != null) {
        footerView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Sent as result_type in the result broadcast; every send in this class uses DISMISS, with
   * has_completed telling a plain close (false) from a finished mail or diary action (true).
   */
  public enum ResultType {
    DISMISS, ERROR
  }

  // Handles file chooser requests coming from the web view
  final class FileChooserClient extends WebChromeClient {
    public FileChooserClient() {
    }

    public final void openFileChooser(
        ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

      RalnevanDashboardActivity.this.setFileChooserCallback(uploadMsg);

      Intent i = new Intent(Intent.ACTION_GET_CONTENT);
      i.addCategory(Intent.CATEGORY_OPENABLE);
      i.setType("image/*");
      RalnevanDashboardActivity.this.startActivityForResult(i, 1);
    }

    /**
     * Shorter overloads pass empty strings for the missing arguments.
     */
    public final void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
      openFileChooser(uploadMsg, acceptType, "");
    }

    public final void openFileChooser(ValueCallback<Uri> uploadMsg) {
      openFileChooser(uploadMsg, "", "");
    }
  }

  /**
   * Fills in the NgcoreWebViewClient hooks with this activity's progress, navigation, purchase,
   * badge and close behaviour.
   */
  protected final class DashboardWebViewClient extends NgcoreWebViewClient {
    /**
     * Set by a Korea-region load error when there is no page to go back to; the next
     * onPageFinished clears history once and resets it.
     */
    private boolean clearHistoryOnFinish = false;

    public DashboardWebViewClient(WebView wv) throws SDKException {
      super(wv);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      Logger.verbose(TAG, "onPageStarted=" + url);
      showProgressView();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Flushes cookies set during the page load to persistent storage.
      CookieSyncManager.getInstance().sync();
      
      // History is cleared before the back button is updated below, so after an error with no
      // earlier page the back button ends up disabled.
      if (clearHistoryOnFinish) {
        view.clearHistory();
        clearHistoryOnFinish = false;
      }

      hideProgressView();
      // The back button follows the web view's history after every finished load.
      backButton.setEnabled(view.canGoBack());
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description,
        String failingUrl) {
      Logger.error(TAG, "onReceivedError" + errorCode + ":" + description);
      Logger.verbose(TAG, " in " + failingUrl);
      super.onReceivedError(view, errorCode, description, failingUrl);
      // Stops the failed load; outside the Korea region the only remaining step is hiding the
      // progress view.
      view.stopLoading();
      if (GameSettings.isKoreaRegion()) {
        // Go back to the previous page, or clear the history once the error page has loaded
        if (view.canGoBack()) {
          view.goBack();
        } else {
          clearHistoryOnFinish = true;
        }

        // show error message
        String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" /><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta http-equiv=\"Cache-Control\" content=\"max-age=0\"><title>\ub2e4\uc74c \ubaa8\ubc14\uac8c</title></head><body><div style=\"width:300px; margin:0 auto; padding:96px 0px 0\"><div style=\" background-color:#000; color:#FFF; border:solid 3px #acacac\"><p style=\"border-bottom:solid 1px #3c3c3c; text-align:center;padding:8px 0;margin:0;background: -webkit-gradient(linear, left top, left bottom, from(#2f312e), color-stop(0.3, #262725), color-stop(0.5, #212220), color-stop(0.9, #171717), to(#303030));text-shadow:-2px -2px 3px rgba(0,0,0,0.5); font-weight:bold;color:#c8c8c8;\">\ub124\ud2b8\uc6cc\ud06c \uc5d0\ub7ec</p><div style=\" padding:22px 17px;\"><p style=\" text-align:center; margin:0;\"><img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGwAAABjCAYAAAB+MOUYAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDoxMTc4Mjk0MTJBMUZFMjExQkNBQUY0Mzc0MzkxREREQiIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo2MkU0NTNBNjFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo2MkU0NTNBNTFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M1LjEgV2luZG93cyI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjE4NzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjExNzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+jNok9wAAGONJREFUeNrsXVtTW0e2bm1tiftdV0CATTwnnoqdh8yp5OQleT2TtzOV9/yyvMx5OPOUx1QleUtVpspTlfjEdojvNjiAAHMHYxDSrK+9lli0WrIASUCiXdUlgS57q79ea33r69W9I6VSyVziI0INPyBw/idHiZv++1If4SUHK8JgRdXfLmBFbvL8UgMX/g6ACvkx6gAnABWoHfJjkZ8XLyto4SUDSh5DbjFqcWqd/Biq3wRADqjtc3vNjwUFXrENWPOOkrKiGIOE1k2tlx87+LUIWxIAekVtl9oOP+7x9xWqxLk2YA20MHGBAKqHWh+1AWqD/NjjAAZwtqmtU9tQLtMo0A7bFtY8sKJsRd0M0Ai1BLUU/y0AhmxRGwzYCn8uqhhl0SEkbcCaAFhMgQWgstTGqCX39/enX7x4cW1lZWW4WCyGPT09W5lMZiGZTN6n1+epdfHvjThkpHSZ3GJ4ycDq5Hg1RC1DbRxtbW3t/Vu3bv1nPp/vCoLAoBUKhXQ8Hn/n+vXrV27evPnPSCQSU2AdcCt6qH8bsAZQ+JBZIGJUv7Ku8d3d3T//8MMP/7W6uhrr7u42BIz9YEdHhzk4ODC3b98eJwA/vnHjxqFijq+5CXCHl4UxBpfgGjXR6GWCkWTAcvfv3/8zWdgxsOQgCzOdnZ3ml19+GSNA/4P+NcqWOcLA9zixLdIG7OwWFnKn9iiiYd0hgTD55MmTLEDx5gGlkgnD0FBMM3fu3LnKLhSgpdmt9nFsi3sYZBuwU1ybJMdd3LnDzAjR6cm7d+9Ow+25luUesLTFxcWB58+fTzJJybCVDrDVdvK5gjZgp7esoIp1wRUmZ2dnc/Pz8/3RaLTCqmBRPmsj15gjgBMMeIoHQL9jZdE2YGdjhmJdQ2wVycPDw8TMzMw4PVpGKAeAggsE4XBBw/8p1nU+ePAgx9+VZfIyoGJZjPskaAN2Nho/yJ0LV5Z4+PBhbmlpqRvA6AMADg4OmmvXrlkg8Xf5S8ltotFnM9vb2xmVcI8o0OIXnTkHF9QVRrnzetllCdFIEo3P/vrrr+OISzp2waLgHrPZrJmcnDSJROIYYBLLtra2YuQaJ9haRxk4TUBiFzmeXVTAxBVKkizWlUZn7+zsxOiosK5kMmmBAhHJ5XIWIBc0MEpilqnl5eVR9b0Sy7ovOs2/iIBJztWtmCGsIfHy5cvUs2fP0nCFeqZc6DssC1YGwIaGhszo6GhFLIOrpPdH7t27N0GPCab4CQ/NbwNWx7WIK+x0iAaoeIJo/BSBEXFpfKFQMBMTExYkbVFTU1Omp6fH6xrz+Txo/hh/f5oHxiDHsk5FQCJtwGrnXSJBCVhWmSDLyi0sLAzAkvQBawIoAAxAiuXBsvD/q1ev2udu7QrT/Im9vT0ZEGkPzQ8vGmgXBTA9dSJ64RB3Yub169dJyEvoeJfG44ArBDgAz83HQEJGRkbM/v7+8ROS6ySa33H//v1JPpfEtEG27o6LSD4uwsXoJLnTSZKthEQkYYziVxdcmesKBwYGLCh47h74H8gJXCMsU7tGAA/QHj9+nNrY2Mjy+VIOAYmb43Nof3jANI0XotGvwEoSI8wQjR8F0XBpPEC4cuWKlw3KActKpVImnU5XvAdgUpoQIk1QjFFLVt0XTWcMLsg1xB0anxIJamZmJqhT4248BmACBHaFPkkK752enja9vb3VaH5ycXFxTMVMcY7djs4Y+aMDFjWVc11C49PLS0tZ6sy8NB4AoKNhXW8TfiVH6+vrszTfJR8cEyMUIyfpfSkGLMUDp18l09E/OmCBsq5OJ0nOUscOgcUhDvloPOIW4lc1V+geAHl8fNxamY53AH1urk3l80pvfsqRgq6YmIqdSTgwJD+aj9x7aVdwwMm2C/qjdVRtiYVVZFqn+rVL9aiZ84G9YZdQIZxA4TuOtxUlpPOB1XNI/mDi9VmRMzhwTQ98HT8X+pf2aO4XzdBSPQfQ3jFEXuVBrBWQuntJ/iCoFyWcfcQe7eo7gaxNMRRTk/mn/hLiZDrPAAAgAElEQVSXlEvWxT3ZhzG/sLXMGC0TAbrVVOMwlN1AsJBH+K5F8ebwqQ3VzEj1VOlqn/ks/JwMAXJDpS2fzIhPdYqf6Bs1SSlIGWv3PtBe2AxUE+8/7y1x3b4uY6+cWzPy66S6TLfxMWQPXN7SjnbHd4LTNnCZd4kVnzfpaCs2yLTV5J7Ehm5xBaHm0mprvnzp8bRHjmyR/qxX2gfB0fDe9dBrg+Gk99dtVMtbZlamv9XS0VdnQ6ZIPdRKRt72nM9dyPN9Wrh1Ge5Xr5i2xy3hhsBLdVlsbX2hopJjCvZ3nttTkBg6BqyXTAcO58J16Bv0eTn6bI6dyVhOCTN8B5r8O6Ey3ixhDuWbrKZsqFcBsqp4D7DiSy/2yDAuS9TtT5OnSZDpwHUVKTjAVcFBYBHlDUgNLO1IXOBd3Qha6KLQqy5nKNqU0xT5lqcjdhEYcl4O53iInnxYQOaypAOxsuemZGKiU6NfEM7z7WLa9RBfaAPiPuoO96XkpLIBtHmyOA9QwN14D/hpw4b/ZcXUV6gF/2dn/+v2vrdYuy4W+vo0PhQCGzo3WJjfnzqkg+fzTMr0mCRv2cWJm6ATSX8JNs5JlKzitUaFCNjTHRsv2EQ8k8ZT3UGbhspI4D8d03a1UTZCG4+EKXPUhgEhx8ygqzAAGjdgv1rTdK9+GAX5eIllpqhjOpqXbmr3zAr5+gDZc93Oq6lF5aTL0Vef3ULPLXk5+9bsDXqhqzAoHvMRNsZBSXivFXXxtlDWQGYZnQMmA8W5plvUEqfGeTaoeaNq3Ogj8vULD0hlnmIOf7g4z1YqvuhaW8vS4eDTqE9DxlnvjtPuq/CPA80c7YvxRc2uc9tNr4jPkgoKyVF/VPBqxn7i3MblGLbDhUIyEZgkdVe77d7kGu/zz//+MJdmfUVoRZ8AAAAASUVORK5CYII=\" width=\"54\" height=\"49\" ></p><p style=\"margin-bottom:0; line-height:1.5;\">\ub124\ud2b8\uc6cc\ud06c \uc5f0\uacb0 \uc0c1\ud0dc\ub97c \ud655\uc778 \ud558\uc2dc\uace0 \ub2e4\uc2dc \uc2e4\ud589\ud574 \uc8fc\uc138\uc694.</p></div></div></div></body></html>";
        // Loads the inline error page with no base URL and failingUrl as its history URL, so that
        // history entry points at the failed address.
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", failingUrl);
      }
      hideProgressView();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      final String TAG_WEBVIEWCLIENT_URL = "shouldOverrideUrlLoading";
      Logger.verbose(TAG, TAG_WEBVIEWCLIENT_URL + url);
      boolean result = false;

      // The base client gets the first chance; when it handles the URL, true is returned and the
      // web view does not load it.
      if (!super.shouldOverrideUrlLoading(view, url)) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();

        // Uri.getPath is null for opaque URLs, so the constant is compared against the path.
        if (GameSettings.isKoreaRegion() && "/_from_sdk".equals(path)) {
          Logger.verbose(TAG, "show url in default browser:" + url);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          RalnevanProxyActivity.startActivityViaProxy(view.getContext(), intent);
          result = true;
        }
      } else {
        result = true;
      }
      return result;
    }

    @Override
    protected final void onSessionCallback(String url) throws SDKException {
      // Any value works: only whether the parsed query has a please_login key is checked before
      // closing with hasCompleted false.
      Bundle bundles = UrlParser.parseQuery(url);
      if (bundles.containsKey("please_login")) {
        dismissActivity();
      }
    }

    /**
     * OAuth, login session and login cancel callbacks take no action in the dashboard.
     */
    @Override
    protected final void onOauthCallback(String url) throws SDKException {
    }

    @Override
    protected final void onLoginSession(String url) throws SDKException {
    }

    @Override
    protected final void onLoginCancel(String url) throws SDKException {
    }

    @Override
    protected final void onLogout(String url) throws SDKException {
      // Logout runs through the login controller with empty success and cancel callbacks, and this
      // activity's web view client is passed along.
      LoginControllerBase.getInstance().performLogout(new Ralnevan.OnLogoutComplete() {

        @Override
        public final void onSuccess() {
        }

        @Override
        public final void onCancel() {
        }

      }, webClient);
    }

    @Override
    protected final void onIabPurchase(String url) throws SDKException {
      // Nothing happens unless the parsed query has order_id; Bundle.getString returns null for an
      // absent product_id or unit_price, and those nulls are passed on as they are.
      final Bundle paramsBundle = UrlParser.parseQuery(url);
      Logger.verbose(TAG, "urlBundle=" + paramsBundle);
      if (paramsBundle.containsKey("order_id")) {
        String orderId = paramsBundle.getString("order_id");
        String productId = paramsBundle.getString("product_id");
        String type = paramsBundle.getString("type"); // not used
        String unitPrice = paramsBundle.getString("unit_price");

        // On the V3 path each outcome loads its own server page; the older controller below loads
        // /_coin_iab_done whenever its dialog is dismissed.
        if (RalnevanDashboardActivity.isBillingAvailable()) {
          GoogleInAppBillingV3Controller.getInstance().launchPurchase(orderId, productId,
                                                                      unitPrice,
                                                                      new GoogleInAppBillingV3Controller.PurchaseCallback() {

            @Override
            public final void onSuccess() {
              openResultPage(GoogleInAppBillingV3Controller.getCoinDoneUrl());
            }

            @Override
            public final void onCancel(int responseCode) {
              openResultPage(GoogleInAppBillingV3Controller.getProcessedErrorUrl());
            }

            @Override
            public final void onFailure(int responseCode, String reason) {
              openResultPage(GoogleInAppBillingV3Controller.getFailedErrorUrl());
            }

            // Sets SDK cookies before loading base URL plus pagePath; an SDKException from either
            // step is only logged, and the current page stays.
            private void openResultPage(String pagePath) {
              try {
                LoginControllerBase.getInstance().setSdkCookies();
                String pageUrl = ServerConfig.getInstance().getSpWebBaseUrl() + pagePath;
                loadUrlWithoutListener(pageUrl);
              } catch (SDKException e) {
                Logger.info(TAG, "cannot show coin purchase complete page.", e);
              }
            }
          });
        } else {
          GoogleInAppBillingController.getInstance().requestPurchase(orderId, productId,
                                                                    unitPrice,
                                                                    new Service.OnDialogComplete() {
            @Override
            public final void onDismiss() {
              try {
                LoginControllerBase.getInstance().setSdkCookies();
                String url = ServerConfig.getInstance().getSpWebBaseUrl() + "/_coin_iab_done";
                loadUrlWithoutListener(url);
              } catch (SDKException e) {
                Logger.info(TAG, "cannot show coin purchase complete page.", e);
              }
            }
          });
        }
      }
    }

    @Override
    protected final void onTstorePurchase(String url) throws SDKException {
      final Bundle paramsBundle = UrlParser.parseQuery(url);
      Logger.verbose(TAG, "urlBundle=" + paramsBundle);
      // Only a query with t_id starts a purchase. bp_port must parse as an int, because a missing
      // or non-numeric value throws NumberFormatException out of this method before the controller
      // is called.
      if (paramsBundle.containsKey("t_id")) {
        String app_id = paramsBundle.getString("app_id");
        String product_id = paramsBundle.getString("product_id");
        String t_id = paramsBundle.getString("t_id");
        String price = paramsBundle.getString("price");
        String bp_ip = paramsBundle.getString("bp_ip");
        int bp_port = Integer.parseInt(paramsBundle.getString("bp_port"));

        KRTStoreController tcontrol =
            com.ralnevan.android.kr.KRTStoreController.getInstance();
        tcontrol.purchaseItem(app_id, product_id, t_id, price, bp_ip, bp_port,
                              new com.ralnevan.android.kr.KRTStoreController.OnPurchaseComplete() {
          @Override
          public final void onSuccess(int status) {
            try {
              LoginControllerBase.getInstance().setSdkCookies();
              String url = ServerConfig.getInstance().getSpWebBaseUrl() + "/_coin_done";
              // Status is appended as a query parameter, e.g. status 0 gives
              // base/_coin_done?type=1&status=0.
              url += "?type=1&status=" + String.valueOf(status);
              loadUrlWithoutListener(url);
            } catch (SDKException e) {
              e.printStackTrace();
            }
          }

          @Override
          public final void onError(com.ralnevan.android.Error error) {
            // A store error closes the dashboard with hasCompleted false instead of showing a
            // result page.
            Logger.warn(TAG, "Cannot complete T Store purchase:" + error);
            dismissActivity();
          }
        });
      }
    }

    @Override
    public final void onOllehPurchase(String url) {
      final Bundle paramsBundle = UrlParser.parseQuery(url);
      Logger.verbose(TAG, "urlBundle=" + paramsBundle);
      // Same flow as onTstorePurchase but keyed on di_id: the same /_coin_done result URL on
      // success and the same dismissal on error.
      if (paramsBundle.containsKey("di_id")) {
        String user_id = paramsBundle.getString("user_id");
        String app_id = paramsBundle.getString("app_id");
        String olleh_app_id = paramsBundle.getString("olleh_app_id");
        String di_id = paramsBundle.getString("di_id");

        KROllehController kcontrol =
            com.ralnevan.android.kr.KROllehController.getInstance();
        kcontrol.purchaseItem(user_id, app_id, olleh_app_id, di_id,
                              new com.ralnevan.android.kr.KROllehController.OnPurchaseComplete() {
          @Override
          public final void onSuccess(int status) {
            try {
              LoginControllerBase.getInstance().setSdkCookies();
              String url = ServerConfig.getInstance().getSpWebBaseUrl() + "/_coin_done";
              url += "?type=1&status=" + String.valueOf(status);
              loadUrlWithoutListener(url);
            } catch (SDKException e) {
              Logger.info(TAG, "cannot show coin purchase complete page.", e);
            }
          }

          @Override
          public final void onError(com.ralnevan.android.Error error) {
            Logger.warn(TAG, "Cannot complete Olleh purchase:" + error);
            dismissActivity();
          }
        });
      }
    }

    @Override
    protected final void handleMailtoLink(String url) {
      // mailto links become an ACTION_SENDTO intent started through the proxy activity instead of
      // loading in the web view.
      Intent emailIntent = new Intent();
      emailIntent.setAction(Intent.ACTION_SENDTO);
      emailIntent.setData(Uri.parse(url));
      RalnevanProxyActivity.startActivityViaProxy(RalnevanDashboardActivity.this, emailIntent);
      return;
    }

    @Override
    protected final void onNotificationNumUpdate(int notificationCount, int gameNotificationCount)
        throws SDKException {
      // notificationCount drives the counter widget, while gameNotificationCount only toggles the
      // icon.
      if (badgeCounter != null) {
        badgeCounter.setCount(notificationCount);
      }
      
      if (badgeIcon != null) {
        // The icon shows only for a positive game notification count, so zero or negative hides it.
        if (gameNotificationCount > 0) {
          badgeIcon.setVisibility(View.VISIBLE);
        } else {
          badgeIcon.setVisibility(View.INVISIBLE);
        }
      }
    }

    @Override
    protected final void handleMinimailSent() {
      // handleMinimailSent and handleDiaryWritten are the only paths in this class that report
      // hasCompleted true before closing.
      sendResult(ResultType.DISMISS, true);
      NotificationCenter.setBadgeState(1);
      finish();
    }

    @Override
    protected final void handleDiaryWritten() {
      sendResult(ResultType.DISMISS, true);
      NotificationCenter.setBadgeState(1);
      finish();
    }

    @Override
    protected final void onPageStart() {
      // Progress hooks called by the base client.
      showProgressView();
    }

    @Override
    protected final void onPageReset() {
      hideProgressView();
    }

    @Override
    protected final void onLoginSdkOutCallback(String url) {
    }

  }

  /**
   * Stores the callback that onActivityResult answers; a second request arriving before a result
   * replaces the first.
   */
  public final void setFileChooserCallback(ValueCallback<Uri> fileUploadCallback) {
    this.fileUploadCallback = fileUploadCallback;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request code 1 matches the chooser started in FileChooserClient.
    if (requestCode == 1) { // File chooser's result comes here
      if (null == fileUploadCallback) {
        return;
      }

      // A cancelled pick or missing intent answers null, so the pending request is still resolved.
      // The callback is then cleared, so a later code-1 result is ignored until a new chooser
      // stores one.
      Uri result = null;
      if (null != intent && Activity.RESULT_OK == resultCode) {
        result = intent.getData();
      }

      this.fileUploadCallback.onReceiveValue(result);
      this.fileUploadCallback = null;
    }
  }
}
