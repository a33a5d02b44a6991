/*
 * Parses a shellapp XML resource into an SACLayout and an SACSound, then builds Android views from
 * that model. initialize must run first: it walks the XML with a stack of tag ids, creating a
 * model object for each element found in an allowed place. It also checks that each end tag closes
 * the tag that was opened. The inflate methods then read mLayout: inflateWebView sets margins on a
 * web view, and inflateHeader and inflateFooter build a frame holding the named bar and its
 * buttons. inflateButton, shared by both, turns one SACButton into an image button with a pressed
 * image, a link tag and a sound effect.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import jp.obtarel.shellappclient.local.Config;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SACInflater {
    public static final String SHELLAPP_TAG = "shellapp";

    /**
     * Tag ids kept on the parent stack. UNKNOWN marks a tag that is ignored together with
     * everything nested in it, and NONE is the bottom of the stack before the root tag.
     */
    private static final int UNKNOWN = -1;
    private static final int NONE = 0;
    private static final int SHELLAPP = 1;
    private static final int LAYOUT = 2;
    private static final int WEBVIEW = 3;
    private static final int FOOTER = 4;
    private static final int HEADER = 5;
    private static final int BUTTON = 6;
    private static final int COMMUNITY = 7;
    private static final int SOUND = 8;
    private static final int MUSIC = 9;
    private static final int SOUNDEFFECT = 10;

    /**
     * Maps XML element names to tag ids; a name not found here is treated as UNKNOWN.
     */
    private static final HashMap<String, Integer> sTagIdMap =
            new HashMap<String, Integer>();
    static {
        sTagIdMap.put(SHELLAPP_TAG, SHELLAPP);
        sTagIdMap.put(SACLayout.LAYOUT_TAG, LAYOUT);
        sTagIdMap.put(SACCommunity.COMMUNITY_TAG, COMMUNITY);
        sTagIdMap.put("webview", WEBVIEW);
        sTagIdMap.put(SACHeader.HEADER_TAG, HEADER);
        sTagIdMap.put(SACFooter.FOOTER_TAG, FOOTER);
        sTagIdMap.put(SACButton.BUTTON_TAG, BUTTON);
        sTagIdMap.put("sound", SOUND);
        sTagIdMap.put("music", MUSIC);
        sTagIdMap.put("soundeffect", SOUNDEFFECT);
    }

    private final Context mContext;

    /**
     * Both stay null until initialize meets a layout or sound element in an accepted place.
     */
    private SACLayout mLayout = null;
    private SACSound sound = null;

    public SACInflater(Context context) {
        mContext = context;
    }

    /**
     * Must be called before the inflate methods, which read mLayout. A second call replaces
     * mLayout only if the new resource contains a layout element.
     */
    public void initialize(int xmlResouceId) throws XmlPullParserException,
            IOException {
        // One attribute map is cleared and refilled for every start tag, so the model constructors
        // and SACSound must read the values during the call that receives it.
        HashMap<String, String> attr = new HashMap<String, String>();
        Stack<Integer> parentTags = new Stack<Integer>();
        // With NONE at the bottom, the root element is handled by the NONE case. Every start tag
        // pushes exactly one id and every end tag pops one, which keeps the stack in step with the
        // nesting depth.
        parentTags.push(NONE);

        WindowManager wm =
                (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        int dispWidth = disp.getWidth();
        int dispHeight = disp.getHeight();
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // ステータスバーの高さを差し引く
        dispHeight -= (int)Math.ceil(25.0f * scale);
        XmlResourceParser parser =
                mContext.getResources().getXml(xmlResouceId);

        SACFooter footer = null;
        SACHeader header = null;

        try {
            // Moves past the START_DOCUMENT event so the loop starts at the first element or text
            // event.
            parser.next();
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e =
                    parser.next()) {
                if (e == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    Integer refId = sTagIdMap.get(name);
                    int selfTag = (refId != null ? refId : UNKNOWN);
                    int parentTag = parentTags.peek();

                    attr.clear();

                    // Attributes are collected only for a known tag under a known parent; inside
                    // an ignored subtree the map stays empty.
                    if (parentTag != UNKNOWN && selfTag != UNKNOWN) {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            attr.put(parser.getAttributeName(i),
                                parser.getAttributeValue(i));
                        }
                    }

                    // Accepted nesting is shellapp > layout or sound; layout > webview, footer,
                    // header, community or sound; footer and header > button; sound > music or
                    // soundeffect. Any other tag is pushed as UNKNOWN, so its subtree is skipped.
                    switch (parentTag) {
                    case NONE:
                        if (selfTag == SHELLAPP) {
                            parentTags.push(selfTag);
                        } else {
                            // 知らないタグはすべて同じような階層にいるとみなす
                            parentTags.push(UNKNOWN);
                        }
                        break;

                    case SHELLAPP:
                        if (selfTag == LAYOUT) {
                            parentTags.push(selfTag);
                            // A later layout element replaces the earlier model, including its
                            // headers and footers.
                            mLayout = new SACLayout();
                        } else if (selfTag == SOUND) {
                            parentTags.push(selfTag);
                            sound = SACSound.getInstance(mContext);
                        } else {
                            parentTags.push(UNKNOWN);
                        }
                        break;

                    case LAYOUT:
                        switch (selfTag) {
                        default:
                            parentTags.push(UNKNOWN);
                            break;

                        case WEBVIEW:
                            // SACWebView's fields left, top, right and bottom feed inflateWebView.
                            mLayout.webview = new SACWebView(attr, dispWidth, dispHeight);
                            parentTags.push(selfTag);
                            break;

                        case FOOTER:
                            // Kept in footer so the buttons that follow attach to it; with several
                            // footers, each button goes to the most recent one.
                            footer = new SACFooter(attr, dispWidth, dispHeight);
                            mLayout.footers.add(footer);
                            parentTags.push(selfTag);
                            break;

                        case HEADER:
                            header = new SACHeader(attr, dispWidth, dispHeight);
                            mLayout.headers.add(header);
                            parentTags.push(selfTag);
                            break;

                        case COMMUNITY:
                            mLayout.community = new SACCommunity(attr, dispWidth, dispHeight);
                            parentTags.push(selfTag);
                            break;
                        case SOUND:
                            parentTags.push(selfTag);
                            sound = SACSound.getInstance(mContext);
                            break;
                        }
                        break;

                    case FOOTER:
                        if (selfTag == BUTTON) {
                            SACButton button = new SACButton(attr, dispWidth, dispHeight);
                            footer.buttons.add(button);
                            parentTags.push(selfTag);
                        } else {
                            parentTags.push(UNKNOWN);
                        }
                        break;

                    case HEADER:
                        if (selfTag == BUTTON) {
                            SACButton button = new SACButton(attr, dispWidth, dispHeight);
                            header.buttons.add(button);
                            parentTags.push(selfTag);
                        } else {
                            parentTags.push(UNKNOWN);
                        }
                        break;
                    case SOUND:
                        switch (selfTag) {
                        default:
                            parentTags.push(UNKNOWN);
                            break;

                        case MUSIC:
                            sound.addMusic(attr);
                            parentTags.push(selfTag);
                            break;
                        case SOUNDEFFECT:
                            sound.addSoundeffect(attr);
                            parentTags.push(selfTag);
                            break;
                        }
                        break;

                    // Reached when the parent is UNKNOWN or a leaf such as webview, button,
                    // community, music or soundeffect, so the children of those tags are ignored.
                    default:
                        parentTags.push(UNKNOWN);
                        break;
                    }
                } else if (e == XmlPullParser.END_TAG) {
                    // An UNKNOWN entry needs no check. Otherwise the closing name must map to the
                    // id that was pushed, or IllegalStateException stops parsing. Because a known
                    // tag in the wrong place is pushed as UNKNOWN, its end tag is skipped as well.
                    int tag = parentTags.pop();

                    if (tag != UNKNOWN) {
                        String name = parser.getName();
                        Integer rid = sTagIdMap.get(name);
                        int id = (rid != null ? rid : UNKNOWN);
                        if (tag != id) {
                            throw new IllegalStateException("Tag inconsistent: " + name);
                        }
                    }
                }
            }
        } finally {
            // The parser is closed both on a normal end and when an exception is thrown.
            parser.close();
        }
    }

    /**
     * Returns null when no layout or webview element was parsed. Otherwise the view fills its
     * parent, inset by the webview element's pixel margins.
     */
    public RalnevanWebView inflateWebView() {
        RalnevanWebView ralnevanWebView = null;

        if (mLayout != null && mLayout.webview != null) {
            ralnevanWebView = new RalnevanWebView(mContext);
            ralnevanWebView.setScalesToFit(mLayout.webview.scalesToFit);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                        LayoutParams.FILL_PARENT);
            params.gravity = Gravity.TOP;
            params.leftMargin = mLayout.webview.left;
            params.topMargin = mLayout.webview.top;
            params.rightMargin = mLayout.webview.right;
            params.bottomMargin = mLayout.webview.bottom;
            ralnevanWebView.setLayoutParams(params);
        }
        return ralnevanWebView;
    }

    /**
     * Passes the parsed layout to NativeSDKWrapper; the layout is null if initialize found no
     * layout element.
     */
    public void inflateCommunityButton() {
        NativeSDKWrapper.getInstance().inflateCommunityButton(mLayout);
    }

    /**
     * Returns null when no header's name equals marker; the first match in document order wins.
     * mLayout must be set and marker must be non-null, since both are dereferenced.
     */
    public FrameLayout inflateHeader(String marker) {
        FrameLayout baseFrameLayout = null;
        SACHeader header = null;

        for (Iterator<SACHeader> iterator =
                mLayout.headers.iterator(); iterator.hasNext();) {
            header = iterator.next();
            if (marker.equals(header.name)) {
                break;
            }
            // Reset after each miss so that header is null when the loop ends without a match.
            header = null;
        }

        if (header != null) {
            FrameLayout frame = new FrameLayout(mContext);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(header.width, header.height);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.topMargin = header.top;
            params.leftMargin = header.left;
            frame.setLayoutParams(params);
            // Consuming every touch keeps taps on the bar background from reaching views beneath
            // it.
            frame.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            if (!TextUtils.isEmpty(header.background)) {
                try {
                    // getIdentifier returns 0 when no drawable has that name, and
                    // setBackgroundResource treats 0 as no background.
                    int iconId =
                            mContext.getResources().getIdentifier(
                                header.background, "drawable",
                                mContext.getPackageName());
                    frame.setBackgroundResource(iconId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The outer frame grows to cover buttons that reach past the bar. Example: width 640
            // and a button at left 600 with width 80 give maxRight 680.
            int maxRight = header.width;
            int maxBottom = header.height;

            for (Iterator<SACButton> iterator =
                    header.buttons.iterator(); iterator.hasNext();) {
                SACButton button = iterator.next();
                if (maxRight <= button.left + button.width) {
                    maxRight = button.left + button.width;
                }
                if (maxBottom <= button.top + button.height) {
                    maxBottom = button.top + button.height;
                }
            }

            // The outer frame sits at the header's top and left and holds the background frame
            // first. Buttons added after it are drawn above it and receive touches first.
            baseFrameLayout = new FrameLayout(mContext);
            FrameLayout.LayoutParams baseParams =
                    new FrameLayout.LayoutParams(maxRight, maxBottom);
            baseParams.gravity = Gravity.TOP | Gravity.LEFT;
            baseParams.topMargin = header.top;
            baseParams.leftMargin = header.left;
            baseFrameLayout.setLayoutParams(baseParams);
            baseFrameLayout.addView(frame);

            for (Iterator<SACButton> iterator =
                    header.buttons.iterator(); iterator.hasNext();) {
                SACButton button = iterator.next();
                // A button whose normal image cannot be resolved comes back null and is left out.
                ImageButton imageButton =
                        inflateButton(button, Gravity.TOP);
                if (imageButton != null) {
                    baseFrameLayout.addView(imageButton);
                }
            }
        }
        return baseFrameLayout;
    }

    /**
     * Mirrors inflateHeader but anchors to the bottom-left: the frames use footer.bottom as the
     * bottom margin, and the buttons are placed with Gravity.BOTTOM.
     */
    public FrameLayout inflateFooter(String marker) {
        FrameLayout baseFrameLayout = null;
        SACFooter footer = null;

        for (Iterator<SACFooter> iterator =
                mLayout.footers.iterator(); iterator.hasNext();) {
            footer = iterator.next();
            if (marker.equals(footer.name)) {
                break;
            }
            footer = null;
        }

        if (footer != null) {
            FrameLayout frame = new FrameLayout(mContext);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(footer.width, footer.height);
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            params.leftMargin = footer.left;
            params.bottomMargin = footer.bottom;
            frame.setLayoutParams(params);
            frame.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            if (!TextUtils.isEmpty(footer.background)) {
                try {
                    int iconId =
                            mContext.getResources().getIdentifier(
                                footer.background, "drawable",
                                mContext.getPackageName());
                    frame.setBackgroundResource(iconId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int maxRight = footer.width;
            int maxBottom = footer.height;

            for (Iterator<SACButton> iterator =
                    footer.buttons.iterator(); iterator.hasNext();) {
                SACButton button = iterator.next();
                if (maxRight <= button.left + button.width) {
                    maxRight = button.left + button.width;
                }
                // Vertical extent is measured up from the bottom: a button with bottom 10 and
                // height 90 on an 80-high footer gives maxBottom 100.
                if (maxBottom <= button.bottom + button.height) {
                    maxBottom = button.bottom + button.height;
                }
            }

            baseFrameLayout = new FrameLayout(mContext);
            FrameLayout.LayoutParams baseParams =
                    new FrameLayout.LayoutParams(maxRight, maxBottom);
            baseParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            baseParams.bottomMargin = footer.bottom;
            baseParams.leftMargin = footer.left;
            baseFrameLayout.setLayoutParams(baseParams);
            baseFrameLayout.addView(frame);

            for (Iterator<SACButton> iterator =
                    footer.buttons.iterator(); iterator.hasNext();) {
                SACButton button = iterator.next();
                ImageButton imageButton =
                        inflateButton(button, Gravity.BOTTOM);
                if (imageButton != null) {
                    baseFrameLayout.addView(imageButton);
                }
            }
        }
        return baseFrameLayout;
    }

    /**
     * Returns null when button.normal is missing or names no drawable, so callers skip it.
     * Otherwise the button is placed with left plus the given vertical gravity, shows its normal
     * image stretched to fit, and stores its link as the view tag.
     */
    private ImageButton inflateButton(SACButton button, int gravity) {
        // -1 marks that no lookup ran or that it threw; both -1 and 0 count as missing below.
        int reNormal = -1;
        int reOver = -1;
        ImageButton imageButton = new ImageButton(mContext);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                    button.width, button.height);
        params.gravity = Gravity.LEFT | gravity;
        // All three margins are set. With gravity TOP the bottom margin does not move the button,
        // and with BOTTOM the top margin does not.
        params.topMargin = button.top;
        params.leftMargin = button.left;
        params.bottomMargin = button.bottom;
        // Only the "prod_service" server type uses href alone; every other type prefers
        // hrefSandbox and falls back to href, which may be null.
        if (Config.getInstance().getServerType().equals("prod_service")) {
            imageButton.setTag(button.href);
        }
        else if (Config.getInstance().getServerType().equals("prod_sandbox")) {
            // hrefSandboxの指定がある場合はそちらを優先する
            if (button.hrefSandbox != null) {
                imageButton.setTag(button.hrefSandbox);
            }
            else {
                imageButton.setTag(button.href);
            }
        }
        // defaultはサンドボックス環境になるように
        else {
            if (button.hrefSandbox != null) {
                imageButton.setTag(button.hrefSandbox);
            }
            else {
                imageButton.setTag(button.href);
            }
        }
        // A transparent background lets only the image show, in place of the default button
        // background.
        imageButton.setBackgroundColor(Color.TRANSPARENT);

        try {
            if (button.normal != null) {
                reNormal =
                        mContext.getResources().getIdentifier(button.normal,
                            "drawable", mContext.getPackageName());
            }
            if (button.over != null) {
                reOver =
                        mContext.getResources().getIdentifier(button.over,
                            "drawable", mContext.getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getIdentifierは見つからない場合0を返す
        if (reNormal == -1 || reNormal == 0) {
            imageButton = null;
        } else {
            final int normalImage = reNormal;
            // Without a valid over image, the pressed state shows the normal image.
            final int overImage = (reOver != -1 && reOver != 0 ? reOver : normalImage);
            final String soundEffect = button.soundeffect;
            // SACSound is fetched once here and captured by the listener along with the image ids.
            final SACSound soundPlayer = SACSound.getInstance(mContext);
            imageButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageButton imageButton = (ImageButton)v;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        imageButton.setImageResource(overImage);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        imageButton.setImageResource(normalImage);
                        if (soundEffect != null) {
                            soundPlayer.playSE(soundEffect);
                        }
                    }
                    // Returning false leaves the event unconsumed, so the ImageButton's own press
                    // and click handling still runs.
                    return false;
                }
            });
            imageButton.setImageResource(reNormal);
            imageButton.setLayoutParams(params);
            // FIT_XY stretches the image to the button's size, and zero padding lets it fill the
            // whole area.
            imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
            imageButton.setPadding(0, 0, 0, 0);
        }
        return imageButton;
    }

    /**
     * Both getters return null until initialize has parsed the matching element.
     */
    public SACLayout getLayout() {
        return mLayout;
    }

    public SACSound getSound() {
        return sound;
    }
}
