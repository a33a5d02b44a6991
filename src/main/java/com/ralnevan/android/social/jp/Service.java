/*
 * Japan-region entry points for documents, the community badge and message sharing. openDocument
 * maps each DocumentType to a portal path plus a lite-age-gate flag and hands both to the kr
 * Service's showDocument. The badge methods move to the UI thread and drive the NotificationBadge
 * singleton. shareMessage registers its callback in CallbackRegistry to get a request id, then
 * asks LoginStateManager to run the ShareMessage action with the message, title and picture URL.
 * OnDialogComplete extends the kr DialogCallback, so the same callback can be passed to
 * showDocument.
 */
package com.ralnevan.android.social.jp;

import android.app.Activity;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.login.LoginStateManager;
import com.ralnevan.android.jp.NotificationBadge;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public final class Service {

	public enum DocumentType {
		LEGAL, 
		AGREEMENT, 
		CONTACT,
		TOS_LITE,
		AGREEMENT_LITE,
		SMS_VERIFICATION
	}
	
	public enum Gravity {
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	}
	
	public interface OnShareMessageComplete extends BaseDismissCallback {
		public void onDismiss();
	}
	
	public interface BaseDismissCallback {
		public void onDismiss();
	}
	
	public interface ListDismissCallback {
		void onDismiss(ArrayList<String> array);
	}
	
	public interface OnDialogComplete extends com.ralnevan.android.social.kr.Service.DialogCallback {
        public void onDismiss();
	}
	
	public static void openDocument(DocumentType documentType, OnDialogComplete callback) {
		boolean isForLiteAgeGate = false;
		
		String documentPath = "";
		
		switch (documentType) {
		case LEGAL:
			documentPath = "/thisgame/tokushoho";
			break;
		case AGREEMENT:
			documentPath = "/thisgame/agreement";
			break;
		case CONTACT:
			documentPath = "/thisgame/inquiry";
			break;
		case SMS_VERIFICATION:
			documentPath = "/thisgame/user_verification";
			break;
		// Only the two lite types set isForLiteAgeGate, and they use static .html pages under
		// /kiyaku rather than /thisgame paths.
		case TOS_LITE:
			documentPath = "/kiyaku/index_light_fr.html";
			isForLiteAgeGate = true;
			break;
		case AGREEMENT_LITE:
			documentPath = "/kiyaku/agreement_fr.html";
			isForLiteAgeGate = true;
			break;
		// Each DocumentType constant has its own case, so no present value reaches here. A null
		// documentType throws NullPointerException at the switch instead.
		default:
			Logger.d("JP::Service", "unknown documemnt type: " + documentType);
		}
		
		com.ralnevan.android.social.kr.Service.showDocument(documentPath, isForLiteAgeGate, callback);
	}

	/**
	 * The caller supplies the activity, whereas hideCommunityButton uses ActivityStateManager's
	 * current activity; theme is passed to show unchanged.
	 */
	public static void showCommunityButton(final Activity activity, final Gravity gravity, final String theme) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// TOP_LEFT is the starting value, so that gravity needs no case and the default
				// branch keeps it.
				com.ralnevan.android.jp.widget.badge.Anchor anchor = com.ralnevan.android.jp.widget.badge.Anchor.TOP_LEFT;
				switch (gravity) {
					case BOTTOM_LEFT:
						anchor = com.ralnevan.android.jp.widget.badge.Anchor.BOTTOM_LEFT;
						break;
					case BOTTOM_RIGHT:
						anchor = com.ralnevan.android.jp.widget.badge.Anchor.BOTTOM_RIGHT;
						break;
					case TOP_RIGHT:
						anchor = com.ralnevan.android.jp.widget.badge.Anchor.TOP_RIGHT;
						break;
					default: // top left
						break;
				}
				
				NotificationBadge.getInstance().show(activity, anchor, theme);
			}
		});
	}
	
	public static void hideCommunityButton() {
		ActivityStateManager.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				NotificationBadge.getInstance().hide();
			}
		});
	}
	
	public static void shareMessage(final String message, final String title, final String pictureUrl, final OnShareMessageComplete callback) {
		ActivityStateManager.getInstance().getActivity()
			.runOnUiThread(new Runnable() {
				public final void run() {
					// The callback is pushed before the request so the id can travel with it; on
					// failure the same id, as a string, pops the registration.
					int requestId = CallbackRegistry.getInstance().push(callback);
					
					LoginStateManager sm = LoginStateManager.getInstance();
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("message", message);
					params.put("title", title);
					params.put("pictureUrl", pictureUrl);
					
					// If request throws SDKException, the callback is dismissed and then
					// unregistered here; with a null callback neither step runs.
					try {
						sm.request(LoginStateManager.Action.ShareMessage, requestId, params);
					} catch (SDKException e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onDismiss();
							CallbackRegistry.getInstance().pop(String.valueOf(requestId));
						}
					}
				}
			});
	}
}
