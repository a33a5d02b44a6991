/*
 * Detects the soft keyboard during layout by comparing the height offered to this frame with the
 * display height below the visible frame's top. Any change in that state is reported to an
 * optional listener.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class SoftKeyboardDetectingFrameLayout extends FrameLayout {

  private static final String TAG = SoftKeyboardDetectingFrameLayout.class.getSimpleName();
  public static final int SOFT_KEYBOARD_MINIMUM_HEIGHT = 100; 
  private boolean mSoftKeyboardIsShown;
  private OnSoftKeyShownListener mListener;

  public SoftKeyboardDetectingFrameLayout(Context context) {
    super(context);
  }
  
  public void setListener(OnSoftKeyShownListener listener) {
    mListener = listener;
  }

  /**
   * The gap is the display height minus the visible top minus the offered height, in pixels, and
   * more than 100 counts as a keyboard. Example: display 1280 and top 50 give 530 (shown) when 700
   * is offered, and 30 (hidden) when 1200 is offered. The listener fires only when the state
   * changes, starting from hidden. getContext must be an Activity, or the cast throws.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    
    int h = View.MeasureSpec.getSize(heightMeasureSpec);
    
    Activity act = (Activity) getContext();
    Rect r = new Rect();
    act.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
    int top = r.top;
    int height = act.getWindowManager().getDefaultDisplay().getHeight();
    
    boolean isShown = ((height - top - h) > SOFT_KEYBOARD_MINIMUM_HEIGHT);
    if (isShown != mSoftKeyboardIsShown) {
      mSoftKeyboardIsShown = isShown;
      
      Log.d(TAG, "onMeasure: h=" + h + ", isShown=" + isShown);

      if (mListener != null) {
        mListener.onSoftKeyboardShown(isShown);
      }
    }
    
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public interface OnSoftKeyShownListener {
    public void onSoftKeyboardShown(boolean isShown);
  }
}
