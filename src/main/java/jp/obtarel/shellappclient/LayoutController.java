/*
 * Builds a white, full-size frame that detects the soft keyboard and holds a web view plus at most
 * one header bar and one footer bar, all inflated by SACInflater from the app's "shellapp" XML
 * resource. Callers switch bars by name. A bar that appears where none was shown slides in over
 * 500 ms, and removing a bar slides it out. A full-screen flag hides both bars, zeroes the web
 * view margins and turns show/hide calls into no-ops; leaving full screen restores the margins
 * saved when the web view was inflated. Keyboard callbacks reuse that flag to hide and restore the
 * footer and a bottom-placed community button. initWebView must run before setFullScreen or a
 * keyboard-hidden callback, because both read the web view's layout params.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.obtarel.shellappclient.local.NativeSDKWrapper;

/**
 * The controller registers itself as the listener of its own base layout, so keyboard changes
 * arrive at onSoftKeyboardShown.
 */
public class LayoutController implements SoftKeyboardDetectingFrameLayout.OnSoftKeyShownListener{
	public static final String TAG = LayoutController.class.getSimpleName();
	
	/**
	 * Community button positions, compared with the layout's community.position. Only the two
	 * bottom values make the button hide while the soft keyboard is up.
	 */
	public static final int ICON_TOP_LEFT = 1;
	public static final int ICON_TOP_RIGHT = 2;
	public static final int ICON_BOTTOM_LEFT = 3;
	public static final int ICON_BOTTOM_RIGHT = 4;

	private Context mContext;
	private final SACInflater mInflater;
	private final ViewGroup mBase;
	private ViewGroup mCurrentHeader = null;
	private ViewGroup mCurrentFooter = null;
	private boolean mIsFullScreen;

	private RalnevanWebView mWebView;
	/**
	 * Copy of the web view's margins taken at inflation. It is restored when full screen is turned
	 * off, which also happens each time the keyboard closes.
	 */
	private ViewGroup.MarginLayoutParams mWebViewInitialMargin;
	/**
	 * Set on the first initializeCommunityButton call whether or not the layout defines a
	 * community button, so inflation is attempted only once.
	 */
	private boolean mCommunityButtonIsInitialized = false;
	/**
	 * Records whether the button should be visible. The keyboard handler hides and shows the
	 * button directly without touching this flag, so the flag still holds the state to restore.
	 */
	private boolean mCommunityButtonIsShown;
	private View.OnClickListener mOnClickListener = null;
	
