/*
 * A RelativeLayout that fills itself with one transparent WebView showing the server's
 * "/_xpromo_show_iconlist" page for a chosen FrameId. loadAd builds that URL and hands it to an
 * AdWebViewClient, whose callback object reads and writes this view's ready and loading flags and
 * its listener. setAdListener wraps the caller's listener so only one receive or fail result
 * passes through per loadAd call. While attached to a window, the view registers with
 * ActivityStateManager to pause, resume and reload the WebView alongside its owning activity,
 * which it holds weakly. setFrameId must be given a valid id before loadAd.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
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

import java.lang.ref.WeakReference;

public class RalnevanAdIconListView extends RelativeLayout implements
		RalnevanAd {
	/**
	 * Icon height in density-independent units, used only by getHeightPixels.
	 */
	private static int iconSize = 48;
	
	public static int getHeightPixels(Activity a) {
		Display display = a.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating:
		// density 2.0 gives 96.5, so 96; density 1.5 gives 72.5, so 72.
		int pixels = (int) (iconSize * metrics.density + 0.5f);
		return pixels;
	}
	
	private RalnevanAdListener listener;
	/**
	 * Set true when a load starts, when the controller reports a page loaded, and when a resume
	 * reloads. It is cleared only by stopLoading.
	 */
	boolean loading;
	WebView webView;
	private AdWebViewClient controller;
	/**
	 * Written by the controller through setShouldOpenDialog and reset to false by every loadAd
	 * call.
	 */
	private boolean ready;
	/**
	 * Gate for the wrapped listener. loadAd sets it, and the first receive or fail callback clears
	 * it.
	 */
	private boolean loadRequested;
	private FrameId frameId;
	/**
	 * Weak so this view does not keep its activity alive, so get() can return null.
	 */
	private WeakReference<Activity> activityRef;
	private ActivityStateManager.ActivityListener lifecycleCallback;
	
	/**
	 * @return the isReady
	 */
	@Override
	public boolean isReady() {
		return ready;
	}

	public RalnevanAdIconListView(Context context) {
		super(context);
		// initWebView runs first in every constructor, so controller exists before loadAd or
		// stopLoading can use it.
		initWebView(context);
		setFrameId(FrameId.INVALID);
		setActivityFromContext(context);
	}

	public RalnevanAdIconListView(Context context, FrameId frameId) {
		super(context);
		initWebView(context);
		setFrameId(frameId);
		setActivityFromContext(context);
	}
	
	public RalnevanAdIconListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView(context);
		setFrameId(FrameId.INVALID);
		setActivityFromContext(context);
	}
	
	public RalnevanAdIconListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWebView(context);
		setFrameId(FrameId.INVALID);
		setActivityFromContext(context);
	}

	@Override
	public void loadAd() {
		loadRequested = true;
		
		try {
			// An SDKException from here ends in the catch below. The IllegalArgumentException for
			// an invalid frame is not caught: it reaches the caller with loadRequested left true
			// and ready unchanged.
			LoginControllerBase.getInstance().ensureInitialized();
			if (this.frameId == FrameId.INVALID) {
				throw new IllegalArgumentException("FrameId is not valid value.  Please call RalnevanAdIconListView.setFrameId() or " +
						"RalnevanAdRequest.setFrameId() before RalnevanAdIconListView.loadAd().");
			}
			Uri.Builder b = Uri.parse(ServerConfig.getInstance().getSpWebBaseUrl())
					.buildUpon();
			// path() replaces any path in the base URL. frame_id is the enum ordinal, so the third
			// FrameId constant sends frame_id=2, and reordering the constants changes what the
			// server receives.
			b.path("/_xpromo_show_iconlist").appendQueryParameter(
						"frame_id", String.valueOf(frameId.ordinal()));
			controller.loadUrlWithoutListener( b.build().toString() );
			loading = true;
		} catch (SDKException e) {
			Logger.error("RalnevanAdIconListView",
					"Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
			if (listener != null) {
				listener.onFailedToReceiveAd(this, ErrorCode.INTERNAL_ERROR);
			}
		}
		// Reached on both success and SDKException, so the view is not ready even when the load
		// never started; only a started load marks it loading.
		setReady(false);
	}
	
	/**
	 * @param ready the isReady to set
	 */
	private void setReady(boolean ready) {
		this.ready = ready;
	}

	@Override
	public void setAdListener(final RalnevanAdListener adListener) {
		// Passing null removes the listener, so controller callbacks that find no listener do
		// nothing.
		if (adListener == null) {
			this.listener = null;
		} else {
			this.listener = new RalnevanAdListener() {
	
				@Override
				public final void onReceiveAd(RalnevanAd ad) {
					// Only the first result after each loadAd() reaches adListener; later
					// callbacks are dropped until loadAd() sets loadRequested again.
					if (loadRequested) {
						loadRequested = false;
						adListener.onReceiveAd(ad);
					}
				}
	
				@Override
				public final void onFailedToReceiveAd(RalnevanAd ad, ErrorCode errorCode) {
					if (loadRequested) {
						loadRequested = false;
						adListener.onFailedToReceiveAd(ad, errorCode);
					}
				}
	
				// Leave, present and dismiss events are forwarded every time, with no
				// loadRequested gate.
				@Override
				public final void onLeaveApplication(RalnevanAd ad) {
					adListener.onLeaveApplication(ad);
				}
	
				@Override
				public final void onPresentScreen(RalnevanAd ad) {
					adListener.onPresentScreen(ad);
				}
	
				@Override
				public final void onDismissScreen(RalnevanAd ad) {
					adListener.onDismissScreen(ad);
				}
	
			};
		}
	}

	@Override
	public void stopLoading() {
		controller.cancelLoading();
		loading = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// Keeps activityRef in step with the activity ActivityStateManager reports. Any
			// exception is swallowed so drawing still goes on.
			Activity newActivity = ActivityStateManager.getInstance().getActivity();
			if (this.getActivity() != newActivity) {
				setActivity(newActivity);
			}
		}
		catch (Exception e) {
		}
		super.onDraw(canvas);
	}
	
	public void setFrameId(FrameId frameId) {
		this.frameId = frameId;
	}

	public FrameId getFrameId() {
		return this.frameId;
	}

	private void setActivityFromContext(Context context) {
		if (context == null) {
			setActivity(null);
			return;
		}
		
		Activity a = null;
		try {
			// A context that is not an Activity fails the cast and leaves a null activity, so
			// lifecycle events from every activity are then ignored.
			a = (Activity)context;
		}
		catch(ClassCastException e) {}
		setActivity(a);
	}
	
	private void setActivity(Activity activity) {
		Logger.info("RalnevanAdIconListView", "updated parent activity:" + activity);
		// A new reference is made even for null, so activityRef itself is never null after
		// construction, though get() may be.
		this.activityRef = new WeakReference<Activity>(activity);
	}

	final Activity getActivity() { return this.activityRef.get(); }
	
	private void initWebView(Context context) {
		webView = new JPWebView(context);
		webView.setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On HONEYCOMB and later the WebView is drawn in a software layer.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		controller = new AdWebViewClient(webView,
				new AdWebViewClient.WebViewCallback() {

					@Override
					public void showErrorPage(WebView webView) {
						try {
							String title = StringResources.STR("ネットワークエラー");
							String message = StringResources.STR("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
							String button = StringResources.STR("OK");
							AlertDialogManager.getInstance().showAlert(title, message, button, null);
							webView.stopLoading();
						} catch (Exception e) {
							Logger.error("RalnevanAdIconListView", "Could not show network error dialog.");
						}
					}

					@Override
					public void onPageLoaded() {
						loading = true;
					}

					@Override
					public void setShouldOpenDialog(boolean ready) {
						setReady(ready);
					}

					@Override
					public boolean isLoadingUrl(String url) {
						return isAdIconUrl(url);
					}
					
					@Override
					public boolean isErrorPageShown() {
						return RalnevanAdIconListView.this.isReady();
					}

					@Override
					public void onLoadFailed(WebView webView) {
						// Shows locally built HTML through loadData. That page is what the resume
						// handler treats as a data page and steps back over.
						webView.loadData(RemoteApi.buildErrorPage(StringResources.STR("ネットワークエラー"), StringResources.STR("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"), false), "text/html; charset=utf-8", "UTF-8");
					}					

					@Override
					public RalnevanAdListener getListener() {
						return listener;
					}

					@Override
					public void closeWindow() {
						if (listener != null) {
							listener.onDismissScreen(RalnevanAdIconListView.this);
						}
					}

					@Override
					public RalnevanAd getAd() {
						return RalnevanAdIconListView.this;
					}
				});
		webView.setWebViewClient(controller);
		
		// ScrollBar
	    webView.setVerticalScrollbarOverlay(true);
	    webView.setVerticalScrollBarEnabled(false);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			webView.setOverScrollMode(OVER_SCROLL_NEVER);
		}
		
		// The WebView fills this layout with zero margins, so the ad's size is the size given to
		// this view.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		layoutParams.setMargins(0,0,0,0);
		this.addView(webView, layoutParams);
	}

	/**
	 * Matches on path alone, so any host or query counts. A null or unparsable URL gives false.
	 */
	private static boolean isAdIconUrl(String url) {
		boolean result = false;
		if (url != null) {
			Uri u = Uri.parse(url);
			if (u != null) {
				String path = u.getPath();
				if ("/_xpromo_show_iconlist".equals(path)) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		try
		{
			// Created once and kept until unregisterLifecycle clears it, so reattaching after a
			// detach builds a fresh callback.
			if (this.lifecycleCallback == null)
			{
				this.lifecycleCallback = new ActivityStateManager.ActivityListenerAdapter() {
					@Override
					public void onActivityResumed(Activity a) {
						// Events for activities other than the owner are ignored.
						if (webView == null || a != getActivity())
							return;
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							webView.onResume();
						}
						
						if (webView != null) {
						    String currentUrl = webView.getUrl();
						    Logger.info(RalnevanAdIconListView.class.getSimpleName(), "reloading ad:" + currentUrl);
						    // A null URL also counts as a data page here, so the view steps back
						    // rather than reloading.
						    if (isDataHtmlUrl(currentUrl)) {
							    // Step back over the locally generated error pages
							    WebBackForwardList wbfList = webView.copyBackForwardList();
							    int currentIndex = wbfList.getCurrentIndex();
							    int numBack;
							    // Counts how many consecutive data pages sit just behind the
							    // current entry. For a history of ad, data, data with currentIndex
							    // 2: numBack 1 finds data and continues; numBack 2 finds the ad
							    // page and breaks; goBackOrForward(-2) lands on the ad.
							    for (numBack = 1; numBack <= currentIndex; numBack++) {
							    	WebHistoryItem w = wbfList.getItemAtIndex(currentIndex - numBack);
							    	if (w == null || (!isDataHtmlUrl(w.getUrl()))) {
							    		break;
							    	}
							    }
							    Logger.info(RalnevanAdIconListView.class.getSimpleName(), "goBackOrForward(-" + numBack + ")");
						    	webView.goBackOrForward(-numBack);
						    	loading = true;
						    	return;
						    }
						    // Only the ad page is reloaded. Any other page the WebView has
						    // navigated to is left as it is.
						    if (isAdIconUrl(currentUrl)) {
								Logger.info(RalnevanAdIconListView.class.getSimpleName(), "reloading...");
						    	webView.reload();
						    	loading = true;
						    }
						    else {
								Logger.info(RalnevanAdIconListView.class.getSimpleName(), "dont reload.");
						    }
						}
					}

					@Override
					public void onActivityPaused(Activity a) {
						if (webView == null || a != getActivity())
							return;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							webView.onPause();
						}
					}

					@Override
					public void onActivityDestroyed(Activity a) {
						if (webView == null || a != getActivity())
							return;

						// Removes the callback when the owning activity is destroyed so it no
						// longer receives events.
						unregisterLifecycle();
					}
				};
			}
			// If the manager does not exist yet, the callback is built but not registered, and
			// lifecycle events will not reach this view until a later attach.
			if (ActivityStateManager.isCreated())
			{
				ActivityStateManager.getInstance().addListener(this.lifecycleCallback);
			}
		}
		catch (IllegalStateException e)
		{
			Logger.error("RalnevanAdIconListView", "Ralnevan system is not initialized.", e);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Each detach unregisters, and the next onAttachedToWindow registers again.
		unregisterLifecycle();
	}

	static boolean isDataHtmlUrl(String url) {
		if (url == null) {
			return true;
		}
		return url.startsWith("data:text/html;") ? true : false;
	}

	final void unregisterLifecycle()
	{
		try
		{
			if (this.lifecycleCallback != null)
			{
				if (ActivityStateManager.isCreated())
				{
					ActivityStateManager.getInstance().removeListener(this.lifecycleCallback);
				}
				// Cleared even when the manager was never created, so the next attach starts over.
				this.lifecycleCallback = null;
			}
		}
		catch (IllegalStateException e)
		{
			Logger.error("RalnevanAdIconListView", "Ralnevan system is not initialized.", e);
		}
	}
}
