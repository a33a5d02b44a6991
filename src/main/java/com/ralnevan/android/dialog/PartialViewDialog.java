/*
 * Shows a web page in a panel docked to the bottom or the right edge of the owner activity's
 * screen, with a close-button bar above it and a dimmed, tap-to-close area around it. The
 * constructor builds the views and window settings, showWithUrl attaches the WebView and close
 * bar, shows the dialog and starts the load, and the overridden onMeasure calls fixLayout on each
 * measure pass to pick a DockMode and resize both views. The inner PartialWebViewClient takes the
 * page events and embedded commands. It drives the loading spinner, closes the dialog on dismiss
 * or login requests and logs the commands it does not support.
 */
package com.ralnevan.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Map;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.GameSettings;
import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.JPWebView;
import com.ralnevan.android.jp.widget.NgcoreWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.StringResources;
import com.ralnevan.android.utils.UrlParser;

/**
 * Dialog that shows a web page in a panel docked to the right or to the
 * bottom of the screen.
 */
public class PartialViewDialog extends Dialog {
    /**
     * Dock mode is the enum to specify the mode of the dialog.
     *
     */
    public enum DockMode {

        /**
         * Drawer dock to right for small screens.
         */
        DrawerDockRightLowDef("switchBackDialogAnimationNoFade"),

        /**
         * Drawer dock to right for large screens.
         */
        DrawerDockRightHighDef("switchBackDialogAnimationNoFade"),

        /**
         * Drawer dock to bottom for 80% of screen height.
         */
        DrawerDockBottom80per("bottomDrawerDialogAnimationNoFade");

        /**
         * Style resource name looked up by name in fixLayout and passed to setWindowAnimations;
         * both right-docked modes share the same style name.
         */
        String animationName;

        /**
         * Each constant stores its animation style name once, when the enum is initialised.
         */
        DockMode(String animationName) {
            this.animationName = animationName;
        }

        /**
         * Method to get name of animations for current dock mode
         * @return the style name of the window animations
         */
        public final String getAnimations() {
            // The returned name is resolved with getIdentifier against the owner activity's
            // package, which yields 0 when no style of that name exists.
            return animationName;
        }
    }

    /**
     * Set again on every fixLayout call; null until the first measure pass.
     */
    private DockMode dockMode = null;
    /**
     * Close button edge in pixels: 40dp times the display density, so 60 at density 1.5. It is
     * subtracted from the panel height whenever the close bar exists.
     */
    private int closeButtonSize;

    /**
     * Must be non-null for showWithUrl to show anything; initWebView and setWebViewClient both
     * assign it.
     */
    private PartialWebViewClient webViewClient = null;
    private WebView webView = null;
    private RelativeLayout contentLayout = null;
    /**
     * Holds the close button; fixLayout places it directly above the WebView with the panel's
     * width.
     */
    private LinearLayout closeButtonLayout = null;
    /**
     * Stored for subclasses through getStyleId; the theme actually used comes from resolveTheme.
     */
    private int styleId;

    /**
     * Spinner shown by onPageStart and hidden by onPageReset or after the local error page is
     * loaded.
     */
    private ProgressDialog progressDialog;