	public LayoutController(Context context) {
		mContext = context;
		mInflater = new SACInflater(context);
		
		try {
			// getIdentifier looks the resource up by name at run time. Any failure while
			// initializing is printed and swallowed, so the controller is still built.
			mInflater.initialize(context.getResources().getIdentifier(
					"shellapp", "xml", context.getPackageName()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		SoftKeyboardDetectingFrameLayout baseLayout = new SoftKeyboardDetectingFrameLayout(mContext);
		baseLayout.setListener(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        baseLayout.setLayoutParams(layoutParams);
		baseLayout.setBackgroundColor(Color.WHITE);
		mBase = baseLayout;
	}

	public View getContentView() {
		return mBase;
	}

	public void initWebView() {
		// The copy made next detaches the saved margins, so setFullScreen zeroing the live params
		// leaves them intact. The cast requires the inflated params to be MarginLayoutParams.
		mWebView = mInflater.inflateWebView();
		// clone MarginLayoutParams
		mWebViewInitialMargin = new ViewGroup.MarginLayoutParams(
				(ViewGroup.MarginLayoutParams) mWebView.getLayoutParams());

		mBase.addView(mWebView);
	}

	public RalnevanWebView getWebView() {
		return mWebView;
	}

	public final SACLayout getSACLayout() {
		return mInflater.getLayout();
	}

	public final SACSound getSACSound() {
		return mInflater.getSound();
	}

	synchronized public void initializeCommunityButton() {
		// On the first call the button is inflated only if the layout defines one. Later calls
		// re-show an already shown button by hiding and then showing it; a hidden button stays
		// hidden.
		if (!mCommunityButtonIsInitialized) {
			mCommunityButtonIsInitialized = true;
			if (mInflater.getLayout().community != null) {
				mInflater.inflateCommunityButton();
				mCommunityButtonIsShown = true;
			}
		} else if (mCommunityButtonIsShown) {
			hideCommunityButton();
			showCommunityButton();
		}
	}

	synchronized public void showCommunityButton() {
		// With no community entry in the layout, show and hide are both no-ops and the flag is
		// left unchanged.
		if (mInflater.getLayout().community != null) {
			NativeSDKWrapper.getInstance().showCommunityButton();
			mCommunityButtonIsShown = true;
		}
	}

	synchronized public void hideCommunityButton() {
		if (mInflater.getLayout().community != null) {
			NativeSDKWrapper.getInstance().hideCommunityButton();
			mCommunityButtonIsShown = false;
		}
	}

	synchronized public void hideHeader() {
		// In full screen this returns without change, so the bar stays referenced and
		// setFullScreen(false) can show it again.
		if (mIsFullScreen)
			return;

		// The slide-out animation starts before the view is set GONE and removed; the base keeps
		// drawing a removed view until its animation ends, so the hide is shown as a slide.
		if (mCurrentHeader != null) {
			hideHeaderAnimation(mCurrentHeader);
			mCurrentHeader.setVisibility(View.GONE);
			mBase.removeView(mCurrentHeader);

			mCurrentHeader = null;
		}
	}

	synchronized public void hideFooter() {
		if (mIsFullScreen)
			return;

		if (mCurrentFooter != null) {
			hideFooterAnimation(mCurrentFooter);
			mCurrentFooter.setVisibility(View.GONE);
			mBase.removeView(mCurrentFooter);

			mCurrentFooter = null;
		}
	}
	

	synchronized public void showHeader(String name) {
		if (mIsFullScreen)
			return;
		
		boolean needAnimation = false;
		// A header whose tag equals the requested name is already shown, so nothing is inflated.
		// The new header slides in only when no header is present; replacing one header with
		// another swaps them with no animation.
		if (mCurrentHeader != null) {
			String prevHeaderName = (String) mCurrentHeader.getTag();
			if (prevHeaderName != null && prevHeaderName.equals(name))
				return;
			
		} else {
			// we need header animation if mCurrentHeader is null.
			needAnimation = true;
		}

		ViewGroup header = mInflater.inflateHeader(name);

		// When inflateHeader returns null, the current header is removed with its slide-out
		// instead.
		if (header == null) {
			hideHeader();
		} else {
			// The tag keeps the name for the same-name check above.
			header.setTag(name);
			setButtonClickListener(header);
			mBase.addView(header);
			if (mCurrentHeader != null) {
				mCurrentHeader.setVisibility(View.GONE);
				mBase.removeView(mCurrentHeader);
			}
			mCurrentHeader = header;
			if (needAnimation)
				showHeaderAnimation(mCurrentHeader);
		}
	}

	synchronized public void showFooter(String name) {
		if (mIsFullScreen)
			return;
		
		boolean needAnimation = false;
		// Same flow as showHeader: the same name is a no-op, the animation runs only when no
		// footer was showing, and a null inflation hides the current footer.
		if (mCurrentFooter != null) {
			String prevFooterName = (String) mCurrentFooter.getTag();
			if (prevFooterName != null && prevFooterName.equals(name))
				return;

		} else {
			// we need footer animation if mCurrentFooter is null.
			needAnimation = true;
		}

		ViewGroup footer = mInflater.inflateFooter(name);

		if (footer == null) {
			hideFooter();
		} else {
			footer.setTag(name);
			setButtonClickListener(footer);
			mBase.addView(footer);

			if (mCurrentFooter != null) {
				mCurrentFooter.setVisibility(View.GONE);
				mBase.removeView(mCurrentFooter);
			}
			mCurrentFooter = footer;
			if (needAnimation)
				showFooterAnimation(mCurrentFooter);
		}
	}
	
	private void showHeaderAnimation(ViewGroup vg) {
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)vg.getLayoutParams();
		// The start offset is minus the bar's height plus its top margin. For example, height 120
		// and topMargin 8 slide the bar from -128 to 0, starting just above the top edge.
		int totalHeight = flp.height +  flp.topMargin;
		slide(vg, -1 * totalHeight, 0, true);
	}

	private void hideHeaderAnimation(ViewGroup vg) {
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)vg.getLayoutParams();
		int totalHeight = flp.height + flp.topMargin;
		// Reverse of the slide-in: the bar moves from 0 to minus height plus top margin.
		slide(vg, 0, -1 * totalHeight, false);
	}
	
	private void showFooterAnimation(ViewGroup vg) {
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)vg.getLayoutParams();
		// Footers come in from below. Height 120 and bottomMargin 8 slide the bar from +128 to 0.
		int totalHeight = flp.height +  flp.bottomMargin;
		slide(vg, totalHeight, 0, true);
	}

	private void hideFooterAnimation(ViewGroup vg) {
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)vg.getLayoutParams();
		int totalHeight = flp.height +  flp.bottomMargin;
		// The slide-out runs from 0 down to +(height + bottomMargin).
		slide(vg, 0, totalHeight, false);
	}
	
