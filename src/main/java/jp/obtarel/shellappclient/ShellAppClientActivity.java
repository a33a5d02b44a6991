/*
 * Runs the app's full-screen web shell. onCreate sets up the SDK wrappers, cookies, layout and web
 * view, then starts a domain-list fetch and asks the Ralnevan SDK for the login status. Splash
 * completion, domain-list arrival and the login callbacks each record a flag and call
 * checkProgress. Once all three are ready, checkProgress hides the splash, enables remote
 * notifications and loads the endpoint page. Notification payloads from the listener or from a new
 * intent go to the shared WebViewBridgePolicy, which is then reattached to the web view. finish()
 * only opens a confirmation dialog, and applicationFinish is what really closes the activity.
 */
package jp.obtarel.shellappclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;

import java.net.URLEncoder;
import java.util.ArrayList;

import jp.obtarel.shellappclient.local.Config;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

public class ShellAppClientActivity extends Activity implements Ralnevan.PlatformListener {

  /**
   * Written in onCreate as SP_SDK_SHELLAPP_VERSION=1.0 on the container domain, so requests from
   * the web view to that domain carry the shell version.
   */
  private static final String CONTAINER_COOKIE_KEY = "SP_SDK_SHELLAPP_VERSION";
  private static final String CONTAINER_COOKIE_VALUE = "1.0";

  /**
   * Id given to showDialog for the exit confirmation that onCreateDialog builds.
   */
  private static final int FINISH_DIALOG = 0x0FF;
  private static final String TAG = ShellAppClientActivity.class.getSimpleName();

  /**
   * True once checkProgress has run its first-load step for the current login. Every login cancel,
   * error or required callback clears it, so the next completed login runs that step again.
   */
  private boolean started = false;
  /**
   * True between onPause and onResume. While it is true, incoming remote notifications are also
   * posted to the status bar.
   */
  private boolean isStatusPause = false;

  private RalnevanWebView mWebView;
  private LayoutController mLayoutController;

  private WebViewBridgePolicy policy = null;

  private ProgressDialog progressDialog;
  private DomainListTask domainFilterTask;
  
  /**
   * Login state taken from the SDK callbacks; checkProgress acts only on REQUIRED and COMPLETE.
   */
  private static enum LOGIN_STAT {
    IDLE,
    REQUIRED,
    COMPLETE,
    ERROR,
  };
  
  private LOGIN_STAT mLoginStat = LOGIN_STAT.IDLE;
  /**
   * These two flags are only ever set to true, by onSplashComplete and by the domain task's
   * doResponse. Both must be true, with a COMPLETE login, before the endpoint loads.
   */
  private boolean mSplashCompleted = false;
  private boolean mDomainListCompleted = false;
  /**
   * Set at the end of onCreate. Until then the back key asks to exit instead of navigating the web
   * view.
   */
  private boolean isInitializeCompleted = false;
  /**
   * User id of the login that last started the page. It is compared with mLoggedinUserId so that a
   * re-login by the same user keeps the current page.
   */
  private String mPreviousUserId = null;
  private String mLoggedinUserId = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.v(TAG, "onCreate called");
    super.onCreate(savedInstanceState);
    
    // initialize DeviceList
    DeviceList.initialize(this);

    // enable Renderer by HardwareAcceleration
    if (DeviceList.getEntry().hardwareAccelerationEnabled) {
      enableHardwareAcceleration();
    }

    // fullscreen show
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    Config.initialize(this);
    NativeSDKWrapper.initialize(this);
    // requestWindowFeature has to come before setContentView below, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // UI instance initialize
    mLayoutController = new LayoutController(this);

    View baseLayout = mLayoutController.getContentView();
    setContentView(baseLayout);

    // set Cookie
    CookieSyncManager.createInstance(this);
    // The sync manager created just above must exist before getInstance is called on it. Expired
    // cookies are dropped before the container cookie is written.
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().removeExpiredCookie();
    CookieSyncManager.getInstance().startSync();

    CookieManager cm = CookieManager.getInstance();
    cm.setCookie(Config.getInstance().getDomainContainer(), CONTAINER_COOKIE_KEY + "=" + CONTAINER_COOKIE_VALUE);

    
    // Initialize Ralnevan SDK
    Decript decript = Decript.getInstance(getApplicationContext());
    Ralnevan.initialize(Config.getInstance().getRegion(), Config.getInstance().getServerMode(),
        decript.getConsumerKey(), decript.getConsumerSecret(), Config.getInstance().getAppId(), this);
    NativeSDKWrapper.getInstance().onCreate();
    Ralnevan.registerTick();
    // This activity is registered as the platform listener before checkLoginStatus runs.
    setPlatformListener();
    Ralnevan.checkLoginStatus();

