package com.ralnevan.android.jp;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Base of the SDK's web dialogs: a dialog without title showing one web view, sized as a share of
 * the screen, with a spinner over the page while it loads.
 */
public abstract class JpDialogBase extends Dialog {

    /** Width and height as shares of the screen, on tablets. */
    protected float[] tabletDimensions = {0.8f, 0.8f};

    /** Width and height as shares of the screen, on phones. */
    protected float[] phoneDimensions = {1.0f, 1.0f};

    /**
     * Kept in step with the flag passed to setCancelable below, so subclasses can read it.
     */
    protected boolean cancelable = true;

    private final ProgressBar progress;

    public JpDialogBase(Context context) {
        this(context, 0);
    }

    protected JpDialogBase(Context context, int theme) {
        super(context, theme);
        // Title must be removed before any content is set; doing it here puts it ahead of
        // applyLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress = new ProgressBar(context);
        // The spinner stays hidden until showProgress(true).
        progress.setVisibility(ProgressBar.GONE);
    }

    /**
     * Shows the web view as the dialog's content, dimensions[0] of the screen wide and
     * dimensions[1] high.
     */
    protected final void applyLayout(WebView webView, float[] dimensions) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        FrameLayout frame = new FrameLayout(getContext());
        // A view can have only one parent and addView throws if it already has one, so the web
        // view is detached from any earlier frame first.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the web view, so the spinner draws on top of the page, centred.
        frame.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Size is a share of the screen, truncated: a 1080x1920 screen at {0.8, 0.8} gives
        // 864x1536 pixels.
        setContentView(frame, new ViewGroup.LayoutParams((int) (metrics.widthPixels * dimensions[0]),
                (int) (metrics.heightPixels * dimensions[1])));
    }

    @Override
    public void setCancelable(boolean flag) {
        cancelable = flag;
        super.setCancelable(flag);
    }

    public final void showProgress(boolean show) {
        progress.setVisibility(show ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }
}
