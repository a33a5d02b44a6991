/*
 * Implements NicknameDialog for the JP region around one JpWebDialog and a list of Listener
 * objects. The dialog's web view client calls the handleOn* methods, which pass each event to a
 * snapshot of the listeners; showNicknameRegistration and showPage add listeners that react to
 * page commands. The purchase handlers parse a query string from the page, start a purchase with
 * Google Play billing, T store or Olleh, and then load a completion page in the same dialog.
 * Adding, removing and copying listeners all synchronize on this controller.
 */
package com.ralnevan.android.jp;

import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.android.AlertDialogManager;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.NicknameDialog;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.kr.KROllehController;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.StringResources;
import com.ralnevan.android.utils.UrlParser;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.GameSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class JpWebDialogController extends NicknameDialog {
  /**
   * Replaced with a new dialog by createWebDialog each time a page is shown; purchase callbacks
   * use whichever dialog is current when they run.
   */
  private JpWebDialog webDialog;
  /**
   * Only read through copyListeners, so a listener can remove itself during dispatch without a
   * ConcurrentModificationException.
   */
  private List<Listener> listeners;

  public JpWebDialogController() throws SDKException {
    super();
    Logger.verbose("JPWebDialogController", "constructor of JPWebDialogController called");

    this.listeners = new ArrayList<Listener>();
    // A dialog exists from construction, so dismissPage and the purchase handlers have one before
    // any page is shown; if creation fails the field stays null and the error is only logged.
    this.createWebDialog();
  }

  private synchronized List<Listener> copyListeners() {
    List<Listener> copy = new ArrayList<Listener>();
    copy.addAll(this.listeners);
    return copy;
  }

  @Override
  public final synchronized void showNicknameRegistration(String hint, 
  								   final Ralnevan.OnNicknameRegistrationComplete callback) {
	// When UserSession already reports a registered nickname, the callback gets onSuccess(true) at
	// once and no dialog is created or shown.
	if (UserSession.getInstance().isNicknameRegistered()) {
	  // already registered nickname
	  if (callback != null) {
		callback.onSuccess(true);
	  }
	  return ;
	}
	
    addListener(new Listener() {
      // Per listener: onError sets it, and the next onPageFinished, which fires for the error page
      // loaded by the dialog, clears it and shows one retry alert.
      private boolean errorPending = false;

      @Override
      public final void onCommand(final String command, final HashMap<String, String> query) {
        // dismiss_window ends registration. alreadyRegistered is true only for the exact value
        // "true", e.g. nickname_already_registered=1 gives false. The session is marked registered
        // either way, and removing this listener keeps a later dismiss_window from calling the
        // callback again.
        if ("dismiss_window".equals(command)) {
          boolean alreadyRegistered = false;
          if (query != null) {
            for (final Map.Entry<String, String> entry : query.entrySet()) {
              if ("nickname_already_registered".equals(entry.getKey())) {
                alreadyRegistered = "true".equals(entry.getValue());
              }
            }
          }
          UserSession.getInstance().setNicknameRegistered(true);
          if (callback != null) {
            callback.onSuccess(alreadyRegistered);
          }
          webDialog.dismiss();
          removeListener(this);
        }
      }

      @Override
      public final synchronized void onError() {
        errorPending = true;
      }

      @Override
      public final synchronized void onPageFinished(final String url) {
        if (errorPending) {
          errorPending = false;

          // Builds a retry alert from localized strings for the title, message and button.
          final String msgStr =
              StringResources.localize("\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u63a5\u7d9a\u304c\u6709\u52b9\u306a\u5834\u5408\u3001\u6642\u9593\u3092\u304a\u3044\u3066\u304b\u3089\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
          try {
            AlertDialogManager.getInstance().showAlert(StringResources.localize("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30a8\u30e9\u30fc"), msgStr,
                StringResources.localize("\u518d\u8a66\u884c"), new AlertDialogManager.DialogButtonCallback() {
                  @Override
                  public synchronized final void onConfirm() {
                    // Retry reloads the URL that finished after the error with the timeout on;
                    // show is false, so this call does not call show() on the dialog again.
                    final RequestOptions options = new RequestOptions();
                    options.show = false;
                    options.closeOnBack = true;
                    options.useTimeout = true;
                    options.restartPending = false;
                    webDialog.showUrl(url, options);
                  }
                });
          } catch (SDKException e) {
            Logger.warn("JPWebDialogController", "ConnectionAlertDialog initialize error:", e);
          }
        }
      }
    });

    String urlStr = null;

    Uri.Builder builder;
    try {
      try {
        // The page URL is built from the SSL web URL of the configured server; an SDKException
        // from ServerConfig and any other Throwable raised here both end the method after logging.
        final Uri nicknameUri = Uri.parse(ServerConfig.getInstance().getSpWebSSLUrl());
        builder = nicknameUri.buildUpon();
      } catch (SDKException e) {
        Logger.warn("JPWebDialogController", "ServerConfig error", e);
        Logger.warn("JPWebDialogController", "Fail to load nickname registration URL");
        return;
      }
    } catch (Throwable e) {
      Logger.warn("JPWebDialogController", "Fail to load nickname registration URL");
      return;
    }

    if (builder == null) {
      Logger.warn("JPWebDialogController", "Fail to load nickname registration URL");
      return;
    }

    // A null hint is sent as an empty hint parameter instead of being left out.
    if (hint == null) {
      hint = "";
    }

    builder.path("_sdk_nm_reg");
    builder.appendQueryParameter("hint", hint);

    if (DeviceUtils.isTablet()) {
      builder.appendQueryParameter("tablet", "1");
    }

    // The _CODE value is one of two fixed strings chosen by GameSettings.isJapanRegion.
    if (GameSettings.isJapanRegion()) {
      builder.appendQueryParameter("_CODE", "\u3042");
    } else {
      builder.appendQueryParameter("_CODE", "\ub3c4");
    }

    final Uri url = builder.build();
    urlStr = url.toString();

    final RequestOptions options = new RequestOptions();
    options.show = true;
    options.closeOnBack = true;
    options.useTimeout = true;
    options.restartPending = false;

    // A fresh dialog is created and cookies are set before loading. createWebDialog logs its own
    // failures, so this catch covers the cookie step and the load; after a failed creation the
    // previous dialog is used.
    try {
      this.createWebDialog();
      LoginControllerBase.getInstance().setSdkCookies();
      this.webDialog.showUrl(urlStr, options);
    } catch (SDKException e) {
      Logger.warn("JPWebDialogController", "Fail to load nickname registration URL", e);
      return;
    }

    Logger.verbose("JPWebDialogController", "loading url:" + urlStr);
  }

  @Override
  public final void handleOnNgCommand(final String command, final HashMap<String, String> query) {
    // Each command and its query pairs are logged at verbose level before being passed to every
    // listener in the snapshot.
    Logger.verbose("JPWebDialogController", "at handleOnNgCommand:" + command);
    if (query != null) {
      for (final Map.Entry<String, String> entry : query.entrySet()) {
        Logger.verbose("JPWebDialogController", "  " + entry.getKey() + ":" + entry.getValue());
      }
    }

    if (this.listeners == null) {
      return;
    }
    for (final Listener listener : copyListeners()) {
      listener.onCommand(command, query);
    }
  }

  @Override
  public final void handleOnPageFinished(final String url) {
    Logger.verbose("JPWebDialogController", "at handleOnPageFinished:" + url);

    if (this.listeners == null) {
      return;
    }
    for (final Listener listener : copyListeners()) {
      listener.onPageFinished(url);
    }
  }

  @Override
  public final void handleOnError(final com.ralnevan.android.Error error) {
    // Listeners only receive onError without the Error itself; its description is used here for
    // logging only.
    Logger.verbose("JPWebDialogController", "at handleOnError:" + error.getDescription());

    if (this.listeners == null) {
      return;
    }
    for (final Listener listener : copyListeners()) {
      listener.onError();
    }
  }

  @Override
  public final void handleOnDismiss() {
    Logger.verbose("JPWebDialogController", "at handleOnDismiss");

    if (this.listeners == null) {
      return;
    }
    for (final Listener listener : copyListeners()) {
    }
  }

  /**
   * Shows a page in the web dialog; the listener sees the page's commands until it removes itself.
   */
  public final synchronized void showPage(final String url, final Listener listener) throws SDKException {
    // The listener is added before the dialog is created, so it sees commands from the first page;
    // closeOnBack and restartPending keep the defaults of RequestOptions. An SDKException from
    // setting cookies reaches the caller.
    addListener(listener);
    this.createWebDialog();
    LoginControllerBase.getInstance().setSdkCookies();
    final RequestOptions options = new RequestOptions();
    options.show = true;
    options.useTimeout = true;
    this.webDialog.showUrl(url, options);
  }

  public final void dismissPage() {
    // Does nothing when no dialog has been created.
    if (this.webDialog != null) {
      this.webDialog.dismiss();
    }
  }

  private synchronized void addListener(final Listener listener) {
    this.listeners.add(listener);
  }

  public final synchronized void removeListener(final Listener listener) {
    this.listeners.remove(listener);
  }

  /**
   * Binds the new dialog to the activity from ActivityStateManager and makes it non-cancelable. On
   * SDKException the error is logged and webDialog keeps its previous value.
   */
  private void createWebDialog() {
    try {
      this.webDialog = new JpWebDialog(ActivityStateManager.getInstance().getActivity());
      this.webDialog.setCancelable(false);
    } catch (SDKException e) {
      Logger.warn("JPWebDialogController", "createWebDialog error:", e);
    }
  }

  @Override
  public final void handleIabPurchase(final String url) {
    final Bundle urlBundle = UrlParser.parseQuery(url);
    Logger.debug("JPWebDialogController", "urlBundle=" + urlBundle);
    // Only acts when the query has order_id; otherwise nothing happens. With billing v3 enabled,
    // the completion page depends on the result: success uses getCoinDoneUrl, failure
    // getFailedErrorUrl and cancel getProcessedErrorUrl, each appended to the base web URL.
    if (urlBundle.containsKey("order_id")) {
      final String orderId = urlBundle.getString("order_id");
      final String itemId = urlBundle.getString("product_id");
      final String type = urlBundle.getString("type");
      final String price = urlBundle.getString("unit_price");
      if (GoogleInAppBillingV3Controller.isEnabled()) {
    	  GoogleInAppBillingV3Controller controller = GoogleInAppBillingV3Controller.getInstance();
    	  controller.launchPurchase(orderId, itemId, price, new GoogleInAppBillingV3Controller.PurchaseCallback() {
    		  
    		  @Override
    		  public void onSuccess() {
    			  completePurchase(GoogleInAppBillingV3Controller.getCoinDoneUrl());
    		  }
    		  @Override
    		  public void onFailure(int error, String message) {
    			  completePurchase(GoogleInAppBillingV3Controller.getFailedErrorUrl());
    		  }
    		  @Override
    		  public void onCancel(int error) {
    			  completePurchase(GoogleInAppBillingV3Controller.getProcessedErrorUrl());
    		  }
    		  
    		  // Cookies are set before each completion page, and the timeout is off for it.
    		  private void completePurchase(String urlPath) {
    		      try {
    		          LoginControllerBase.getInstance().setSdkCookies();
    		          final String fullUrl = ServerConfig.getInstance().getSpWebBaseUrl() + urlPath;
    		          final RequestOptions options = new RequestOptions();
    		          options.show = true;
    		          options.useTimeout = false;
    		          JpWebDialogController.this.webDialog.showUrl(fullUrl,options);
    		        } catch (SDKException e) {
    		          Logger.info("JPWebDialogController", "cannot show coin purchase complete page.", e);
    		        }
    		  }
    	  });
      } else {
    	  // The older billing path loads /_coin_iab_done as soon as requestPurchase returns; its
    	  // dialog callback does nothing.
    	  final GoogleInAppBillingController controller = GoogleInAppBillingController.getInstance();
          controller.requestPurchase(orderId, itemId, price, new Service.OnDialogComplete() {
    		  @Override
    		public void onDismiss() {     	  
    		  }
    	  });

          try {
              LoginControllerBase.getInstance().setSdkCookies();
              final String fullUrl = ServerConfig.getInstance().getSpWebBaseUrl() + "/_coin_iab_done";
              final RequestOptions options = new RequestOptions();
              options.show = true;
              options.useTimeout = false;
              this.webDialog.showUrl(fullUrl,options);
            } catch (SDKException e) {
              Logger.info("JPWebDialogController", "cannot show coin purchase complete page.", e);
            }
      }
    }

  }
  
  @Override
  public final void handleTstorePurchase(final String url) {
    final Bundle urlBundle = UrlParser.parseQuery(url);
    Logger.debug("JPWebDialogController", "urlBundle=" + urlBundle);
    // Only acts when the query has t_id. bp_port goes through Integer.parseInt, so a missing or
    // non-numeric value throws NumberFormatException out of this method before any purchase
    // starts.
    if (urlBundle.containsKey("t_id")) {
      final String appId = urlBundle.getString("app_id");
      final String itemId = urlBundle.getString("product_id");
      final String tId = urlBundle.getString("t_id");
      final String price = urlBundle.getString("price");
      final String bpIp = urlBundle.getString("bp_ip");
      final int bpPort = Integer.parseInt(urlBundle.getString("bp_port"));
      KRTStoreController.getInstance().purchaseItem(appId, itemId, tId, price, bpIp, bpPort,
          new KRTStoreController.OnPurchaseComplete() {
            @Override
            public final void onSuccess(final int status) {
              if (JpWebDialogController.this.webDialog != null) {
                try {
                  LoginControllerBase.getInstance().setSdkCookies();
                  final String fullUrl = ServerConfig.getInstance().getSpWebBaseUrl() + "/_coin_done";
                  // The completion URL carries the store status, e.g. status 0 gives
                  // "<base>/_coin_done?type=1&status=0"; on error the dialog is dismissed instead.
                  final String autoPollUrl = fullUrl + "?type=1&status=" + String.valueOf(status);
                  final RequestOptions options = new RequestOptions();
                  options.show = true;
                  options.useTimeout = false;
                  JpWebDialogController.this.webDialog.showUrl(autoPollUrl, options);
                } catch (SDKException e) {
                  Logger.info("JPWebDialogController", "cannot show coin purchase complete page.", e);
                }
              }
            }

            @Override
            public final void onError(final com.ralnevan.android.Error error) {
              Logger.warn("JPWebDialogController", "Cannot complete T Store purchase:" + error);
              if (JpWebDialogController.this.webDialog != null) {
                JpWebDialogController.this.webDialog.dismiss();
              }
            }
          });
    }
  }
  
  @Override
  public final void handleOllehPurchase(final String url) {
    final Bundle urlBundle = UrlParser.parseQuery(url);
    Logger.debug("JPWebDialogController", "urlBundle=" + urlBundle);
    // Only acts when the query has di_id; the user, app, Olleh app and di ids are passed through
    // unchecked. Success and error are handled the same way as the T store flow.
    if (urlBundle.containsKey("di_id")) {
      final String userId = urlBundle.getString("user_id");      
      final String ntvAppId = urlBundle.getString("app_id");
      final String appId = urlBundle.getString("olleh_app_id");
      final String diId = urlBundle.getString("di_id");
      KROllehController.getInstance().purchaseItem(userId, ntvAppId, appId, diId,
          new KROllehController.OnPurchaseComplete() {
            @Override
            public final void onSuccess(final int status) {
              if (JpWebDialogController.this.webDialog != null) {
                try {
                  LoginControllerBase.getInstance().setSdkCookies();
                  final String fullUrl = ServerConfig.getInstance().getSpWebBaseUrl() + "/_coin_done";
                  final String autoPollUrl = fullUrl + "?type=1&status=" + String.valueOf(status);
                  final RequestOptions options = new RequestOptions();
                  options.show = true;
                  options.useTimeout = false;
                  JpWebDialogController.this.webDialog.showUrl(autoPollUrl, options);
                } catch (SDKException e) {
                  Logger.info("JPWebDialogController", "cannot show coin purchase complete page.", e);
                }
              }
            }

            @Override
            public final void onError(final com.ralnevan.android.Error error) {
              Logger.warn("JPWebDialogController", "Cannot complete Olleh purchase:" + error);
              if (JpWebDialogController.this.webDialog != null) {
                JpWebDialogController.this.webDialog.dismiss();
              }
            }
          });
    }
  }

  @Override
  public final void cancelLoading() {
    // Does nothing when no dialog exists; otherwise the dialog resets its client state.
    if (this.webDialog != null) {
      this.webDialog.cancelLoading();
    }
  }

}
