/*
 * Points its own launch intent at ShellAppClientActivity and starts it, with extras and data
 * unchanged. When the new activity comes to the front, this one is paused, and onPause then
 * finishes it.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

// Forwards the launching intent to ShellAppClientActivity and finishes once paused.
public class ShellAppProxyActivity extends Activity {


	private static final String TAG = ShellAppProxyActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate called");
		super.onCreate(savedInstanceState);
		// fullscreen show
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = getIntent();
		intent.setClassName(this, ShellAppClientActivity.class.getName());
		startActivity(intent);
	}

    @Override
    public void onPause() {
        Log.v(TAG, "onPause called");
        super.onPause();
		// pauseで終了する
		finish();
    }

}
