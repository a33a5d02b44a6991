/*
 * Shows an offerwall web page inside a translucent dialog and reports its progress to an optional
 * ad listener. The constructor creates the web view and its AdOfferWallWebViewClient. loadAd
 * builds the page URL from the server base URL and the frame id, then hands it to that client. The
 * client calls back through OfferWallCallback to set the ready flag, toggle the progress view and
 * back button, and show error pages. onCreate inflates the dashboard layout by resource name,
 * attaches the web view and wires the footer buttons. The show and dismiss listeners notify the ad
 * listener and add or remove an activity lifecycle listener that pauses, resumes and reloads the
 * web view.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.AlertDialogManager;
import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.ad.adsupport.AdOfferWallWebViewClient;
import com.ralnevan.android.jp.widget.JPWebView;
import com.ralnevan.android.jp.widget.ProgressWidget;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RemoteApi;
import com.ralnevan.android.utils.StringResources;
import jp.obtarel.shellappclient.SoftKeyboardDetectingFrameLayout;

public class RalnevanAdOfferwall extends Dialog implements RalnevanAd {
    
    private LinearLayout progressView;
    WebView webView;
    private RelativeLayout dashboardLayout;
    View footerView;

    private ImageButton backToGameButton;
    private ImageButton reloadButton;
    ImageButton backButton;
    ImageView iconView;
    
    /**
     * Mirrors the last value passed to setCancelable so that onCreate can apply it again when the
     * dialog is built.
     */
    private boolean cancelable = true;
    
    /**
     * Built on first show and registered with ActivityStateManager; dismiss or destruction of the
     * owner activity removes it and resets it to null, so the next show builds a fresh one.
     */
    ActivityStateManager.ActivityListener lifecycleCallback;
    RalnevanAdListener listener;
    private AdOfferWallWebViewClient webClient;
    /**
     * Set to false by loadAd and updated by the web client through setShouldOpenDialog; the client
     * also reads it back through isErrorPageShown.
     */
    boolean ready;
    /**
     * Set to true by loadAd, reloadPage and the client's onPageLoaded callback, and cleared by
     * stopLoading.
     */
    boolean adRequested;
    /**
     * Opens a window for one result: loadAd sets it, and the wrapping listener lets only the first
     * onReceiveAd or onFailedToReceiveAd through before clearing it.
     */
    private boolean awaitingAd;
    private RalnevanAd.FrameId frameId;
    private String extraParam;

    /**
     * URL of the page that was showing when a load last failed; error pages themselves are never
     * recorded here.
     */
    String lastUrl;
    /**
     * Handed to the web client through getWidget, as iconView is through getLoadingView; nothing
     * in this class assigns either field.
     */
    ProgressWidget progressWidget;

    /**
     * The theme is resolved from the activity before the dialog exists. The owner activity is set
     * before initWebView because the web view is built with getOwnerActivity as its context. The
     * frame id starts as INVALID, so loadAd throws until setFrameId is called.
     */
    public RalnevanAdOfferwall(Activity activity) {
        super(activity, RalnevanAdOfferwall.resolveDialogTheme(activity));
        setOwnerActivity(activity);
        initWebView();
        this.setFrameId(RalnevanAd.FrameId.INVALID);
    }

    public RalnevanAdOfferwall(Activity activity, RalnevanAd.FrameId frameId) {
        super(activity, RalnevanAdOfferwall.resolveDialogTheme(activity));
        setOwnerActivity(activity);
        initWebView();
        this.setFrameId(frameId);
    }

    public void setFrameId(FrameId frameId) {
        this.frameId = frameId;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }
    
    public FrameId getFrameId() {
        return frameId;
    }
    
    public String getExtraParam() {
        return extraParam;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * awaitingAd is set before anything can fail, so the INTERNAL_ERROR failure below still
     * reaches the caller's listener. An invalid frame id throws IllegalArgumentException, which is
     * not caught, so the two flag updates at the end are skipped in that case.
     */
    public void loadAd() {
        RalnevanAdOfferwall.this.awaitingAd = true;
        try {
            LoginControllerBase.getInstance().ensureInitialized();
            if (this.frameId == RalnevanAd.FrameId.INVALID) {
                throw new IllegalArgumentException(
                        "FrameId is not valid value.  Please call RalnevanAdOfferwall(Context,FrameId) or RalnevanAdOfferwall.setFrameId() before RalnevanAdOfferwall.loadAd().");
            }
            // path() replaces any path in the base URL, so only its scheme and host survive.
            Uri.Builder builder = Uri.parse(ServerConfig.getInstance().getSpWebBaseUrl())
                    .buildUpon();
            // The frame id is sent as the enum ordinal, so reordering RalnevanAd.FrameId changes the
            // value the server receives.
            builder.path("/_xpromo_show_offerwall").appendQueryParameter("frame_id",
                    String.valueOf(this.frameId.ordinal()));
            // With frame ordinal 2 and extra param "abc", the query becomes
            // frame_id=2&tracking_id=abc; a null extra param leaves tracking_id out entirely.
            if (this.extraParam != null)
                builder.appendQueryParameter("tracking_id", this.extraParam);
            webClient.loadUrlWithoutListener(builder.build().toString());
        } catch (SDKException e) {
            Logger.e("AdOfferWallDialog",
                    "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            if (this.listener != null)
                this.listener.onFailedToReceiveAd(this,
                        RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
        // Both flags are updated even when initialization failed and the listener was already told
        // so.
        this.adRequested = true;
        this.ready = false;
    }

    @Override
    public void setAdListener(final RalnevanAdListener adListener) {
        // The caller's listener is wrapped so that result callbacks are filtered by awaitingAd.
        // The flag is read when a callback fires, so a second loadAd opens the window again.
        // Screen and leave-application events always pass through.
        if (adListener == null) {
            this.listener = null;
        } else {
            this.listener = new RalnevanAdListener() {
                // to ignore redundant callbacks
                @Override
                public void onDismissScreen(RalnevanAd ad) {
                    adListener.onDismissScreen(ad);
                }

                @Override
                public void onFailedToReceiveAd(RalnevanAd ad, ErrorCode errorCode) {
                    if (awaitingAd) {
                        awaitingAd = false;
                        adListener.onFailedToReceiveAd(ad, errorCode);
                    }
                }

                @Override
                public void onLeaveApplication(RalnevanAd ad) {
                    adListener.onLeaveApplication(ad);
                }

                @Override
                public void onPresentScreen(RalnevanAd ad) {
                    adListener.onPresentScreen(ad);
                }

                @Override
                public void onReceiveAd(RalnevanAd ad) {
                    if (awaitingAd) {
                        awaitingAd = false;
                        adListener.onReceiveAd(ad);

                    }

                }
            };
        }
    }

    @Override
    public void stopLoading() {
        // Only adRequested is cleared here; awaitingAd stays set, so a later result can still
        // reach the listener.
        RalnevanAdOfferwall.this.webClient.cancelLoading();
        adRequested = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without an owner activity no content view is set, but the cancel, show and dismiss setup
        // below still runs.
        final Activity activity = getOwnerActivity();
        if (activity == null) {
            Logger.e("AdOfferWallDialog", "Failed to initialize RalnevanAdOfferwall due to an internal error.");
        }else
        {  
            // Layouts and ids are looked up by name in the host app's resources; a missing name
            // yields 0, and inflating id 0 throws Resources.NotFoundException.
            int dashBoardLayoutId = activity.getResources()
                    .getIdentifier("ralnevan_dashboard", "layout", activity.getPackageName());
            dashboardLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(
                    dashBoardLayoutId, null);
            
            int dashBoardHolderId = activity.getResources().getIdentifier(
                    "ralnevan_dashboard_webview_holder", "id", activity.getPackageName());
            LinearLayout holder  = (LinearLayout) dashboardLayout.findViewById(dashBoardHolderId);
            
            if (holder != null ){
            	// The web view created in the constructor is attached here; without the holder it
            	// stays detached and the page is never visible.
            	holder.addView(webView);
            }else{

            	Logger.w("AdOfferWallDialog", "Webview holder is null!!");
            }

            footerView = dashboardLayout.findViewById(getResourceId("ralnevan_dashboard_footer"));
            backToGameButton = findButton(getResourceId("ralnevan_footer_back_to_game"));
            reloadButton = findButton(getResourceId("ralnevan_footer_reload"));
            backButton = findButton(getResourceId("ralnevan_footer_back"));
            // Starts disabled; the web client enables it through setBackAvailable once there is
            // history to go back to.
            backButton.setEnabled(false);
            ImageView backToGameIcon = (ImageView)dashboardLayout.findViewById(getResourceId("ralnevan_footer_back_to_game_icon"));
            // The back-to-game icon shows the host application's launcher icon.
            Drawable icon = activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo());
            backToGameIcon.setImageDrawable(icon);

            progressView = (LinearLayout) dashboardLayout.findViewById(getResourceId("ralnevan_dashboard_progress_view"));
            // INVISIBLE rather than GONE, so the progress view keeps its space in the layout while
            // hidden.
            hideProgressView();

            dashboardLayout.findViewById(getResourceId("ralnevan_dashboard_header"));

            SoftKeyboardDetectingFrameLayout layout = new SoftKeyboardDetectingFrameLayout(activity);
            // Hides the footer while the soft keyboard is shown and brings it back when the
            // keyboard closes.
            layout.setListener(new SoftKeyboardDetectingFrameLayout.OnSoftKeyShownListener() {
                @Override
                public void onSoftKeyboardShown(boolean isShown) {
                    if (isShown) {
                        if (footerView != null) footerView.setVisibility(View.GONE);
                    } else {
                        if (footerView != null) footerView.setVisibility(View.VISIBLE);
                    }
                }
            });
            layout.addView(dashboardLayout);
            // The keyboard-detecting wrapper, not the dashboard itself, becomes the content and
            // fills the dialog.
            setContentView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
            if (backToGameButton != null) {
                backToGameButton.setOnClickListener(new View.OnClickListener() {
                    // cancel() dismisses the dialog, which runs the dismiss listener set below.
                    @Override
                    public void onClick(View v) { cancel(); }
                });
            }
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((webView != null) && (webView.canGoBack())) webView.goBack();
                    }
                });
            }
            if (reloadButton != null) {
                reloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { 
                        // reloadPage only acts on an error page or the offerwall URL; for any
                        // other page it returns false and a plain reload is done instead.
                        if(!reloadPage())
                        {
                            if (webView != null) webView.reload();
                        }
                    }
                });
            }
        }

        // Re-applies the stored cancelable flag; touching outside the dialog never closes it.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            	// The present-screen event goes out on every show; the lifecycle listener is built
            	// only if none is held, and it is registered only when ActivityStateManager
            	// exists.
            	if (listener != null) listener.onPresentScreen(RalnevanAdOfferwall.this);

                try {
                	if (lifecycleCallback == null) {
	                    lifecycleCallback = new ActivityStateManager.ActivityListenerAdapter() {
	                        @Override
	                        public void onActivityResumed(Activity activity) {
	                        	// Only events for this dialog's own activity count. Resuming also
	                        	// calls reloadPage, so coming back to the app either refreshes the
	                        	// offerwall or steps back past error pages.
	                        	if((RalnevanAdOfferwall.this.webView != null) && (activity == getOwnerActivity())) {
	                        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                    		        webView.onResume();
	                        		}
	                        		
	                        		reloadPage();
	                        	}
	                        }
	                        @Override
	                        public void onActivityPaused(Activity activity) {
	                        	if((RalnevanAdOfferwall.this.webView != null) && (activity == getOwnerActivity())) {
	                        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                    		        webView.onPause();
	                        		}
	                        	}
	                        }
	                        @Override 
	                        public void onActivityDestroyed(Activity activity) {
	                     	   // On destruction of the owner activity, the listener is removed and
	                     	   // reset to null so that the dismiss listener has nothing left to
	                     	   // remove.
	                     	   if((RalnevanAdOfferwall.this.webView != null) && (activity == getOwnerActivity())) {
	                   	 		   	try {
	                   		    	   	if (lifecycleCallback != null) {
	
	                   		    		   if (ActivityStateManager.isCreated()) {
	                   				           ActivityStateManager.getInstance().removeListener(lifecycleCallback);
	                   				       }
	                   		    		   
	                			           lifecycleCallback = null; // reset callback
	                   		    	   }
	              	    		   } catch (IllegalStateException e) {
	              		    		  Logger.i("AdOfferWallDialog", "Ralnevan system is not initialized.", e);
	              		    		  return;
	              	    		   }
	                        	}
	                        }
	                    };
                	}

                    // Install Dialog's activity listener
                    if (ActivityStateManager.isCreated()) {
                    	ActivityStateManager.getInstance().addListener(lifecycleCallback);
                    }
                } catch (IllegalStateException e) {
                	Logger.i("AdOfferWallDialog", "Ralnevan system is not initialized.", e);
            	   return;
                }
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	// Resetting to null after removal lets the next show register a new listener
            	// instead of reusing one that is no longer registered.
            	if (listener != null) listener.onDismissScreen(RalnevanAdOfferwall.this);

                try {
	            	if (lifecycleCallback != null) {
	
	            		if (ActivityStateManager.isCreated()) {
	    		           ActivityStateManager.getInstance().removeListener(lifecycleCallback);
	    		        }
	    		    	lifecycleCallback = null; // reset callback
	  		    	}
	    		} catch (IllegalStateException e) {
	    			Logger.i("AdOfferWallDialog", "Ralnevan system is not initialized.", e);
	    		   return;
	    		}
            }
        });
    }

    @Override
    public void setCancelable(boolean flag) {
        cancelable = flag;
        // Stores the flag before passing it on, so the value onCreate applies matches the last
        // call made before the dialog was created.
        super.setCancelable(flag);
    }
    
    /**
     * Defaults to the fullscreen translucent theme. Only a parent Activity whose window lacks
     * FLAG_FULLSCREEN gets the non-fullscreen variant. A context that is not an Activity, or an
     * activity without a window, keeps the default.
     */
    private static int resolveDialogTheme(Context context) {
        int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        Activity activity;
        try {
            activity = (Activity)context;
        } catch (ClassCastException e) {
            Logger.w("AdOfferWallDialog", "Received context is not a activity.", e);
            return theme;
        }
        if (activity.getWindow() == null) {
            Logger.w("AdOfferWallDialog", "Parent activity is not visible.");
        } else {
            boolean isFullscreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            if (isFullscreen) {
                Logger.d("AdOfferWallDialog", "The parent of Dialog is fullscreen.");
            } else {
                Logger.d("AdOfferWallDialog", "The parent of Dialog is not fullscreen.");
                theme = android.R.style.Theme_Translucent_NoTitleBar;
            }
        }
        return(theme);
    }
    
    /**
     * Runs from the constructor, before onCreate, so the web view and its client already exist
     * when onCreate attaches the view and when loadAd is called.
     */
    private void initWebView() {
        webView = new JPWebView(getOwnerActivity());
    	 
        // Transparent background
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// Software layer rendering is only requested on API 11 and above, where setLayerType
        	// exists.
        	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // This callback is the client's only way to reach the dialog: it exposes the listener,
        // owner activity, progress views and back button, and it can close the dialog.
        webClient = new AdOfferWallWebViewClient(webView,
            new AdOfferWallWebViewClient.OfferWallCallback() {
                @Override
                public boolean isErrorPageShown() { return isReady(); }

                @Override
                public void setShouldOpenDialog(boolean isReady) { ready = isReady; }

                @Override
                public void closeWindow() { cancel(); }

                @Override                
                public RalnevanAdListener getListener() { return listener; }

                @Override
                public RalnevanAd getAd() {
                    return RalnevanAdOfferwall.this;
                }

                @Override
                public void onLoadStarted() { showProgressView(); }

                @Override
                public void onLoadFinished() { hideProgressView(); }

                @Override
                public ProgressWidget getWidget() { return progressWidget; }

                @Override
                public ImageView getLoadingView() {
                    return iconView;
                }

                @Override
                public Activity getActivity() { return getOwnerActivity(); }

                @Override
                public void setBackAvailable(boolean available) {
                    if (backButton != null) backButton.setEnabled(available);
                }

                @Override
                public void onPageLoaded() {
                    adRequested = true;
                }

                @Override
                public boolean isLoadingUrl(String url) {
                    return isOfferwallUrl(url);
                }

                @Override
                public void onLoadFailed(WebView v) {
                    // Only a real page URL is recorded, so a second failure while the error page
                    // is showing keeps the earlier page in lastUrl.
                    if(!isErrorPage(v.getUrl())) lastUrl = v.getUrl();
                    String title       = StringResources.localize("ネットワークエラー");
                    String description = StringResources.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
                    String errorPageHtml = RemoteApi.buildErrorPage(title, description, true);
                    // The error page is HTML built locally from localized title and description
                    // strings and loaded as data.
                    v.loadData(errorPageHtml, "text/html; charset=utf-8", "UTF-8");
                }

                @Override
                public void showErrorPage(WebView v) {
                    try {
                        String title       = StringResources.localize("ネットワークエラー");
                        String description = StringResources.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
                        String okLabel = StringResources.localize("OK");
                        // Pressing OK runs reloadPage. stopLoading runs right after the alert is
                        // shown. Any exception in this block is only logged.
                        AlertDialogManager.getInstance().showAlert(title, description, okLabel, new AlertDialogManager.DialogButtonCallback() {
                            @Override
                            public void onConfirm() {
                                RalnevanAdOfferwall.this.reloadPage();
                            }
                        });
                        stopLoading();
                    } catch (Exception e) {
                            Logger.e("AdOfferWallDialog", "Could not show network error dialog.");
                    }
                }
            }
        );
        webView.setWebViewClient(webClient);
    }

    private ImageButton findButton(int id) {
        return(ImageButton)dashboardLayout.findViewById(id);
    }
    
    /**
     * Returns 0 when there is no owner activity or no id with that name in the host app's package.
     */
    private int getResourceId(String resourceName) {
        int result;
        Activity activity = getOwnerActivity();
        if (activity == null) {
            Logger.w("AdOfferWallDialog", "Failed to get resource identifier due to an internal error.");
            result = 0;
        } else {
            result = activity.getResources().getIdentifier(resourceName, "id", activity.getPackageName());
        }
        return(result);
    }

    protected void showProgressView() {
        if (this.progressView != null)
            this.progressView.setVisibility(View.VISIBLE);
    }

    protected void hideProgressView() {
        if (this.progressView != null)
            this.progressView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * A back key press first steps back in the web view's history and consumes the event. Without
     * history, and for every other key or action, the dialog's default handling applies, which may
     * cancel it.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (this.isShowing()) {
                        if ((webView != null) && (webView.canGoBack())) {
                            webView.goBack();
                            return true;
                        }
                    }
                    break;
            }
            break;
        }
        
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only the path is compared exactly; the query is ignored. A URL ending in
     * /_xpromo_show_offerwall?frame_id=2 matches, but one whose path ends in
     * /_xpromo_show_offerwall/ does not.
     */
    static boolean isOfferwallUrl(String url) {
        boolean result = false;
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (uri != null)
                result = "/_xpromo_show_offerwall".equals(uri.getPath());
        }
        return result;
    }

    static boolean isErrorPage(String url) {
        // A null URL also counts as an error page, so callers treat a web view with no page the
        // same as one showing an error.
        return (url == null) || (url.startsWith("data:text/html;"));
    }

    /**
     * Returns true when it acted: it either stepped back past error pages or reloaded the
     * offerwall. Both paths set adRequested; any other page is left alone and false is returned.
     */
    final boolean reloadPage() {
        if (this.webView != null) {
            Logger.v("AdOfferWallDialog", "reloading ad:" + this.webView.getUrl());
            if (isErrorPage(this.webView.getUrl())) {
                Logger.v("AdOfferWallDialog", "go back to:" + this.lastUrl);

                WebBackForwardList history = this.webView.copyBackForwardList();
                int currentIndex = history.getCurrentIndex();
                int delta = 1;

                // Counts back over consecutive error entries. With history [offerwall, error,
                // error] and current index 2, index 1 is an error so delta becomes 2, index 0 is
                // not, and goBackOrForward(-2) lands on the offerwall. A null item ends the walk.
                while (delta <= currentIndex) {
                    WebHistoryItem item = history.getItemAtIndex(currentIndex - delta);
                    if ((item != null) && (isErrorPage(item.getUrl()))) {
                        delta++;
                       continue;
                    }
                    break;
                }

                Logger.v("AdOfferWallDialog", "goBackOrForward(-" + delta + ")");
                this.webView.goBackOrForward(-delta);
                adRequested = true;
                return true;
            }
            // On the offerwall itself the same URL is reloaded as it stands, keeping its frame_id
            // and tracking_id.
            if (isOfferwallUrl(this.webView.getUrl())) {
                Logger.v("AdOfferWallDialog", "reloading...");
                this.webView.reload();
                this.adRequested = true;
                return true;
            }
            Logger.v("AdOfferWallDialog", "dont reload.");
        }
        return false;
    }
}