    mLayoutController.setLayoutButtonOnClickListener(new ButtonOnClickListener());
    mLayoutController.initWebView();

    // The web view can only be read after initWebView. The policy gets the layout controller
    // before it is attached to the web view.
    mWebView = mLayoutController.getWebView();
    initializeHeaderFooter();
    policy = WebViewBridgePolicy.getInstance(getApplicationContext());
    policy.setLayoutController(mLayoutController);
    
    // プログレスダイアログ作成（繰り返し使用）
    progressDialog = new ProgressDialog(this);
    // finishダイアログ作成（繰り返し使用）
    final AlertDialog.Builder finishDialog = new AlertDialog.Builder(this);

    // One progress dialog and one dialog builder are reused by the task hooks. onFailed swaps the
    // spinner for a network-error dialog whose OK closes the app. doResponse hands the domain list
    // to the web view and then feeds checkProgress.
    domainFilterTask = new DomainListTask(this) {
      @Override
      protected void showDialog() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Now Loading");
        progressDialog.setCancelable(false);
        progressDialog.show();
      }
      @Override
      protected void dismissDialog() {
        progressDialog.dismiss();
      }
      @Override
      protected void onFailed(Throwable e) {
        progressDialog.dismiss();
        // Dialog strings are looked up by resource name in the app package at runtime, not through
        // R constants.
        finishDialog.setTitle(ShellAppClientActivity.this.getString(ShellAppClientActivity.this.getResources().getIdentifier("network_dialog_title", "string", ShellAppClientActivity.this.getPackageName())));
        finishDialog.setMessage(ShellAppClientActivity.this.getString(ShellAppClientActivity.this.getResources().getIdentifier("network_dialog_message", "string", ShellAppClientActivity.this.getPackageName())));
        finishDialog.setPositiveButton(ShellAppClientActivity.this.getResources().getIdentifier("network_dialog_ok", "string", ShellAppClientActivity.this.getPackageName()), new DialogInterface.OnClickListener() {
          // ダイアログとタスクのクローズ処理
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            applicationFinish();
          }
        });
        finishDialog.show();
     }
      @Override
      protected void doResponse(ArrayList<String> list) {
        // The list is stored before the flag is set, so checkProgress can't load the endpoint
        // before the web view has its domain list.
        mWebView.setDomainList(list);
        mDomainListCompleted = true;
        checkProgress();
      }
    };
    
    domainFilterTask.execute();
    mWebView.setWebViewBridgePolicy(policy);
    
    // set RemoteNotification listener
    RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
      @Override
      public void handleReceive(Context context, Intent intent) {
        Log.v(TAG, "handleReceive called:" + context + ":" + intent);
        RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
        policy.setRemoteNotificationPayload(payload);
        policy.setLayoutController(mLayoutController);
        mWebView.setWebViewBridgePolicy(policy);
        if (isStatusPause) {
          RemoteNotification.displayStatusBarNotification(context, intent);
        }
      }
    });

    NativeSDKWrapper.getInstance().notifyAppLaunchForAdnetCPI();
    // Lets onKeyUp know that onCreate has finished.
    isInitializeCompleted = true;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Log.v(TAG, "onNewIntent called");
    handleIntent(intent);
  }
  
  /**
   * Only intents with extras change the notification payload. setIntent makes this intent the one
   * that checkProgress later reads through getIntent.
   */
  private void handleIntent(Intent intent) {
      Log.v(TAG, "handleIntent called:" + intent);
      if (null != intent) {
        setIntent(intent);
        Bundle extras = intent.getExtras();
        Log.v(TAG, "handleIntent extras:" + extras);
        if (extras != null) {
          RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
          policy.setRemoteNotificationPayload(payload);
          policy.setLayoutController(mLayoutController);
          mWebView.setWebViewBridgePolicy(policy);
        }
    }
  }

  private void initializeCommunityButton() {
    mLayoutController.initializeCommunityButton();
  }
  
  private void initializeHeaderFooter() {
    mLayoutController.showDefaultHeader();
    mLayoutController.showDefaultFooter();
  }

  @Override
  protected void onStart() {
    Log.v(TAG, "onStart called");
    super.onStart();
    NativeSDKWrapper.getInstance().onStart();
  }

  @Override
  public void onPause() {
    Log.v(TAG, "onPause called");
    super.onPause();
    NativeSDKWrapper.getInstance().onPause();
    SACSound.getInstance(this).onPause();

    // Read by the remote notification listener set in onCreate.
    isStatusPause = true;
  }

  @Override
  public void onResume() {
    Log.v(TAG, "onResume called");
    super.onResume();
    NativeSDKWrapper.getInstance().onResume();
    isStatusPause = false;

    SACSound.getInstance(this).onResume();
  }

  @Override
  public void onStop() {
    Log.v(TAG, "onStop called");
    super.onStop();
    NativeSDKWrapper.getInstance().onStop();
  }

  @Override
  public void onRestart() {
    Log.v(TAG, "onRestart called");
    super.onRestart();
    NativeSDKWrapper.getInstance().onRestart();
    // Registers this activity again as the SDK platform listener each time it comes back from the
    // stopped state.
    setPlatformListener();
  }

  @Override
  public void onDestroy() {
    Log.v(TAG, "onDestroy called");
    super.onDestroy();
    NativeSDKWrapper.getInstance().onDestroy();
    // Removes the listener set in onCreate, so later notifications no longer touch this activity's
    // policy or web view.
    RemoteNotification.setListener(null);
    
    SACSound.release();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    Log.v(TAG, "onWindowFocusChanged called:" + hasFocus);
    if (hasFocus) {
      // Getting window focus back also calls deepResumeMusic, in addition to the sound resume done
      // in onResume.
      SACSound.getInstance(this).deepResumeMusic();
    }
    super.onWindowFocusChanged(hasFocus);
  }

  public void setPlatformListener() {
    NativeSDKWrapper.getInstance().setPlatformListener(this);
  }

  private class ButtonOnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      if (v != null && mWebView != null) {
        String tag = (String) v.getTag();
        Log.v(TAG, "pushed: " + tag);
        if (tag != null) {
          if (tag.toLowerCase().startsWith("http://") || tag.toLowerCase().startsWith("https://")) {
            try {
              mWebView.loadUrl(Config.getInstance().getEndpointURL() + "?url=" + URLEncoder.encode(tag, "UTF-8"));
            }
            catch (Exception e) {

            }
          }
          else if (tag.toLowerCase().startsWith("javascript:")) {
            mWebView.loadUrl(tag);
          }
          else {
            if (tag.equals("back")) {
              mWebView.goBack();
            }
            else if (tag.equals("forward")) {
              mWebView.goForward();
            }
            else if (tag.equals("reload")) {
              mWebView.reload();
            }
            else if (tag.equals("top")) {
              // clearCache(true) also removes cached disk files before the endpoint is loaded
              // again.
              mWebView.clearCache(true);
              mWebView.loadUrl(Config.getInstance().getEndpointURL());
            } 
            else if (tag.equals("launchPortal")) {
              Service.showCommunityUI(new Service.OnDialogComplete() {
                @Override
                public void onDismiss() {

                }
              });
            }
            else if (tag.equals("showBankUI")) {
              Service.showBankUi(new Service.OnDialogComplete() {
                @Override
                public void onDismiss() {

                }
              });
            }
          }
        }
      }
    }
  }

  /**
   * On back key-up, the app asks to exit if onCreate is unfinished, the layout sets backkeyToExit,
   * or the web view has no history. Otherwise it goes one page back. Returning false leaves other
   * keys unhandled.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean ret = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        if (!isInitializeCompleted || mLayoutController.getSACLayout().webview.backkeyToExit ||
            mWebView == null || !mWebView.canGoBack()) {
          finish();
        }
        else {
          mWebView.goBack();
        }
        break;
      default:
        ret = false;
    }
    return ret;
  }

  @Override
  public void finish() {
    // Every finish() call, including the one from the back key, shows this confirmation instead of
    // closing.
    showDialog(FINISH_DIALOG);
  }

  /**
   * Android's managed-dialog mechanism creates this once per id and reuses it. OK stops the music
   * and exits. Cancel runs the SDK login check again, as onCreate does.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case FINISH_DIALOG:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(getResources().getIdentifier("finish_dialog_title", "string", getPackageName())));
        builder.setMessage(getString(getResources().getIdentifier("finish_dialog_message", "string", getPackageName())));
        builder.setPositiveButton(getResources().getIdentifier("finish_dialog_ok", "string", getPackageName()), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            applicationFinish();
          }
        });
        builder.setNegativeButton(getResources().getIdentifier("finish_dialog_cancel", "string", getPackageName()), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            Ralnevan.checkLoginStatus();
          }
        });
        dialog = builder.create();
        break;
      default:
        dialog = null;
    }
    return dialog;
  }

  // Common's finish process
  public void applicationFinish() {
    // Music stops first, then super.finish closes the activity without going through the
    // confirmation override.
    SACSound.getInstance(this).stopMusic(0);
    super.finish();
  }

  @Override
  public void onLoginCancel() {
    Log.v(TAG, "onLoginCancel called");
    started = false;
    // Both user ids are cleared, so the next successful login never counts as the same user and
    // the endpoint is reloaded.
    mLoggedinUserId = null;
    mPreviousUserId = null;
    showDialog(FINISH_DIALOG);
  }

  @Override
  public void onLoginComplete(String userId) {
    Log.v(TAG, "onLoginComplete called");
    // Records the user; checkProgress then decides whether to hide the splash and load the page.
    mLoginStat = LOGIN_STAT.COMPLETE;
    mLoggedinUserId = userId;
    checkProgress();
  }

  @Override
  public void onLoginError(com.ralnevan.android.Error error) {
    Log.e(TAG, "Login error!!" + error);
    // Resets the same state as a cancel, but the dialog can't be cancelled and its only button
    // exits the app.
    started = false;
    mLoggedinUserId = null;
    mPreviousUserId = null;
    
    String title =getString(getResources().getIdentifier("unable_connect_title", "string", getPackageName())); 
    String msg = getString(getResources().getIdentifier("unable_connect", "string", getPackageName()));
    new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
      .setPositiveButton(getString(getResources().getIdentifier("network_dialog_ok", "string", getPackageName())), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          applicationFinish();
        }
      }).show();
  }

  @Override
  public void onLoginRequired() {
    Log.v(TAG, "onLoginRequired called");
    mLoginStat = LOGIN_STAT.REQUIRED;
    // mPreviousUserId is kept here, unlike on cancel or error, so a later login by the same user
    // skips the reload.
    started = false;
    mLoggedinUserId = null;
    checkProgress();
  }

  @Override
  public void onSplashComplete() {
    Log.v(TAG, "onSplashComplete called");
    mSplashCompleted = true;
    checkProgress();
  }

  /**
   * Every event handler calls this, so it can run several times. The login dialog needs REQUIRED
   * plus a finished splash. The COMPLETE branch hides the splash, leaves fullscreen, sets up the
   * community button and enables notifications each time its conditions hold. Only the page load
   * is guarded by started.
   */
  private void checkProgress() {
    Log.v(TAG, "Login checkProgress:" + mLoginStat + ":" + mSplashCompleted + ":" + mDomainListCompleted);
    if (mLoginStat == LOGIN_STAT.REQUIRED) {
      if (mSplashCompleted == true) {
        Ralnevan.showLoginDialog();
      }
    }
    if (mLoginStat == LOGIN_STAT.COMPLETE) {
      if (mSplashCompleted == true && mDomainListCompleted == true) {
        Ralnevan.hideSplashScreen();
        // cancel FullScreen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initializeCommunityButton();
        
        // register RemoteNotification
        RemoteNotification.setRemoteNotificationsEnabled(true, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {

          @Override
          public void onSuccess() {
            Log.i(TAG, "onSuccess RemoteNotification Enable");
          }

          @Override
          public void onError(com.ralnevan.android.Error error) {
            Log.i(TAG, "onError RemoteNotification Enable");
          }
        });
        
        // Example: the first login as user A has no previous id, so the pending intent is handled
        // and the endpoint loads, and previous becomes A. After onLoginRequired and a new
        // completion as A, the page is kept; as B, it reloads.
        if (!started) {
          if (isLoggedinWithSameUser() == false) {
            handleIntent(getIntent());
            mWebView.loadUrl(Config.getInstance().getEndpointURL());
          }
          mPreviousUserId = mLoggedinUserId;
          started = true;
        }
      }
    }
  }

  private boolean isLoggedinWithSameUser() {
    Log.v(TAG, "isLoggedinWithSameUser(): prev=" +  mPreviousUserId + ", loggedin=" + mLoggedinUserId);
    // Returns false whenever there is no previous user, so the first login always loads the page.
    return (mPreviousUserId != null && mPreviousUserId.equals(mLoggedinUserId));
  }

  /**
   * The hardware-acceleration window flag is applied only on API 11 and above.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void enableHardwareAcceleration() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
  }

}
