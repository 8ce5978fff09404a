/*
 * Launches the "main" React Native component behind the Expo splash screen. It uses the same
 * Expo-wrapped default delegate as the other Activities and changes Back handling so the app is
 * sent to the background rather than closed on older Android versions.
 */
package dev.telvora.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set up the splash screen before super.onCreate().
    SplashScreenManager.registerOnActivity(this)
    // Null discards saved state, so a recreated Activity rebuilds its React view from scratch.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      BuildConfig.IS_NEW_ARCHITECTURE_ENABLED,
      object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled) {}
    )

  // On Android 11 and below, move the task to the back instead of finishing it.
  override fun invokeDefaultOnBackPressed() {
    // R is API 30, so this covers Android 11 and below. moveTaskToBack(false) only succeeds when
    // this Activity is the task root. When it returns false, the normal Back behaviour runs
    // instead.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
