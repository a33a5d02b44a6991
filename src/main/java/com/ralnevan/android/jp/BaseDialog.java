package com.ralnevan.android.jp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Base of the SDK's small web dialogs: a dialog without a title that holds one web view of a given
 * size, with a spinner over it while a page loads.
 */
public abstract class BaseDialog extends Dialog {
    /**
     * One spinner per dialog. It is made in the constructor and added to the layout in
     * setContentWebView.
     */
    private final ProgressBar spinner;

    public BaseDialog(Context context) {
        super(context);
        // Made here so that a page may start loading before the dialog is shown.
        spinner = new ProgressBar(context);
        spinner.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before any content is set, so subclasses call setContentWebView only
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Shows the web view at size {width, height} in dp, with the spinner centred over it.
     */
    protected final void setContentWebView(WebView webView, float[] size) {
        float density = getContext().getResources().getDisplayMetrics().density;
        FrameLayout layout = new FrameLayout(getContext());
        // For example, {300, 200} at density 2.0 gives 600 × 400 px. The cast truncates fractions.
        layout.addView(webView, new FrameLayout.LayoutParams((int) (size[0] * density), (int) (size[1] * density)));
        // The spinner can have only one parent, so setContentWebView may be called only once per
        // dialog.
        layout.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);
    }

    protected final void setLoading(boolean loading) {
        // May be called before the dialog is shown, because the spinner already exists.
        spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
