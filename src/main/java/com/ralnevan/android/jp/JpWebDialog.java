/*
 * Hosts a web view in a dialog and routes its page events to the NicknameDialog singleton. The
 * constructor builds the view and attaches a DialogWebViewClient; onCreate sizes the view for
 * tablet or phone and reports dismissal; showUrl applies timeout, visibility and restart settings
 * from RequestOptions before loading. The client forwards finished pages, errors, commands and
 * store purchase commands to NicknameDialog.getInstance(), only logs session and login commands,
 * and toggles the progress indicator on page start and reset. A load timeout is reported through
 * the same error path as a WebView error, so listeners see both as one event.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralnevan.android.GameSettings;
import com.ralnevan.android.NicknameDialog;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.jp.widget.JPWebView;
import com.ralnevan.android.jp.widget.NgcoreWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RemoteApi;
import com.ralnevan.android.utils.StringResources;

import java.net.HttpURLConnection;
import java.util.HashMap;

public final class JpWebDialog extends JpDialogBase {
  private WebView webView;
  private DialogWebViewClient webViewClient;

  /**
   * The page-finished, error and dismiss paths catch and log SDKException from
   * NicknameDialog.getInstance(); the purchase handlers let it propagate to the base client.
   */
  public final class DialogWebViewClient extends NgcoreWebViewClient {
    public DialogWebViewClient(WebView webView) throws SDKException {
      super(webView);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      // The base class handles the page first, so NicknameDialog listeners only see the URL after
      // that handling.
      super.onPageFinished(view, url);

      try {
        NicknameDialog.getInstance().handleOnPageFinished(url);
      } catch (SDKException e) {
        Logger.warn("JPWebDialog", "could not invoke WebDialogController.handleOnPageFinished()", e);
      }
    }

    @Override
    protected final void handleNgcoreCommand(WebView view, String url, Bundle urlBundle)
        throws SDKException {

      // The base class handles the command before it is stripped and forwarded. A leading slash is
      // removed from the path, so "/users_picked" becomes "users_picked", and the encoded fragment
      // is parsed into the query map passed with it.
      super.handleNgcoreCommand(view, url, urlBundle);

      final Uri uri = Uri.parse(url);
      String ngCommand = uri.getPath();
      if (ngCommand.indexOf("/") == 0) {
        ngCommand = ngCommand.substring(1, ngCommand.length());
      }
      final HashMap<String, String> queryMap = parseFragment(uri.getEncodedFragment());
      NicknameDialog.getInstance().handleOnNgCommand(ngCommand, queryMap);
      // The dialog closes itself only after listeners have already received users_picked or
      // users_invited.
      if (ngCommand.equals("users_picked") || ngCommand.equals("users_invited")) {
        JpWebDialog.this.dismiss();
      }
    }

    @Override
    protected final void onSessionCallback(String queryStr) throws SDKException {
      Logger.warn("JPWebDialog", "Cannot handle session response command:");
      Logger.verbose("JPWebDialog", "command=" + queryStr);
    }

    @Override
    protected final void onOauthCallback(String queryStr) throws SDKException {
      Logger.warn("JPWebDialog", "Cannot handle token update command:");
      Logger.verbose("JPWebDialog", "command=" + queryStr);
    }

    @Override
    protected final void onLoginSession(String queryStr) throws SDKException {
      Logger.warn("JPWebDialog", "Cannot handle SSO login command:");
      Logger.verbose("JPWebDialog", "command=" + queryStr);
    }

    @Override
    protected final void onLoginCancel(String queryStr) throws SDKException {
      Logger.warn("JPWebDialog", "Cannot handle login cancel command:");
      Logger.verbose("JPWebDialog", "command=" + queryStr);
    }

    @Override
    protected final void onLogout(String queryStr) throws SDKException {
      // the dialog does nothing with logout
    }

    @Override
    protected final void handleOutCommand(String queryStr) throws SDKException {
      super.handleOutCommand(queryStr);
    }

    /**
     * The raw query string is passed on unparsed; the controller extracts the order fields.
     */
    @Override
    protected final void onIabPurchase(String queryStr) throws SDKException {
      NicknameDialog.getInstance().handleIabPurchase(queryStr);
    }
    
    @Override
    protected final void onTstorePurchase(String queryStr) throws SDKException {
      NicknameDialog.getInstance().handleTstorePurchase(queryStr);
    }
    
    @Override
    protected final void onOllehPurchase(String queryStr) throws SDKException {
      NicknameDialog.getInstance().handleOllehPurchase(queryStr);
    }

    @Override
    protected final void onLoginSdkOutCallback(String queryStr) throws SDKException {
      Logger.warn("JPWebDialog", "Cannot handle login sdk out command:" + queryStr);
    }

    @Override
    protected final void onNotificationNumUpdate(int count, int level) throws SDKException {
      // the dialog does nothing with notification
    }

    /**
     * Progress is shown when a load starts and hidden again on page reset.
     */
    @Override
    protected final void onPageStart() {
      showProgress(true);
    }

    @Override
    protected final void onPageReset() {
      showProgress(false);
    }

    /**
     * The failed page is replaced with a locally built error page from two localized strings, then
     * the WebView's error code and description are reported, so listeners get both onError and a
     * later onPageFinished for the error page.
     */
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description,
        String failingUrl) {
      String errorData =
          RemoteApi.buildErrorPage(StringResources.localize("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30a8\u30e9\u30fc"), StringResources
              .localize("\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u6709\u52b9\u306a\u5834\u5408\u3001\u6642\u9593\u3092\u304a\u3044\u3066\u304b\u3089\u304a\u8a66\u3057\u4e0b\u3055\u3044\u3002"), false);
      view.loadData(errorData, "text/html; charset=utf-8", "UTF-8");
      com.ralnevan.android.Error cbError = new com.ralnevan.android.Error();
      cbError.setCode(errorCode);
      cbError.setDescription(description);
      reportError(cbError);
    }
    
    /**
     * Shared by onReceivedError and the timeout callback in startTimeout, so both failures reach
     * NicknameDialog.handleOnError the same way.
     */
    public void reportError(com.ralnevan.android.Error cbError) {
        try {
          NicknameDialog.getInstance().handleOnError(cbError);
        } catch (SDKException e) {
          Logger.warn("JPWebDialog", "could not invoke WebDialogController.handleOnError()", e);
        }
      }
  }

  /**
   * The context is cast to Activity, so a non-Activity context throws ClassCastException. The
   * client is attached here, so webViewClient is set before any showUrl call; if the client
   * constructor throws, this constructor throws too.
   */
  public JpWebDialog(Context context) throws SDKException {
    super(context);
    super.setOwnerActivity((Activity) context);

    // Create webView
    this.webView = new JPWebView(getOwnerActivity());
    this.webViewClient = new DialogWebViewClient(this.webView);
    this.webView.setWebViewClient(this.webViewClient);
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    float[] dimensions = null;

    // Dimensions come from fields of the base class, chosen by DeviceUtils.isTablet.
    if (DeviceUtils.isTablet()) {
      dimensions = super.tabletDimensions;
    } else {
      dimensions = super.phoneDimensions;
    }

    applyLayout(this.webView, dimensions);

    this.setCancelable(super.cancelable);
    
    // Every dismissal, whether from a command, the controller or the user, reaches
    // NicknameDialog.handleOnDismiss.
    setOnDismissListener(new DialogInterface.OnDismissListener() {
		@Override
		public final void onDismiss(DialogInterface dialog) {
			Logger.info("OnDismissListener","onDismiss");
		    try {
		        NicknameDialog.getInstance().handleOnDismiss();
		      } catch (SDKException e) {
		        Logger.warn("JPWebDialog", "could not invoke WebDialogController.handleOnDismiss()", e);
		      }
		}
	});
  }

  /**
   * With null options the URL is only loaded: no timeout is set, the dialog is not shown and
   * restartPending is untouched. useTimeout passes 10000 to startTimeout, otherwise 0, and show()
   * runs before the load starts.
   */
  public final void showUrl(String url, RequestOptions options) {
    if (options != null) {
      if (options.useTimeout) {
        this.startTimeout(10000);
      } else {
        this.startTimeout(0);
      }
      if (options.show) {
        this.show();
      }
      final boolean restartPending = options.restartPending;
      if (this.webViewClient != null) {
    	  this.webViewClient.setRestartPending(restartPending);
      }
    }
    this.webViewClient.loadUrlWithoutListener(url);
  }

  /**
   * Each call replaces both the timeout and the callback. On timeout the callback logs the current
   * URL and reports an Error with code 500 (HTTP_INTERNAL_ERROR) and a fixed description through
   * reportError.
   */
  private void startTimeout(int timeout) {
    if (this.webViewClient != null) {
      this.webViewClient.setTimeout(timeout);
      this.webViewClient.setTimeoutCallback(new NgcoreWebViewClient.Callback() {
        @Override
        public final void onRetry() {
          String failingUrl = "";
          if (webView != null) {
            failingUrl = webView.getUrl();
          }
          Logger.error("JPWebDialog", "WebView is timeout!");
          Logger.verbose("JPWebDialog", " in " + failingUrl);

          com.ralnevan.android.Error error = new com.ralnevan.android.Error();
          error.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
          error.setDescription("Error.  Request timeout.");
          if (JpWebDialog.this.webViewClient != null) {
            JpWebDialog.this.webViewClient.reportError(error);
          }
        }
      });
    }
  }

  /**
   * Delegates to the client's resetState; nothing happens when no client is set.
   */
  public final void cancelLoading() {
    if (this.webViewClient != null) {
      this.webViewClient.resetState();
    }
  }

  @Override
  public final boolean dispatchKeyEvent(final KeyEvent event) {
    // Returning true consumes key events that GameSettings marks as a suppressed long-press menu,
    // so they never reach the dialog.
    if (GameSettings.isLongPressMenuSuppressed(event)) {
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
}
