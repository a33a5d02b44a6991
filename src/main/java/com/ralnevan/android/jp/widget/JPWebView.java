/*
 * A WebView with hidden scrollbars and JavaScript enabled that fills its FrameLayout parent. Its
 * chrome client answers a page's file-input request by launching an image content picker through
 * RalnevanProxyActivity and handing the picked Uri, or null, back to the page.
 */
package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.utils.Logger;

public final class JPWebView extends WebView {
    /**
     * Fills the parent in both dimensions.
     */
    static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    
    public JPWebView(Context context) {
      super(context);
      setVerticalScrollBarEnabled(false);
      setHorizontalScrollBarEnabled(false);
      getSettings().setJavaScriptEnabled(true);
      setWebChromeClient(new FileChooserChromeClient());
      // The layout params instance is static and shared by every JPWebView.
      setLayoutParams(fullScreenParams);
    }
    
    public static final class FileChooserChromeClient extends WebChromeClient
    {
        /**
         * Holds the page's pending callback from openFileChooser until a result arrives; it is
         * cleared after delivery, so a repeated result for code 1 does nothing.
         */
        private ValueCallback<Uri> uploadCallback;
        static String logTag = "JPUIWebChromeClient";
        
        @Override
        public final void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
            uploadCallback = callback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            RalnevanProxyActivity.ResultCallback callbackForResult = new RalnevanProxyActivity.ResultCallback(){
            	@Override
            	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
            		// Matches the request code 1 passed to startActivityForResultViaProxy below;
            		// results for other codes are ignored.
            		if(requestCode != 1) {
            			return;
            		}
            		
                    if (uploadCallback != null)
                    {
                        Uri result = null;
                        // A cancelled pick or a missing intent delivers null instead of a Uri.
                        if(intent != null && resultCode == Activity.RESULT_OK) {
                        	result = intent.getData();
                        }
                        uploadCallback.onReceiveValue(result);
                        uploadCallback = null;
                        Logger.error(logTag, "mUploadFile.onReceiveValue(" + result + ")");
                    }
            	}
            };
            RalnevanProxyActivity.startActivityForResultViaProxy(null, intent, 1, callbackForResult);
        }

        /**
         * Forwards with an empty capture value.
         */
        public final void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
            openFileChooser(uploadFile, acceptType, "");
        }

        /**
         * Forwards with empty acceptType and capture values.
         */
        public final void openFileChooser(ValueCallback<Uri> uploadFile) {
            openFileChooser(uploadFile, "", "");
        }
    }
}
