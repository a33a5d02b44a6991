package jp.obtarel.shellappclient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.Ralnevan;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.obtarel.shellappclient.local.Config;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

@SuppressLint("SetJavaScriptEnabled")
public class RalnevanWebView extends WebView {
    public static final String TAG = RalnevanWebView.class.getSimpleName();
    /**
     * 104,857,600 bytes (100 MiB), granted whenever a database exceeds its quota.
     */
    private static final long MAX_QUOTA = 100 * 1024 * 1024;
    /**
     * Cookie name. The value has the form timestamp:nonce:signature:appId:marketCode.
     */
    private static final String SHELLAPP_COOKIE_KEY = "x-ralnevan-shellapp";
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    /**
     * SecureRandom source for the per-cookie nonce.
     */
    private Random mRand;
    /**
     * The current progress dialog: shown on page start, then dismissed and cleared on finish or
     * error.
     */
    private SACProgressDialog loadingDialog;
	private WebViewBridgePolicy mPolicy = null;
	private String lastUrlOnLoad = "";
	
	/**
	 * The handler is shared by every instance; each web view has its own runnable, which clears its
	 * own last URL.
	 */
	private static Handler handler = new Handler();
	/**
	 * Pending reset task. It is null when no reset is scheduled.
	 */
	private Runnable preventerRunnable = null;
	private static int PREVENTER_INTERVAL = 1000;
	/**
	 * Allowed hosts. A null list changes the results of handleExternalDomainUrl and
	 * warnExternalDomainUrl as described there.
	 */
	private ArrayList<String> domainList = null;	
	private Context mContext;
			
    public RalnevanWebView(Context context) {
        super(context);
        // init takes the context as a parameter because mContext is assigned only after init
        // returns.
        init(context);
        mContext = context;
        
    }

