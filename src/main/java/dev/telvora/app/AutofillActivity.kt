/*
 * Shows the "autofill" React Native component in its own Activity. The window is marked secure,
 * and the React delegate is the default one wrapped for Expo, with Fabric and the new architecture
 * chosen by build settings.
 */
package dev.telvora.app

import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

// Hosts the "autofill" React Native component in its own Activity.
class AutofillActivity : ReactActivity() {
  /**
   * Passes null to super.onCreate, so any saved instance state is dropped and the React view
   * always starts fresh.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate so the window is secure before any content is attached.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    // No splash screen is registered for this Activity.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "autofill"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      BuildConfig.IS_NEW_ARCHITECTURE_ENABLED,
      object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled) {}
    )
}
