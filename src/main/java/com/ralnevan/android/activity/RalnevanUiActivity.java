package com.ralnevan.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.ralnevan.android.Ralnevan;

/**
 * Base of the SDK's own full-screen activities (the dashboard). It forwards each lifecycle call to
 * Ralnevan, so ActivityStateManager keeps the SDK activity as the current one while it is shown.
 */
public class RalnevanUiActivity extends Activity {

  /**
   * Each forward comes after super, so the activity is already in its new state when Ralnevan sees
   * it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Ralnevan.onCreate(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Ralnevan.onStart(this);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    Ralnevan.onRestart(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Ralnevan.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    Ralnevan.onPause(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    Ralnevan.onStop(this);
  }

  @Override
  protected void onDestroy() {
    // Ralnevan hears of destruction last, after the platform's own teardown.
    super.onDestroy();
    Ralnevan.onDestroy(this);
  }
}