    /**
     * Creates a new dialog whose parent is the specified activity.
     *
     * @param context the activity context
     * @param styleId the style id kept for this dialog
     * @throws SDKException
     */
    public PartialViewDialog(Context context, int styleId) throws SDKException {
        // resolveTheme is static because the theme has to be known before super runs and before
        // any instance field exists.
        super(context, resolveTheme(context));
        // The cast requires an Activity; any other Context throws ClassCastException here even
        // though resolveTheme tolerates it.
        setOwnerActivity((Activity) context);
        setCancelable(false);
        // Runs after setOwnerActivity because the default initWebView builds the JPWebView from
        // getOwnerActivity(). An override runs before styleId is assigned, so getStyleId still
        // returns 0 inside it.
        initWebView();
        this.styleId = styleId;

        // getIdentifier returns 0 when the drawable is absent, which leaves the button without an
        // image.
        int bgId = getContext().getResources().getIdentifier(
            "ralnevan_partialview_close", "drawable", getContext().getPackageName());

        ImageButton button = new ImageButton(getContext());
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Truncated to int; at density 2.0 this gives 80 pixels.
        closeButtonSize = (int) (40.0F * scale);
        button.setImageResource(bgId);
        button.setClickable(true);
        // this is for the click event
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // cancel() works even though setCancelable(false) was called, because that flag
                // only disables the default back and outside-touch cancelling.
                PartialViewDialog.this.cancel();
            }
        });

        button.setPadding(0, 0, 0, 0);
        button.setAdjustViewBounds(true);
        button.setMaxHeight(closeButtonSize);
        button.setMaxWidth(closeButtonSize);
        button.setBackgroundResource(0);


        LinearLayout.LayoutParams llp =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        closeButtonLayout = new LinearLayout(getContext());
        // This empty listener makes the bar consume taps. Without it, taps on the bar beside the
        // button would reach contentLayout's listener and close the dialog.
        closeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Do nothing
            }
        });
        // Pushes the single button to the right end of the bar.
        closeButtonLayout.setGravity(Gravity.RIGHT);

        closeButtonLayout.addView(button, llp);

        // region specific background for the close button bar
        if (GameSettings.isKoreaRegion()) {
            // vertical gradient
            ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    // The gradient runs vertically from y 0 to the full height at the horizontal
                    // middle, so every column gets the same colours.
                    int[] GRADIENT_COLOR = new int[]{ 0xFF236B99, 0xFF1B4A71, 0xFF17375A };
                    // Stops as fractions of the height; below the 0.89 stop the last colour is
                    // held by CLAMP to the bottom edge.
                    float[] GRADIENT_STOP = new float[]{ 0f, 0.5f, 0.89f };
                    // Any x works for a vertical gradient; half the width is simply a point inside
                    // the bounds.
                    int gradientWidth = width / 2;
                    return new LinearGradient(gradientWidth, 0, gradientWidth, height,
                        GRADIENT_COLOR,
                        GRADIENT_STOP,
                        Shader.TileMode.CLAMP);
                }    
            };

            // need a PaintDrawable
            PaintDrawable p = new PaintDrawable();
            // The shader factory's resize is called with the drawable's bounds, so the gradient
            // follows the bar's size as it changes.
            p.setShape(new RectShape());
            p.setShaderFactory(sf);
            // In regions other than the two checked here the bar keeps the default LinearLayout
            // background.
            closeButtonLayout.setBackgroundDrawable(p);

        }else if (GameSettings.isJapanRegion()) {
            // Solid opaque background for this region instead of the gradient.
            closeButtonLayout.setBackgroundColor(0xFF242424);
        }

        closeButtonLayout.setPadding(0, 0, 0, 0);

        // Bottom-right window gravity matches the panel's bottom and right alignment inside
        // contentLayout.
        getWindow().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        // Must come before setContentView, since Android only accepts window features before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Anonymous subclass so that each measure pass first recalculates the child layout params
        // from the size it is offered.
        contentLayout = new RelativeLayout(context) {

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // With an UNSPECIFIED mode these sizes can be 0, which fixLayout replaces with the
                // visible display frame.
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                Logger.verbose("PartialViewDialog",
                    "onMeasure(" + widthMeasureSpec + "," + heightMeasureSpec + ")");
                Logger.verbose("PartialViewDialog",
                    "widthMeasureSpec:" + Integer.toHexString(MeasureSpec.getMode(widthMeasureSpec))
                        + ":" + widthSize);
                Logger.verbose("PartialViewDialog",
                    "heightMeasureSpec:" + Integer.toHexString(MeasureSpec.getMode(heightMeasureSpec))
                        + ":" + heightSize);

                // Runs before super.onMeasure so the children are measured with the new params in
                // this same pass.
                fixLayout(widthSize, heightSize);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // contentLayout fills the window; the visible panel is only the WebView and bar placed
        // inside it.
        this.setContentView(contentLayout, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // dim behind the dialog and keep the parent's fullscreen flag
        int flag = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Reads the dialog window's own current flags, which may already hold FLAG_FULLSCREEN from
        // the theme chosen by resolveTheme.
        if (getWindow() != null && getWindow().getAttributes() != null) {
            flag |= (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Flag is passed as both value and mask, so only the dim and fullscreen bits are set and
        // the other window flags stay as they were.
        getWindow()
            .setFlags(
                flag,
                flag);

        // Dim strength behind the window, on the 0 to 1 scale where 1 is fully dark.
        getWindow().getAttributes().dimAmount = 0.6f;
        // The window covers the whole screen so that taps around the panel land on contentLayout.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // A separate dialog on the same activity context, not a child view; non-cancelable so the
        // user cannot dismiss it while a page loads.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The message passes through StringResources.localize before display.
        progressDialog.setMessage(StringResources.localize("読み込み中\nしばらくお待ちください"));
        progressDialog.setCancelable(false);

        contentLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        // Taps on the area outside the WebView and close bar reach this layout and close the
        // dialog.
        contentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.info("PartialViewDialog", "WebView frame onClick");
                PartialViewDialog.this.cancel();
            }
        });
    }

    /**
     * Chooses the dialog theme from the parent activity's fullscreen state. A non-Activity context
     * or an activity without a window keeps Theme_Panel.
     */
    private static int resolveTheme(Context context) {
        int theme = android.R.style.Theme_Panel;
        Activity activity = null;
        try {
            // Catching ClassCastException is how a non-Activity context is detected here, without
            // an instanceof check.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            Logger.warn("PartialViewDialog", "Received context is not a activity.", e);
            return theme;
        }
        if (activity.getWindow() == null) {
            Logger.warn("PartialViewDialog", "Parent activity is not visible.");
        } else if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            Logger.info("PartialViewDialog", "The parent of PartialViewDialog is fullscreen.");
            // getIdentifier returns 0 when the style is missing, and a Dialog given theme 0 falls
            // back to the context's default dialog theme.
            theme = activity.getResources().getIdentifier("WebView.Translucent.Fullscreen",
                "style", activity.getPackageName());
        } else {
            Logger.info("PartialViewDialog", "The parent of PartialViewDialog is not fullscreen.");
            theme = activity.getResources().getIdentifier("WebView.Translucent", "style",
                activity.getPackageName());
        }
        // For example, a parent window with FLAG_FULLSCREEN set yields the
        // WebView.Translucent.Fullscreen style id.
        return theme;
    }

    /**
     * Returns the value given to the constructor, or 0 if read from an overridden initWebView,
     * which runs before the field is set.
     */
    protected final int getStyleId() {
        return styleId;
    }

    /**
     * Creates the WebView and its WebViewClient and connects them.  If this
     * dialog requires its own WebView functionality, this method should be
     * overridden.
     *
     * @throws SDKException
     */
    protected void initWebView() throws SDKException {
        // Relies on the owner activity already being set; the constructor sets it just before
        // calling this method.
        webView = new JPWebView(getOwnerActivity());
        webViewClient = new PartialWebViewClient(webView);
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Sets the webview to be used in this dialog.
     *
     * @param webView
     *            the webView to set
     */
    protected final void setWebView(JPWebView webView) {
        // Wires the client when one already exists. Combined with setWebViewClient, either call
        // order leaves the pair connected. This must happen before showWithUrl, which adds the
        // current webView to the layout.
        this.webView = webView;
        if (webViewClient != null) {
            this.webView.setWebViewClient(webViewClient);
        }
    }

    /**
     * Sets the WebViewClient to be used in this dialog.
     *
     * @param client
     *            the client to set
     */
    protected final void setWebViewClient(PartialWebViewClient client) {
        // Mirror of setWebView, so whichever of the two is called last does the wiring.
        webViewClient = client;
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
        }
    }

    /**
     * Adds the views, shows the dialog and loads url, then returns this dialog, or null when no
     * client is set. options must be non-null because useTimeout is read directly. A second call
     * on the same dialog would add views that already have a parent, which ViewGroup rejects.
     */
    public final Dialog showWithUrl(final String url, RequestOptions options) {
        // Without a client there is nothing to load the page, so nothing is added or shown.
        if (webViewClient == null) {
            Logger.warn("PartialViewDialog", "No WebView client is set!");
            return null;
        }

        // Use a 10 second timeout only when the options ask for one
        if (options.useTimeout) {
            // The value is in milliseconds; 0 is passed when the options ask for no timeout.
            setTimeout(10000);
        } else {
            setTimeout(0);
        }

        // The WebView is added first and the close bar second, so the bar is drawn above the
        // WebView. Both start as MATCH_PARENT until fixLayout replaces their params.
        contentLayout.addView(webView, new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The null check matches the other uses of this field; the constructor always creates the
        // bar.
        if (closeButtonLayout != null) {
            contentLayout.addView(closeButtonLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        // The dialog is shown before loading starts, so the first onPageStart shows the spinner
        // over a visible dialog.
        show();
        // Starts the load through the client's own loading method rather than calling
        // webView.loadUrl directly.
        webViewClient.loadUrlWithoutListener(url);
        return this;
    }

    /**
     * Installs a new timeout callback on each call, replacing any callback installed before.
     */
    private void setTimeout(int timeoutMillis) {
        if (webViewClient == null) {
            return;
        }
        webViewClient.setTimeout(timeoutMillis);
        // onRetry runs when the client's timeout fires; it logs the URL that was loading.
        webViewClient.setTimeoutCallback(new NgcoreWebViewClient.Callback() {
            @Override
            public void onRetry() {
                // Falls back to an empty string when no WebView is present, so the log line still
                // builds.
                String url = PartialViewDialog.this.webView != null
                        ? PartialViewDialog.this.webView.getUrl()
                        : "";
                Logger.error("PartialViewDialog", "WebView is timeout!:");
                Logger.debug("PartialViewDialog", " in " + url);
                // Builds an Error with code 500 and a timeout description inside the callback.
                com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                error.setCode(500);
                error.setDescription("Error.  Request timeout.");
            }
        });
    }

    /**
     * Picks the dock mode from the display's smaller side in dp and the tablet check, then sets
     * the WebView and close-bar layout params and the window animation. w and h are the size
     * offered to contentLayout, with 0 or less meaning unknown.
     */
    public final void fixLayout(int w, int h) {
        Display d = getOwnerActivity().getWindowManager().getDefaultDisplay();
        int displayScreenW = d.getWidth();
        int displayScreenH = d.getHeight();

        // Combined with dp_min below, this decides between bottom docking and the two right-docked
        // modes.
        boolean bIsTablet = DeviceUtils.isTablet();
        float density = getContext().getResources().getDisplayMetrics().density;
        // Smaller display side in dp. For example, 1080x1920 pixels at density 3.0 gives min(360,
        // 640) = 360.
        float dp_min = Math.min(displayScreenW / density, displayScreenH / density);
        // Phones with a side of at most 400dp dock at the bottom, everything else docks right
        if (!bIsTablet && (dp_min <= 400)) {
            // With dp_min 360 on a non-tablet, as in the example above, the panel docks to the
            // bottom.
            dockMode = DockMode.DrawerDockBottom80per;
        } else if (dp_min <= 400) {
            // A tablet with a smaller side of 400dp or less docks right and uses the height-based
            // width.
            dockMode = DockMode.DrawerDockRightLowDef;
        } else {
            // Reached whenever the smaller side exceeds 400dp, tablet or not.
            dockMode = DockMode.DrawerDockRightHighDef;
        }

        // Without a WebView nothing is repositioned, though dockMode has already been updated.
        if (dockMode != null && webView != null) {
            Logger.debug("PartialViewDialog", "Fixing layout for " + dockMode);
            // A zero size, as with an UNSPECIFIED measure spec, is replaced by the visible part of
            // the window.
            if (w <= 0 || h <= 0) {
                Rect visibleRect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
                w = visibleRect.width();
                h = visibleRect.height();
            }
            // widgetWidth and widgetHeight are pixels or MATCH_PARENT; position is the
            // RelativeLayout rule that anchors the WebView.
            int widgetWidth, widgetHeight, position;
            String explanation;
            switch (dockMode) {
            case DrawerDockRightLowDef:
                DisplayMetrics displayMetrics = new DisplayMetrics();
                d.getMetrics(displayMetrics);
                // The panel width equals the available height. With h 700 and a close button of 80
                // pixels, the panel is 700 wide and 620 tall.
                widgetWidth = h;
                // The close bar takes its height from the panel, so bar plus WebView together fill
                // h.
                widgetHeight = h - (closeButtonLayout == null ? 0 : closeButtonSize);
                position = RelativeLayout.ALIGN_PARENT_RIGHT;
                explanation = "align parent right";
                break;
            case DrawerDockRightHighDef:
                DisplayMetrics displayMetrics2 = new DisplayMetrics();
                float dens = getContext().getResources().getDisplayMetrics().density;
                d.getMetrics(displayMetrics2);
                // Capped at 400dp. At density 2.0 with w 1600, the width is min(800, 1600) = 800
                // pixels.
                widgetWidth = (int) Math.min(400.0F * dens, w);
                widgetHeight = h - (closeButtonLayout == null ? 0 : closeButtonSize);

                position = RelativeLayout.ALIGN_PARENT_RIGHT;
                explanation = "align parent right";
                break;
            case DrawerDockBottom80per:
                widgetWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
                // 80 percent of the height minus the bar. With h 1800 and a 120-pixel button, this
                // gives 1440 - 120 = 1320 pixels.
                widgetHeight = (int) ((0.8F * h) - (closeButtonLayout == null ? 0 : closeButtonSize));
                position = RelativeLayout.ALIGN_PARENT_BOTTOM;
                explanation = "align parent bottom";
                break;
            default:
                // Fallback that fills and centres the panel if a dock mode has no case of its own.
                widgetWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
                widgetHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
                position = RelativeLayout.CENTER_IN_PARENT;
                explanation = "center in parent";
                break;
            }
            Logger.info(
                "PartialViewDialog",
                String.format(
                    "Positioning WebView at [%4d x %4d]\n                within [%4d x %4d], " + explanation
                        , widgetWidth, widgetHeight, w, h));
            // New params are built on every call, so every measure pass replaces whatever was set
            // before.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widgetWidth,
                widgetHeight);
            // Adds the anchoring rule for the chosen mode.
            layoutParams.addRule(position, RelativeLayout.TRUE);
            // Added in every mode, so right-docked panels also sit at the bottom, leaving the
            // close bar and dimmed space above them.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // If an anchor view were missing, the rule would align to the parent instead.
            layoutParams.alignWithParent = true;
            // The animation style is looked up by name on each layout pass; an id of 0 from a
            // missing style is passed through as is.
            getWindow().setWindowAnimations(getOwnerActivity().getResources().getIdentifier(
                dockMode.getAnimations(), "style", getOwnerActivity().getPackageName()));
            webView.setLayoutParams(layoutParams);
            // A fixed id so the close bar's ABOVE and ALIGN_RIGHT rules can refer to the WebView.
            webView.setId(1);
            // Same width as the WebView, so the bar spans the panel exactly; its height comes from
            // the button, with a minimum of closeButtonSize.
            RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                widgetWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            closeButtonParams.addRule(RelativeLayout.ABOVE, webView.getId()); // Place it on the top
            closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId()); // Align it with
                                                                                    // the WebView's right edge
            if (closeButtonLayout != null) {
                // Params are applied here only; the bar is added to contentLayout in showWithUrl.
                closeButtonLayout.setLayoutParams(closeButtonParams);
                // Keeps the bar at least one button edge tall, matching the amount subtracted from
                // the WebView height.
                closeButtonLayout.setMinimumHeight(closeButtonSize);
            }
        }
    }

    /**
     * Takes over the back key to navigate the WebView history before closing. Other keys go to the
     * default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key consumed by GameSettings.isLongPressMenuSuppressed is reported as handled and goes no
        // further.
        boolean handled = true;
        // The suppression check comes first, so a suppressed event never reaches the back-key
        // logic or super.
        if (!GameSettings.isLongPressMenuSuppressed(event)) {
            // Back goes back in the WebView history, or closes the dialog
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && webView != null) {
                // Only the ACTION_UP of back reaches here, so one press moves one page back or
                // closes the dialog once.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    cancel();
                }
            } else {
                // Back ACTION_DOWN events also land here; with setCancelable(false), the default
                // back handling does not cancel the dialog.
                handled = super.dispatchKeyEvent(event);
            }
        }
        return handled;
    }

    /**
     * Inner, non-static class, so it reaches the dialog's progressDialog and cancel(). It maps
     * page events and embedded commands onto dialog actions.
     */
    protected class PartialWebViewClient extends NgcoreWebViewClient {
        /**
         * Set when the error page replaces a load that had no history to go back to; consumed by
         * the next onPageFinished.
         */
        private boolean pendingClear = false;

        /**
         * Takes the WebView it serves; the constructor may throw SDKException from the superclass.
         */
        public PartialWebViewClient(WebView view) throws SDKException {
            super(view);
        }

        // After an error page was shown without any history to go back to,
        // the history is cleared once the next page has finished loading
        @Override
        public void onPageFinished(WebView view, String url) {
            // The superclass runs first, then the history is cleared. This keeps back navigation
            // from returning to the failed page entry.
            super.onPageFinished(view, url);
            // Cleared right after use, so the history is dropped only once for each error.
            if (pendingClear) {
                view.clearHistory();
                pendingClear = false;
            }
        }

        /**
         * Lets the superclass handle every command, then closes the dialog for the dismiss
         * command.
         */
        @Override
        protected void handleNgcoreCommand(WebView view, String command,
            Bundle extras) throws SDKException {
            super.handleNgcoreCommand(view, command, extras);
            // Prefix match, so a dismiss command that carries a query string still closes the
            // dialog.
            if (command.startsWith("ngcore:///dismiss_window")) {
                PartialViewDialog.this.cancel();
            }
        }

        @Override
        protected final void onPageStart() {
            // The spinner is a separate dialog shown over this one at each page start.
            progressDialog.show();
        }

        @Override
        protected final void onPageReset() {
            // cancel also runs when the spinner is not showing.
            progressDialog.cancel();
        }

        @Override
        protected final void onSessionCallback(final String command) throws SDKException {
            // The command's query becomes a Bundle; only the presence of the key is checked, not
            // its value.
            Bundle params = UrlParser.parseQuery(command);
            // Commands without please_login are ignored without logging.
            if (params.containsKey("please_login")) {
                Logger.debug("PartialViewDialog", "please_login received");
                // Login is requested before the dialog closes, so the login controller is told
                // while the panel is still up.
                LoginControllerBase.getInstance()
                .notifyLoginRequired();
                PartialViewDialog.this.cancel();
            }
        }

        @Override
        protected final void onOauthCallback(final String command) throws SDKException {
            // Logs at warn level; the command text itself is only logged at debug level.
            Logger.warn("PartialViewDialog", "Cannot handle token update command:");
            Logger.debug("PartialViewDialog", "command=" + command);
        }

        @Override
        protected final void onLoginSession(final String command) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle SSO login command:");
            Logger.debug("PartialViewDialog", "command=" + command);
        }

        @Override
        protected final void onLoginCancel(final String command) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle login cancel command:");
            Logger.debug("PartialViewDialog", "command=" + command);
        }

        @Override
        protected final void onLogout(final String command) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle logout command:");
            Logger.debug("PartialViewDialog", "command=" + command);
        }

        @Override
        protected final void onIabPurchase(final String command) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle in-app billing command:");
            Logger.debug("PartialViewDialog", "command=" + command);
        }

        @Override
        protected final void onTstorePurchase(final String command) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle T Store purchase command:");
            Logger.debug("PartialViewDialog", "command=" + command);
        }

        @Override
        protected final void onOllehPurchase(final String command) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle Olleh purchase command:");
            Logger.debug("PartialViewDialog", "command=" + command);
        }

        /**
         * Left empty so the counts have no effect in this dialog.
         */
        @Override
        protected final void onNotificationNumUpdate(final int numNotification,
            final int numGameNotification)
            throws SDKException {
            // notification counts are ignored in this dialog
        }

        /**
         * Logs the failure and lets the superclass handle it, then shows a region-specific error
         * display. Other regions get only the logging and the superclass behaviour.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
            Logger.info("PartialViewDialog", "onReceivedError" + errorCode + ":" + description);
            Logger.debug("PartialViewDialog", " in " + failingUrl);
            // The superclass runs before the regional handling, so its reaction comes first.
            super.onReceivedError(view, errorCode, description, failingUrl);
            // This branch replaces the failed content with an inline HTML page.
            if (GameSettings.isKoreaRegion()) {
                // replace the failed page with a local network error page
                view.stopLoading();
                // Stepping back, when possible, keeps the failed URL out of the history. Otherwise
                // pendingClear drops it after the next page finishes.
                if (view.canGoBack()) {
                    view.goBack();
                } else {
                    pendingClear = true;
                }
                // Loads the page from memory with failingUrl as the history URL and no base URL,
                // so no network access is needed.
                view.loadDataWithBaseURL(null,
                    "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" /><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta http-equiv=\"Cache-Control\" content=\"max-age=0\"><title>게임 포털</title></head><body><div style=\"width:300px; margin:0 auto; padding:96px 0px 0\"><div style=\" background-color:#000; color:#FFF; border:solid 3px #acacac\"><p style=\"border-bottom:solid 1px #3c3c3c; text-align:center;padding:8px 0;margin:0;background: -webkit-gradient(linear, left top, left bottom, from(#2f312e), color-stop(0.3, #262725), color-stop(0.5, #212220), color-stop(0.9, #171717), to(#303030));text-shadow:-2px -2px 3px rgba(0,0,0,0.5); font-weight:bold;color:#c8c8c8;\">네트워크 에러</p><div style=\" padding:22px 17px;\"><p style=\" text-align:center; margin:0;\"><img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGwAAABjCAYAAAB+MOUYAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDoxMTc4Mjk0MTJBMUZFMjExQkNBQUY0Mzc0MzkxREREQiIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo2MkU0NTNBNjFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo2MkU0NTNBNTFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M1LjEgV2luZG93cyI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjE4NzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjExNzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+jNok9wAAGONJREFUeNrsXVtTW0e2bm1tiftdV0CATTwnnoqdh8yp5OQleT2TtzOV9/yyvMx5OPOUx1QleUtVpspTlfjEdojvNjiAAHMHYxDSrK+9lli0WrIASUCiXdUlgS57q79ey927d3cppfROXuIjQg0/IHD+J0eJm/57Uh/hJQcrwmBF1d8uYEVu8vxSAxf+DoAK+THqACcAFagd8mORnxcvK2jhJQNKHkNuMWpxap38GKrfBEAOqO1zes2PBQVesQ1Y846SsqIYg4TWTa2XHzv4tQhbEgB6RW2X2g4/7vH3FarEuTZgDbQwcYEAqodaH7UBaoP82OMABnC2qa1T21Au0yjQDtsW1jywomxF3QzQCLUEtRT/LQCGbFEbDNgKfy6qGGXRISRtwJoAWEyBBaCy1MaoJff396dfvHhxbWVlZbhYLIY9PT1bmUxmIZlM3qfX56l18e+NOGSkdJncYnjJwOrkeDVELUNtHG1tbe39W7du/Wc+n+8KgsCgFQqFdDwef+f69etXbt68+c9IJBJTYB1wK3qofxuwBlD4kFkgYlS/sq7x3d39P//www//tbq6Guvu7jYEjP1gR0eHOTg4MLdv3x4nAD++ceNGoWKOr7kJcIeXhTEGl+AaNdHoZYKRZMBy9+/f/zNZ2DGw5CALMx0dnebnn38eI0D/g/41ypY5wsD3OLEt0gbs7BYWcqf2KKJh3SGBMPnkyZMsQPHmAaWSCcPQUEwzd+7cucouFKCl2a32cWyLexhkG7BTXJskx13cucPMCNHpybt3706Hw+EKq4JF+ayNXGOOAE4w4CkeAP2OlUXbgJ2NGYp1DbFVJA8PDxMzMzPj9GgZoRwACi4QhMMFDf+nWNf54MGDHH9XlsnLgIplMe6ToA3Y2Wj8IHcuXFni4cOHuaWlpW4Aow8AODg4aK5du2aBxN/lLyW3iUafzWxvb2dUwj2iQItfdOYcXFBXGOXO62WXJUQjSTQ+++uvv44jLunYBYuCe8xms2ZyctIkEoljgEksW1tbi5FrnGBrHWXgNAGJXeR4dlEBE1coSbJYVxqdvbOzE6OjwrqSyaQFCkQkl8tZgFzQwCiJWaaWl5dH1fdKLOu+6DT/IgImOVe3YoawhsTLly9Tz549S8MV6plyoe+wLFgZABsaGjKjo6MVsQyukt4fuffu3QQ9JpjiJzw0vw1YHdcirrDTIRqg4gmi8VMERsSl8YVCwUxMTFiQtEVNTU2Znp4er2vM5/Ogc2P8/WkeGIMcyzoVAYm0AaudKVEhdg4AAAD5SURBVIkEJWBZZYIsK7ewsDAAS9IHrAmgADAAKZYHy8L/r169ap+7tStM8yf29vZkQKQ9ND+8aKBdFMD01InohUPcidmsMqIUSjSZSCQIiBNisy5Yh84pAJjEH8QlgLmwsGD6+vqsrjGfz4PmjfH3p3lgDHIs61QEJNIGrHbeJRKUgGWVCbKs3MLCwgAsSR+wJoACwACkWB4sC/+/evWqfe7WrjDNn9jb25MBkfbQ/PCigXZRANNTJ6IXDnEnZrPKiFIo0WQikSAgTojNumAdOqcAYBJ/EJcA5sLCgunr67O6xnw+D5o3xt+f5oExyLGsUxGQSBuw2nmXSFACllUmyLJyCwsLA7AkfcCaAAoAA5BiebAs/P/q1av2uVu7wjR/Ym9vTwZE2kPzw4sG2kUBTE+diF44xJ2YzSojSqFEk4lEgoA4ITbrgnXonAKASfxBXAKYCwsLpq+vz+oa8/k8aN4Yf3+aB8Ygx7JORUAibcBq510iQQlYVpkgy8otLCwMwJL0AWsCKAAMQIrlwbLw/6tXr9rnbu0K0/yJvb09GRBpD80PLxpoFwUwPXUieuEQd2I2q4wohRJNJhIJAuKE2KwL1qFzCgAm8QdxCWAuLCyYvr4+q2vM5/OgeWP8/WkeGIMcyzoVAYm0AaudKVEhdg4AAAD5SURBVIkEJWBZZYIsK7ewsDAAS9IHrAmgADAAKZYHy8L/r169ap+7tStM8yf29vZkQKQ9ND+8aKBdFMD01InohUPcidmsMqIUSjSZSCQIiBNisy5Yh84pAJjEH8QlgLmwsGD6+vqsrjGfz4PmjfH3p3lgDHIs61QEJNIGrHbeJRKUgGWVCbKs3MLCwgAsSR+wJoACwACkWB4sC/+/evWqfe7WrjDNn9jb25MBkfbQ/PCigXZRANNTJ6IXDnEnZrPKiFIo0WQikSAgTojNumAdOqcAYBJ/EJcA5sLCgunr67O6xnw+D5o3xt+f5oExyLGsUxGQSBuw2nmXSFACllUmyLJyCwsLA7AkfcCaAAoAA5BiebAs/P/q1av2uVu7wjR/Ym9vTwZE2kPzw4sG2kUBTE+diF44xJ2YzSojSqFEk4lEgoA4ITbrgnXonAKASfxBXAKYCwsLpq+vz+oa8/k8aN4Yf3+aB8Ygx7JORUAibcBq510iQQlYVpkgy8otLCwMwJL0AWsCKAAMQIrlwbLw/6tXr9rnbu0K0/yJvb09GRBpD80PLxpoFwUwPXUieuEQd2I2q4wohRJNJhIJAuKE2KwL1qFzCgAm8QdxCWAuLCyYvr4+q2vM5/OgeWP8/WkeGIMcyzoVAYm0AaudKVEhdg4AAAD5SURBVIkEJWBZZYIsK7ewsDAAS9IHrAmgADAAKZYHy8L/r169ap+7tStM8yf29vZkQKQ9ND+8aKBdFMD01InohUPcidmsMqIUSjSZSCQIiBNisy5Yh84pAJjEH8QlgLmwsGD6+vqsrjGfz4PmjfH3p3lgDHIs61QEJNIGrHbeJRKUgGWVCbKs3MLCwgAsSR+wJoACwACkWB4sC/+/evWqfe7WrjDNn9jb25MBkfbQ/PCigXZRANNTJ6IXDnEnZrPKiFIo0WQikSAgTojNumAdOqcAYBJ/EJcA5sLCgunr67O6xnw+D5o3xt+f5oExyLGsUxGQSBuw2nmXSFACllUmyLJyCwsLA7AkfcCaAAoAA5BiebAs/P/q1av2uVu7wjR/Ym9vTwZE2kPzw4sG2kUBTE+diF44xJ2YzSojSqFEk4lEgoA4ITbrgnXonAKASfxBXAKYCwsLpq+vz+oa8/k8aN4Yf3+aB8Ygx7JORUAibcBq510iQQlYVpkgy8otLCwMwJL0AWsCKAAMQIrlwbLw/6tXr9rnbu0K0/yJvb09GRBpD80PLxpoFwUwPXUieuEQd2I2q4wohRJNJhIJAuKE2KwL1qFzCgAm8QdxCWAuLCyYvr4+q2vM5/OgeWP8/WkeGIMcyzoVAYm0AaudKVEhdg4AAAD5SURBVIkEJWBZZYIsK7ewsDAAS9IHrAmgADAAKZYHy8L/r169ap+7tStM8yf29vZkQKQ9ND+8aKBdFMD01InohUPcidmsMqIUSjSZSCQIiBNisy5Yh84pAJjEH8QlgLmwsGD6+vqsrjGfz4PmjfH3p3lgDHIs61QEJNIGrHbeJRKUgGWVCbKs3MLCwgAsSR+wJoACwACkWB4sC/+/evWqfe7WrjDNn9jb25MBkfbQ/PCigXZRANNTJ6IXDnEnZrPKiFIo0WQikSAgTojNumAdOqcAYBJ/EJcA5sLCgunr67O6xnw+D5o3xt+f5oExyLGsUxGQSBuw2nmXSFACllUmyLJyCwsLA7AkfcCaAAoAA5BiebAs/P/q1av2uVu7wjR/Ym9vTwZE2kPzw4sG2kUBTE+diF44xJ2YzSojSqFEk4lEgoA4ITbrgnXonAKASfxBXAKYCwsLpq+vz+oa8/k8aN4Yf3+aB8Ygx7JORUAibcBq510iQQlYVpkgy8otLCwMwJL0AWsCKAAMQIrlwbLw/6tXr9rnbu0K0/yJvb09GRBpD80PLxpoFwUwPXUieuEQd2I2q4wohRJNJhIJAuKE2KwL1qFzCgAm8QdxCWAuLCyYvr4+q2vM5/OgeWP8/WkeGIMcyzoVAYm0AaudKVEhdg4AAAD5SURBVIkEJWBZZYIsK7ewsDAAS9IHrAmgADAAKZYHy8L/r169ap+7tStM8yf29vZkQKQ9ND+8aKBdFMD01InohUPcidmsMqIUSjSZSCQIiBNisy5Yh84pAJjEH8QlgLmwsGD6+vqsrjGfz4PmjfH3p3lgDHIs61QEJNIGrHbeJRKUgGWVCbKs3MLCwgAsSR+wJoACwACkWB4sC/+/evWqfe7WrjDNn9jb25MBkfbQ/PCigXZRANNTJ6IXDnEnZrPKiFIo0WQikSAgTojNumAdOqcAYBJ/EJcA5sLCgunr67O6xnw+D5o3xt+f5oExyLGsUxGQSBuw2nmXSFACllUmyLJyCwsLA7AkfcCaAAoAA5BiebAs/P/q1av2uVu7wjR/Ym9vTwZE2kPzw4sG2kUBTE+diF44xJ2YzSojSqFEk4lEgoA4ITbrgnXonAKASfxBXAKYCwsLpq+vz+oa8/k8aN4Yf3+aB8YgwXUDeZBJNGQh0tECEvi7ACap+gUGA0hUAk8dYBIgdlAjdgAUiN0XbLQSTApQnq55LEQj7NK6rmy06XbZ7dMgAFeEGgV2tn4uXn+D2lRN2UaumZV4h8jJKk7lkqVHyJ0OhJHBrFQt80OmliDPYigbeCBoK9VyW8Rm0KWOm4bzUFaX/tcJgCYDFarClkDuht4t+g/EQwEXlR20pS5nEQMsdC24YQCCgfR344n5RwYLuynLANtIr3E/YC9HS9AIdzC1P0R8NMbvU0YfWFqSkWy3aSQzg4YMfoQuQS39//zCXYPb2YHYoTHOJP1M+s1n9fAfAAEfz75PCahisAAAAAAElFTkSuQmCC\" width=\"54\" height=\"49\" ></p><p style=\"margin-bottom:0; line-height:1.5;\">네트워크 연결 상태를 확인 하시고 다시 실행해 주세요.</p></div></div></div></body></html>",
                    "text/html", "UTF-8", failingUrl);
                // Hides the spinner now, because the page that failed will not reach a normal
                // finish.
                progressDialog.cancel();
            } else if (GameSettings.isJapanRegion()) {
                // In this region the connection error display is shown instead of an inline page.
                Logger.debug("PartialViewDialog", "errorCode: " + errorCode);
                showConnectionError();
            }
        }

        @Override
        protected final void handleMailtoLink(final String url) {
            // ACTION_SENDTO with the mailto URI as data, the standard intent for composing a
            // message to the given address.
            final Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(url));
            // Started from the activity held by ActivityStateManager through the proxy activity,
            // not from this dialog's owner activity.
            RalnevanProxyActivity.startActivityViaProxy(
                ActivityStateManager.getInstance().getActivity(),
                intent);
        }
        
        @Override
        protected final void onLoginSdkOutCallback(final String url) throws SDKException {
            // Logged at warn level with the URL; the command is otherwise ignored.
            Logger.warn("PartialViewDialog", "Cannnot handle login sdk out command:" + url);
        }
    }

}
