/*
 * Shows a cross-promotion popup ad in a fixed-size web view, centred over a dimmed backdrop that
 * fills the dialog window. loadAd builds the popup URL from the server base URL, the frame id and
 * an optional tracking parameter, then hands it to AdWebViewClient. That client reports back
 * through the callback built in setupWebView, which updates ready and reloadPending and reaches
 * the listener. onCreate sizes and lays out the view, and each show registers an activity
 * lifecycle listener that pauses, resumes and reloads the web view with the owner activity.
 * Dismissal, or destruction of the owner activity, unregisters that listener.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.AlertDialogManager;
import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.ad.adsupport.AdWebViewClient;
import com.ralnevan.android.jp.widget.JPWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RemoteApi;
import com.ralnevan.android.utils.StringResources;

public class RalnevanAdPopupDialog extends Dialog implements RalnevanAd {
    private static final String LOG_TAG = "AdPopUpDialog";
    
    /**
     * Mirrors the flag last passed to setCancelable, because the backdrop click handler reads this
     * field and not Dialog's own flag.
     */
    boolean cancelable = true;
    /**
     * Cleared by loadAd and set only through the web client's setShouldOpenDialog callback;
     * isReady returns it.
     */
    boolean ready;   
    
    private AdWebViewClient adWebClient;
    
    WebView webView;
    private String extraParam;
    private RelativeLayout layout;

    RalnevanAdListener adListener;
    ActivityStateManager.ActivityListener lifecycleCallback;
    /**
     * Set by loadAd, by the page-loaded callback and by the resume handler when it navigates;
     * stopLoading clears it.
     */
    boolean reloadPending;
    
    private RalnevanAd.FrameId frameId;

    /**
     * Raised by loadAd and lowered by the wrapped listener on the first receive or failure result,
     * so later results for the same load are dropped.
     */
    private boolean awaitingAd;
    
    /**
     * Width then height for a portrait screen; onCreate swaps them on a screen that is not taller
     * than it is wide, then scales them by density.
     */
    private static float[] popupSizes = {250, 250}; // in dp
    
    /**
     * The web view is built after setOwnerActivity because setupWebView creates it from
     * getOwnerActivity(). The frame id starts as INVALID, so loadAd throws until setFrameId is
     * called.
     */
    public RalnevanAdPopupDialog(Activity activity) {
        super(activity, resolveTheme(activity));
        super.setOwnerActivity(activity);
        setupWebView();
        this.setFrameId(RalnevanAd.FrameId.INVALID);
    }
    /**
     * Same as the one-argument form, but the frame id is supplied up front, so loadAd can run
     * right away.
     */
    public RalnevanAdPopupDialog(Activity activity, FrameId frameId) {
        super(activity, resolveTheme(activity));
        super.setOwnerActivity(activity);
        setupWebView();
        this.setFrameId(frameId);
    }
    public void setFrameId(FrameId frameId) 
    {
        this.frameId = frameId;
    }
    public void setExtraParam(String extraParam) 
    {
        this.extraParam = extraParam;
    }
    public FrameId getFrameId() 
    {
        return this.frameId;
    }
    public String getExtraParam() 
    {
        return this.extraParam;
    }
    @Override
    public boolean isReady() {
        return ready;
    }
    @Override
    public void loadAd() {
        awaitingAd = true;
        try {
            LoginControllerBase.getInstance().ensureInitialized(); // throws SDKException
            
            if( frameId == RalnevanAd.FrameId.INVALID) 
            {
                throw new IllegalArgumentException("FrameId is not valid value.  Please call RalnevanAdPopupDialog(Context,FrameId) or RalnevanAdPopupDialog.setFrameId() before RalnevanAdPopupDialog.loadAd().");
            }
            // path() replaces any path on the base URL. frame_id is the enum ordinal, so
            // reordering the FrameId constants changes the value sent. With a tracking id the
            // result reads base/_xpromo_show_popup?frame_id=N&tracking_id=X.
            Uri.Builder builder = Uri.parse(ServerConfig.getInstance().getSpWebBaseUrl()).buildUpon()
                                        .path("/_xpromo_show_popup")
                                        .appendQueryParameter("frame_id", String.valueOf(frameId.ordinal()));
            // append tracking code if exists
            if (extraParam != null) 
                builder.appendQueryParameter("tracking_id",extraParam);
            adWebClient.loadUrlWithoutListener( builder.build().toString() );
        } catch (SDKException e) {
            Logger.error(LOG_TAG, "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            if (adListener != null) {
                adListener.onFailedToReceiveAd(this, ErrorCode.INTERNAL_ERROR);
            }
        }
        // Marks the ad as not ready until the web client's callback reports otherwise.
        reloadPending = true;
        ready = false;
    }
    @Override
    public void setAdListener(final RalnevanAdListener listener) {
        if (listener == null) {
            adListener = null;
        } else {
            adListener = new RalnevanAdListener() {
                @Override
                public final void onDismissScreen(RalnevanAd ad) {
                    listener.onDismissScreen(ad);
                }

                @Override
                public final void onFailedToReceiveAd(RalnevanAd ad,
                        ErrorCode e) {
                    // Only the first result after loadAd is forwarded. A second failure, or a
                    // failure after a success, is swallowed until the next loadAd.
                    if (awaitingAd) {
                        awaitingAd = false;
                        listener.onFailedToReceiveAd(ad, e);
                    }
                }

                @Override
                public final void onLeaveApplication(RalnevanAd ad) {
                    listener.onLeaveApplication(ad);
                }

                @Override
                 public final void onPresentScreen(RalnevanAd ad) {
                     listener.onPresentScreen(ad);
                 }

                @Override
                public final void onReceiveAd(RalnevanAd ad) {
                    if (awaitingAd) {
                        awaitingAd = false;
                        listener.onReceiveAd(ad);
                    }
                }
            };
        }
    }
    @Override
    public void stopLoading() {
        adWebClient.cancelLoading();
        reloadPending = false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // --- SIZE CALC ---
        float mw;
        float mh;
        Display defDisplay = getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Example: density 2.0 gives 250 × 2 = 500, plus 0.5 gives 500.5, and the int casts below
        // give 500 px. Density 1.5 gives 375.5, which becomes 375 px.
        defDisplay.getMetrics(metrics);
        float density = metrics.density;
        int screenWidth = metrics.widthPixels;
        int screenHeight= metrics.heightPixels;
        // Chooses the entries by orientation. With both entries 250 the swap has no visible
        // effect.
        mw = (screenWidth<screenHeight)?(popupSizes[0]):(popupSizes[1]);
        mh = (screenWidth<screenHeight)?(popupSizes[1]):(popupSizes[0]);
        // The +0.5 below rounds to the nearest pixel before the int cast truncates. A zero or
        // negative entry skips both the scaling and the rounding and reaches the layout params
        // unchanged.
        mw *= mw>0 ? density : 1;
        mh *= mh>0 ? density : 1;
        mw += mw>0 ? 0.5f : 0;
        mh += mh>0 ? 0.5f : 0;
        
        // --- LAYOUT MAKEING ---
        layout = new RelativeLayout(getContext());
        // Centres the single child, so the web view sits in the middle of the backdrop.
        layout.setGravity(Gravity.CENTER);
        // Semi-transparent black scrim covering the whole window. A tap on it outside the web view
        // cancels a cancelable dialog, because touch-outside cancelling is switched off further down.
        layout.setBackgroundColor(0x99000000);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelable) {
                    cancel();
                }
            }
        });
        // The backdrop fills the dialog window; the fixed-size web view is its only child.
        this.addContentView(layout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams((int)mw, (int)mh);        
        webViewParams.setMargins(0,0,0,0);
        webView.setLayoutParams(webViewParams);
        layout.addView(webView);

        Logger.debug(LOG_TAG, "Icon & Text, targeted Pop-up(" + (int)mw +" x " + (int)mh +")");
        // Re-applied so that Dialog's back-key flag matches the field read by the backdrop click
        // handler.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        this.setOnShowListener(new DialogInterface.OnShowListener(){
            
            @Override
            public void onShow(DialogInterface dialog) {
                // Each show first reports onPresentScreen. It then creates the lifecycle callback
                // if the previous dismiss or destroy cleared it, and registers it when
                // ActivityStateManager exists.
                if (RalnevanAdPopupDialog.this.adListener != null) {
                    RalnevanAdPopupDialog.this.adListener.onPresentScreen(RalnevanAdPopupDialog.this);
                }
                
                try {
                    if (RalnevanAdPopupDialog.this.lifecycleCallback == null) {
                        RalnevanAdPopupDialog.this.lifecycleCallback = new ActivityStateManager.ActivityListenerAdapter() {
                            
                            @Override
                            public void onActivityResumed(Activity context) {
                                // Lifecycle events for any activity other than the owner are
                                // ignored.
                                if (RalnevanAdPopupDialog.this.webView == null 
                                        || context != RalnevanAdPopupDialog.this.getOwnerActivity()) {
                                    return;
                                }
                                // WebView.onResume and onPause are called only on Honeycomb and
                                // later.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    RalnevanAdPopupDialog.this.webView.onResume();
                                }
                                
                                if( RalnevanAdPopupDialog.this.webView != null ) {
                                    Logger.verbose(LOG_TAG, "reloading ad:" + RalnevanAdPopupDialog.this.webView.getUrl());
                                    // A data: URL here is a page loaded from a string, such as the
                                    // error page from onLoadFailed; a null URL counts as one too.
                                    // The history is walked back to the last real page rather than
                                    // the error page being reloaded.
                                    if( isDataUrl( RalnevanAdPopupDialog.this.webView.getUrl() ) ) {
                                        WebBackForwardList backHistory = RalnevanAdPopupDialog.this.webView.copyBackForwardList();
                                        int stepBack = 1;
                                        int maxSteps = backHistory.getCurrentIndex();
                                        // step back over consecutive data: pages; past the start if all are data: pages
                                        for( ; stepBack<=maxSteps; stepBack++ ) {
                                            // Example: history [popup, data, data] at index 2
                                            // gives maxSteps 2. stepBack 1 checks index 1, a data
                                            // page, so the loop goes on. stepBack 2 checks index
                                            // 0, the popup, so it breaks and the view goes back 2.
                                            WebHistoryItem hItem = backHistory.getItemAtIndex( maxSteps - stepBack);
                                            if( hItem == null || !isDataUrl( hItem.getUrl()) ) {
                                                break; 
                                            }
                                        }
                                        Logger.verbose(LOG_TAG, "goBackOrForward(-" + stepBack + ")");
                                        RalnevanAdPopupDialog.this.webView.goBackOrForward(-stepBack);
                                        RalnevanAdPopupDialog.this.reloadPending = true;
                                    } else if( isPopupUrl( webView.getUrl() ) ) {
                                        Logger.verbose(LOG_TAG, "reloading...");
                                        RalnevanAdPopupDialog.this.webView.reload();
                                        RalnevanAdPopupDialog.this.reloadPending = true;
                                    } else {
                                        Logger.verbose(LOG_TAG, "dont reload.");
                                    }
                                }
                            }
                            
                            @Override
                            public void onActivityPaused(Activity context) {
                                if (RalnevanAdPopupDialog.this.webView == null 
                                        || context != RalnevanAdPopupDialog.this.getOwnerActivity()) {
                                    return;
                                }
                                
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    RalnevanAdPopupDialog.this.webView.onPause();
                                }
                            }
                            
                            @Override
                            public void onActivityDestroyed(Activity context) {
                                if (RalnevanAdPopupDialog.this.webView == null
                                        || context != RalnevanAdPopupDialog.this.getOwnerActivity()) {
                                    return;
                                }
                                
                                try {
                                    if (RalnevanAdPopupDialog.this.lifecycleCallback != null) {
                                        if (ActivityStateManager.isCreated()) {
                                            ActivityStateManager.getInstance().removeListener(RalnevanAdPopupDialog.this.lifecycleCallback);
                                        }
                                        RalnevanAdPopupDialog.this.lifecycleCallback = null;
                                    }
                                } catch (IllegalStateException e) {
                                    Logger.info(LOG_TAG, "Ralnevan system is not initialized.", e);
                                }
                            }
                        };
                    }
                    // Registration is skipped when ActivityStateManager has not been created. An
                    // IllegalStateException from the manager is logged and does not stop the show.
                    if (ActivityStateManager.isCreated()) {
                        ActivityStateManager.getInstance().addListener(RalnevanAdPopupDialog.this.lifecycleCallback);
                    }
                    
                } catch (IllegalStateException e) {
                    Logger.info(LOG_TAG, "Ralnevan system is not initialized.", e);
                }
            }
        });
        
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reports onDismissScreen, then unregisters and nulls the callback so that the
                // next show builds and registers a fresh one.
                if (RalnevanAdPopupDialog.this.adListener != null) {
                    RalnevanAdPopupDialog.this.adListener.onDismissScreen(RalnevanAdPopupDialog.this);
                }
                try {
                    if (RalnevanAdPopupDialog.this.lifecycleCallback != null) {
                        if (ActivityStateManager.isCreated()) {
                            ActivityStateManager.getInstance().removeListener(RalnevanAdPopupDialog.this.lifecycleCallback);
                        }
                        RalnevanAdPopupDialog.this.lifecycleCallback = null;
                    }
                    
                } catch (IllegalStateException e) {
                    Logger.info(LOG_TAG, "Ralnevan system is not initialized.", e);
                }
            }
        });
    }
    
    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
    }
    
    /**
     * Starts with the translucent fullscreen theme. The non-fullscreen translucent theme is used
     * only when the activity has a window without FLAG_FULLSCREEN set. A context that is not an
     * Activity, or a null window, keeps the fullscreen theme.
     */
    private static int resolveTheme(Context context) {
        int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        Activity activity = null;
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            Logger.warn(LOG_TAG, "Received context is not a activity.", e);
            return theme;
        }
        if (activity.getWindow() == null) {
            Logger.warn(LOG_TAG, "Parent activity is not visible.");
        } else if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            Logger.debug(LOG_TAG, "The parent of Dialog is fullscreen.");
        } else {
            Logger.debug(LOG_TAG, "The parent of Dialog is not fullscreen.");
            theme = android.R.style.Theme_Translucent_NoTitleBar;
        }
        return theme;
    }

    /**
     * Builds the web view and the AdWebViewClient whose callback ties page events to this dialog's
     * ready, reloadPending, listener and cancel.
     */
    private void setupWebView() {
        webView = new JPWebView(getOwnerActivity());
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType exists only from Honeycomb on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        adWebClient = new AdWebViewClient(webView, 
        new AdWebViewClient.WebViewCallback() {
            @Override
            public void onPageLoaded() {
                reloadPending = true;
            }

            @Override
            public void setShouldOpenDialog(boolean shouldOpenDialog) {
                ready = shouldOpenDialog;
            }

            @Override
            public boolean isErrorPageShown() {
                return isReady();
            }

            @Override
            public void closeWindow() {
                // cancel() also dismisses the dialog, so the dismiss listener reports
                // onDismissScreen and unregisters the lifecycle callback.
                RalnevanAdPopupDialog.this.cancel();
            }

            @Override
            public RalnevanAdListener getListener() {
                return adListener;
            }

            @Override
            public RalnevanAd getAd() {
                return RalnevanAdPopupDialog.this;
            }

            @Override
            public boolean isLoadingUrl(String url) {
                // The web client treats only the popup path as its own URL; see isPopupUrl.
                return isPopupUrl( url );
            }

            @Override
            public void onLoadFailed(WebView view) {
                view.loadData(RemoteApi.buildErrorPage(
                        StringResources.getString("ネットワークエラー"),
                        StringResources.getString("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"),
                        true), "text/html; charset=utf-8", "UTF-8");
            }    

            @Override
            public void showErrorPage(final WebView view) {
                //show native message.
                try {
                    String message = StringResources.getString("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
                    String title = StringResources.getString("ネットワークエラー");
                    String button = StringResources.getString("OK");
                    AlertDialogManager.getInstance().showAlert(title, message, button,
                            new AlertDialogManager.DialogButtonCallback() {
                                @Override
                                public void onConfirm() {
                                onLoadFailed(view);
                                }
                            });
                    stopLoading();
                } catch (Exception e1) {
                    Logger.error(LOG_TAG, "Could not show network error dialog.");
                }        
            }  
        });
        webView.setWebViewClient(adWebClient);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        // Hides both scroll bars, keeps the view unfocused and unselected, and turns off light
        // touch and zoom on the fixed-size popup.
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.clearFocus();
        webView.setFocusable(false);
        webView.setSelected(false);
        webView.getSettings().setLightTouchEnabled(false);
        webView.setOnTouchListener(null);
        webView.getSettings().setSupportZoom( false );
    }
    
    /**
     * True only when the URL path is exactly /_xpromo_show_popup, whatever its query. A frame_id=3
     * URL and a frame_id=5 URL both match; null gives false.
     */
    static boolean isPopupUrl(String url) {
        boolean retVal = false;
        if( url != null ) {
            Uri uri = Uri.parse( url );
            retVal = uri != null ? ("/_xpromo_show_popup").equals( uri.getPath() ) : false;
        }
        return retVal;
    }
    
    /**
     * A null URL counts as a data page. Otherwise only the text/html data: prefix, with its
     * trailing semicolon, matches.
     */
    static boolean isDataUrl(String url) {
        return url==null ? true : url.startsWith("data:text/html;");
    }
}