	private void slide(final ViewGroup vg, int start, int end, final boolean in) {
		if (in) {
			// An incoming bar stays INVISIBLE until the animation ends, then becomes VISIBLE. An
			// outgoing bar's visibility is left to the caller, which sets it GONE.
			vg.setVisibility(View.INVISIBLE);
		}

		// Padding is cleared on every slide, so any padding the inflated bar had is dropped.
		vg.setPadding(0, 0, 0, 0);

	    TranslateAnimation ta = new TranslateAnimation(0.0f, 0.0f, start, end);
	    ta.setDuration(500);
	    // With no fill after, the bar is drawn at its layout position again once the translation
	    // ends. Fill before applies the start offset from the first frame.
	    ta.setFillAfter(false);
	    ta.setFillBefore(true);
	    
	    ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
	    	@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (in) {
					vg.setVisibility(View.VISIBLE);
				}
			}
	    });
         
	    vg.startAnimation(ta);
	}

	synchronized public void showDefaultHeader() {
		SACLayout layout = mInflater.getLayout();
		
		if (layout == null) {
			return;
		} else {
			// The first header flagged def wins. If none is flagged, nothing changes.
			for (SACHeader header : layout.headers) {
				if (header.def) {
					showHeader(header.name);
					return;
				}
			}
		}
	}
	
	synchronized public void showDefaultFooter() {
		SACLayout layout = mInflater.getLayout();
		
		if (layout == null) {
			return;
		} else {
			// The first footer flagged def is shown. If none is flagged, the current footer stays.
			for (SACFooter footer : layout.footers) {
				if (footer.def) {
					showFooter(footer.name);
					return;
				}
			}
		}
	}
	
	private void setButtonClickListener(ViewGroup vg) {
		// Only direct ImageView children get the listener; nested views are left alone. The
		// listener is read when a bar is inflated, so a later setLayoutButtonOnClickListener does
		// not reach bars already shown.
		int count = vg.getChildCount();
		
		for (int i = 0; i < count; i++) {
			View v = vg.getChildAt(i);
			if (v != null && v instanceof ImageView) {
				v.setOnClickListener(mOnClickListener);
			}
		}
	}
	
	public void setLayoutButtonOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}

	public void setFullScreen(boolean isFullScreen) {
		// The flag is stored first. While it is true, every show or hide of a bar returns early.
		mIsFullScreen = isFullScreen;
		if (isFullScreen == true) {
			ViewGroup.MarginLayoutParams marginLayoutParams = 
					(ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
			// The bars are set GONE but kept in their fields, so the false branch can show the
			// same views again.
			marginLayoutParams.leftMargin = 0;
			marginLayoutParams.topMargin = 0;
			marginLayoutParams.rightMargin = 0;
			marginLayoutParams.bottomMargin = 0;
			mWebView.setLayoutParams(marginLayoutParams);
			if (mCurrentHeader != null) {
				mCurrentHeader.setVisibility(View.GONE);
			}
			if (mCurrentFooter != null) {
				mCurrentFooter.setVisibility(View.GONE);
			}
		} else {
			if (mCurrentHeader != null) {
				mCurrentHeader.setVisibility(View.VISIBLE);
			}
			if (mCurrentFooter != null) {
				mCurrentFooter.setVisibility(View.VISIBLE);
			}
			ViewGroup.MarginLayoutParams marginLayoutParams = 
					(ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
			// Restores the margins copied in initWebView.
			marginLayoutParams.leftMargin = mWebViewInitialMargin.leftMargin;
			marginLayoutParams.topMargin = mWebViewInitialMargin.topMargin;
			marginLayoutParams.rightMargin = mWebViewInitialMargin.rightMargin;
			marginLayoutParams.bottomMargin = mWebViewInitialMargin.bottomMargin;
			mWebView.setLayoutParams(marginLayoutParams);
		}
	}

	@Override
	public void onSoftKeyboardShown(boolean isShown) {
		// True only when the button is recorded as shown and its position is ICON_BOTTOM_LEFT (3)
		// or ICON_BOTTOM_RIGHT (4).
		boolean communityButtonIsShownBottom = false;
		if (mCommunityButtonIsShown) {
			int position = mInflater.getLayout().community.position;
			if (position == ICON_BOTTOM_LEFT || position == ICON_BOTTOM_RIGHT) {
				communityButtonIsShownBottom = true;
			}
		}
		
		if (isShown) {
			// While the keyboard is up, the footer is set GONE and the web view's bottom margin is
			// zeroed. The button is hidden through NativeSDKWrapper directly, so
			// mCommunityButtonIsShown still reads true for the restore.
			if (mCurrentFooter != null) {
				mCurrentFooter.setVisibility(View.GONE);
			}
			if (mWebView != null) {
				ViewGroup.MarginLayoutParams marginLayoutParams = 
						(ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
				marginLayoutParams.bottomMargin = 0;
				mWebView.setLayoutParams(marginLayoutParams);
			}
			if (communityButtonIsShownBottom) {
				NativeSDKWrapper.getInstance().hideCommunityButton();
			}
		} else {
			setFullScreen(mIsFullScreen); // reset margins and footer visibility.
			// Re-showing depends on the flag, so a button hidden through hideCommunityButton
			// before the keyboard opened stays hidden.
			if (communityButtonIsShownBottom) {
				NativeSDKWrapper.getInstance().showCommunityButton();
			}
		}
	}

}
