// Stand-in for React Native's ReactActivity (com.facebook.react), the activity that shows the JS
// app: only what the project calls and what its start needs.
package com.facebook.react;

import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

public abstract class ReactActivity extends ComponentActivity {
  /** The one back callback: a press goes to the JS side, which here never handles it. */
  private final OnBackPressedCallback rappelRetour = new OnBackPressedCallback(true) {
    @Override
    public void handleOnBackPressed() {
      invokeDefaultOnBackPressed();
    }
  };

  private ReactActivityDelegate delegate;

  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    getOnBackPressedDispatcher().addCallback(this, rappelRetour);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  /** The plain system back: the activity finishes. */
  protected void invokeDefaultOnBackPressed() {
    finish();
  }
}
