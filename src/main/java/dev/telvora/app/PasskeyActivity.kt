package dev.telvora.app

import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

// Hosts the "passkey" React Native component in its own Activity.
// Mirrors AutofillActivity, including FLAG_SECURE.
class PasskeyActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate so no frame is ever shown without FLAG_SECURE.
    window.setFlags(
      WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE,
    )
    // No splash screen is registered for this Activity.
    super.onCreate(null)
  }

  /**
   * Must match the name the "passkey" component is registered under in JavaScript.
   */
  override fun getMainComponentName(): String = "passkey"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      BuildConfig.IS_NEW_ARCHITECTURE_ENABLED,
      object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled) {}
    )
}
