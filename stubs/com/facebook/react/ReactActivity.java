// Stand-in for React Native's ReactActivity (react-android is served, but its native libraries can't
// load on this JVM). Written from this app's callers. A FragmentActivity, as TelvoraDeviceKey's
// biometric prompt needs one; its delegate hands lifecycle, new intents and back to the runtime.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

/**
 * React Native's ReactActivity extends AppCompatActivity and also forwards onPause; this stub
 * extends FragmentActivity and forwards only create, resume, new intents, destroy and back.
 */
public abstract class ReactActivity extends FragmentActivity {
  private ReactActivityDelegate delegate;

  /** The name the React component is registered under in JavaScript. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    delegate.onNewIntent(intent);
  }

  @Override
  protected void onDestroy() {
    delegate.onDestroy();
    super.onDestroy();
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    // JavaScript gets the back press first; unhandled, it falls to the default handling.
    if (!delegate.onBackPressed()) {
      invokeDefaultOnBackPressed();
    }
  }

  @SuppressWarnings("deprecation")
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