    public RalnevanWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        mContext = context;
    }

    public RalnevanWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        mContext = context;
    }

    @SuppressWarnings("deprecation")
    private void init(Context context) {
        mRand = new SecureRandom();
        
        CookieSyncManager.createInstance(context);
               
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onExceededDatabaseQuota(String url,
                                                String databaseIdentifier, long currentQuota,
                                                long estimatedSize, long totalUsedQuota,
                                                WebStorage.QuotaUpdater quotaUpdater){                    
                Log.i(TAG, "onExceededDatabaseQuota: url=" + url +
                         ", databaseIdentifier=" + databaseIdentifier + ", currentQuota="
                         + currentQuota + ", estimatedSize=" + estimatedSize + ",totalUsedQuota=" + totalUsedQuota);
              // Any exceeded quota is raised to MAX_QUOTA regardless of estimatedSize.
              quotaUpdater.updateQuota(MAX_QUOTA);
            }
        });

        getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        
        // Enabling HTML5 local storage support
        getSettings().setDomStorageEnabled(true);
        // Enabling HTML5 local database support
        getSettings().setDatabaseEnabled(true);
        String databasePath = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        Log.v(TAG, "databasePath = " + databasePath);
        getSettings().setDatabasePath(databasePath);
        
        // remove horizontal scrollbar of web view 
        setHorizontalScrollBarEnabled(false);
        
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollbarOverlay(true);
        setVerticalScrollbarOverlay(true);
        
        setWebViewClient(new WebViewClient() {
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading " + url);
                Uri uri = Uri.parse(url);
                // file: navigations are never loaded. A fixed message page is shown, and true
                // tells the WebView the load is handled.
                if(uri.getScheme().equalsIgnoreCase("file")){
                	setViewBlanc(view);
                	return true;
                }else{
                	// The order is: fresh cookie, then the policy may claim the URL, then the
                	// allow-list. Only a host on the allow-list returns false and lets the WebView
                	// load the URL itself.
                	setCookie();
                	if ( mPolicy != null ){
                		boolean ret = mPolicy.handleUrl(getContext(), view, url);
                		if(ret){
                			return true;
                		}
                	}    
                	boolean ret = handleExternalDomainUrl(url);
                	if (ret) {
                		return true;
                	}
                	
                }     
                return false;
                
            }
            
         	@Override
            public void onLoadResource(WebView view, String url) {
                Log.v(TAG, "onLoadResource " + url);
                
                if (url.startsWith("shellapp://")) {  
                	// the same shellapp:// url is handled only once until the preventer clears it
                	if(preventerRunnable == null){
                		// Example: loads of the same URL at 0 ms and 700 ms handle it once,
                		// because the second load pushes the reset to 1700 ms. A third load at
                		// 1800 ms is handled again.
                		preventerRunnable = new Priventer();
                	}else{
                		handler.removeCallbacks(preventerRunnable);
                	}
                	handler.postDelayed(preventerRunnable, PREVENTER_INTERVAL);
                		
					if (!lastUrlOnLoad.equals(url)) {
						Uri uri = Uri.parse(url);
						if(uri.getScheme().equalsIgnoreCase("file")){
		                	setViewBlanc(view);
		                }else{
				            if ( mPolicy != null ){
								mPolicy.handleUrl(getContext(), view, url);
				            }
				            warnExternalDomainUrl(url);
		                } 
					}
		        	lastUrlOnLoad = url;
				} else {
					// Other resources are never blocked here. The policy sees them, and a
					// non-listed host only produces a debug warning.
					Uri uri = Uri.parse(url);
					if(uri.getScheme().equalsIgnoreCase("file")){
	                	setViewBlanc(view);
	                }else{
			            if ( mPolicy != null ){
							mPolicy.handleUrl(getContext(), view, url);
			            }
			            warnExternalDomainUrl(url);
	                } 
				}
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted " + url);
                // A dialog still open from an earlier start is dismissed first so dialogs do not
                // stack.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                loadingDialog = new SACProgressDialog(getContext());
                loadingDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished " + url);
                // The preset script goes through the overridden loadUrl. A javascript: value skips
                // the policy and the allow-list but still gets a fresh cookie.
                if ( mPolicy != null && !TextUtils.isEmpty(mPolicy.getPresetJS()) ) {
					view.loadUrl(mPolicy.getPresetJS());
                }
                if (mPolicy != null) {
                    // The stored notification payload is dropped after each finished or failed
                    // page.
                    mPolicy.deleteRemoteNotificationPayload();
                }
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v(TAG, "onReceivedError " + failingUrl);
                Uri uri = Uri.parse(failingUrl);
                if(uri.getScheme().equalsIgnoreCase("file")){
                	setViewBlanc(view);
                }
                if (mPolicy != null) {
                    mPolicy.deleteRemoteNotificationPayload();
                }
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }
	

    @Override
    public void loadUrl(String url) {
    	// javascript: URLs bypass the policy and the allow-list. Other URLs return early when the
    	// policy handles them or handleExternalDomainUrl returns true, which includes a null
    	// domain list or a URL without a host.
    	if(!url.toLowerCase().startsWith("javascript:")){
    		if ( mPolicy != null ) {
				boolean ret = mPolicy.handleUrl(getContext(), null, url);
				if (ret) {
					return;
				}
			}
    		boolean ret = handleExternalDomainUrl(url);
    		if (ret) {
        		return;
        	}
    	}
    	// The cookie is refreshed right before every load that reaches the WebView.
    	setCookie();
        super.loadUrl(url);
    }

    public void setWebViewBridgePolicy(WebViewBridgePolicy policy) {
        this.mPolicy = policy;
	}

	private void setCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        long timestamp =  System.currentTimeMillis();
        long nonce = mRand.nextLong();
        String appId = Config.getInstance().getAppId();
        String marketCode = NativeSDKWrapper.getInstance().getMarketCode();
        // The signed string places the secret between nonce and marketCode. The cookie carries the
        // signature in its place and moves appId after it, so checking it means rebuilding
        // appId:timestamp:nonce:secret:marketCode from the cookie fields and the shared secret.
        String stringToSign = appId + ":" + timestamp + ":" + nonce + ":" + Config.getInstance().getCookieSecret() + ":" + marketCode; 
        String signature = hash(stringToSign);
        String cookie = timestamp + ":" + nonce + ":" + signature + ":" + appId + ":" + marketCode;
     
        // The same cookie is set for two configured URLs.
        cookieManager.setCookie(Config.getInstance().getEndpointURL(),
                SHELLAPP_COOKIE_KEY + "=" + cookie);
        cookieManager.setCookie(Config.getInstance().getSameOriginDomainForGadgetServer(),
                SHELLAPP_COOKIE_KEY + "=" + cookie);
        
    }

    private String hash(String data) {
        // HMAC-SHA1 is keyed by the cookie secret's bytes in the platform default charset, and the
        // digest is Base64-encoded without line breaks. Any exception, including SecretKeySpec
        // rejecting a null key, is printed and yields null, which concatenates into the cookie as
        // the text "null".
        String result = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            byte[] keyBytes = Config.getInstance().getCookieSecret() == null ? null : Config.getInstance().getCookieSecret().getBytes();
            SecretKeySpec secret = new SecretKeySpec(keyBytes, "HmacSHA1");
            mac.init(secret);
            byte[] digest = mac.doFinal(data.getBytes());
            result = new String(Base64.encode(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public void setScalesToFit(boolean scalesToFit){
    	// Built-in zoom is enabled through the setter, then the settings object's private field of
    	// that name is overwritten with false by reflection. If the field cannot be found or
    	// written, zoom is switched off through the setter instead. A false argument changes
    	// nothing.
    	if(scalesToFit){
	    	WebSettings ws = getSettings();
	    	ws.setBuiltInZoomControls(true);
	    	ws.setLoadWithOverviewMode(true);
	    	try {
	    	    Field zoomControlsField = ws.getClass().getDeclaredField("mBuiltInZoomControls");
	    	    zoomControlsField.setAccessible(true);
	    	    zoomControlsField.set(ws, false);
	    	}catch (Exception e) {
	    		ws.setBuiltInZoomControls(false);
	    	}
    	}
    }
	
	
	private void setViewBlanc(WebView view){
    	// Replaces the page with the two string resources joined by a line break, using
    	// about:blank as the base URL.
    	view.loadDataWithBaseURL("about:blank", 
    			mContext.getString(getResources().getIdentifier("illegal_dialog_title", "string", mContext.getPackageName())) +"<BR/>"+
    			mContext.getString(getResources().getIdentifier("illegal_dialog_message", "string", mContext.getPackageName())), "text/html", "UTF-8", null);
    }
    
    @Override
    public void addView(View child, int index) {
    	// keep the Flash surface view below the window
		if (child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
			((SurfaceView) child).setZOrderOnTop(false);
		}

		super.addView(child, index);
	}
    
    
    private boolean handleExternalDomainUrl(String url) {
    	// ret starts true, so with no domain list or no host the URL counts as handled and callers
    	// stop its load. A listed host returns false. A non-listed http or https URL is opened
    	// with ACTION_VIEW in a new task and also returns true; other non-listed schemes return
    	// true without opening anything.
    	boolean ret = true;		
       	if (domainList != null) { // do nothing if a domain list has not been
								// initialized
			Uri uri = Uri.parse(url);
			String host = uri.getHost();

			if (host != null) { // do nothing if host is null.
				if (domainListContainsHost(host)) {
					ret = false;
				} else {
					if (url.toLowerCase().startsWith(HTTP_PREFIX) || url.toLowerCase().startsWith(HTTPS_PREFIX)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				}
			}
		}

		return ret;
    }
    
    private void warnExternalDomainUrl(String url) {
    	// Subresource counterpart of handleExternalDomainUrl that blocks nothing. For a non-listed
    	// http(s) host outside PRODUCTION and SANDBOX modes, it logs the URL and shows an alert
    	// dialog, except for the one host excluded below.
    	if (domainList != null) { // do nothing if a domain list has not been initialized
			Uri uri = Uri.parse(url);
			String host = uri.getHost();

			if (host != null) { // do nothing if host is null.
    			if (!domainListContainsHost(host)) {
    				if (url.toLowerCase().startsWith(HTTP_PREFIX) || url.toLowerCase().startsWith(HTTPS_PREFIX)) {
        				Ralnevan.ServerMode mode = Config.getInstance().getServerMode();
        				if(mode != Ralnevan.ServerMode.PRODUCTION && mode != Ralnevan.ServerMode.SANDBOX){ 
        					String detailedMessage = "Requested subresource " + url + "\n" 
                					+ "ShellAppClient Android <= 1.0.5 launches browser for external domain subresource. See SHELLAPP-143.";
                			Log.w(TAG, detailedMessage);
                			if (!"weinre.debug.example".equalsIgnoreCase(host)) { // ignore weinre traffic
                				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);                    		
                    			builder.setTitle("Debug Warning");
                    			builder.setMessage(detailedMessage);
                    			builder.setIcon(android.R.drawable.ic_dialog_alert);
                    			builder.setPositiveButton("OK", null);
                    			builder.create().show();
                			}
        				}
    				}
    			}
			}
		}
    }
    
    private boolean domainListContainsHost(String host) {
    	assert(host != null);
    	assert(domainList != null);
    	String[] domainListArray = domainList.toArray(new String[0]);
    	for (String domain : domainListArray) {
    		if (domain.startsWith(".")) {
    			if (host.endsWith(domain)) {
    				return true;
    			}
    		} else {
    			if (host.equals(domain)) {
    				return true;
    			}
    			String dotDomain = "." + domain;
    			if (host.endsWith(dotDomain)) {
                	return true;
                }
    		}
    	}
    	return false;
    }
    
    public void setDomainList(ArrayList<String> list) {
    	// The field keeps a reference to the caller's list, so later changes to that list apply to
    	// the checks.
    	domainList = list;
    }
    
    private class Priventer implements Runnable{

		@Override
		public void run() {
			lastUrlOnLoad = "";
			preventerRunnable = null;
			Log.v("Priventer", "Priventer End");
		}
    }
}
