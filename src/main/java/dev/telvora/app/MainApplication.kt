/*
 * Sets up the process-wide React Native host and forwards Application lifecycle events to Expo
 * modules. onCreate must set the release level before React Native is loaded, and only then notify
 * Expo. The lazily created host is shared by every ReactActivity in the app.
 */
package dev.telvora.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  /**
   * Built only on first access, using the autolinked package list, and then reused for the life of
   * the process.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      applicationContext,
      PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Set the release level explicitly, falling back to STABLE for unknown values.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // A build value such as "stable" becomes STABLE. Any string with no matching constant throws
      // IllegalArgumentException, which is caught below.
      ReleaseLevel.valueOf(BuildConfig.REACT_NATIVE_RELEASE_LEVEL.uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // Must come after releaseLevel is assigned, so the loader sees the chosen level, and before
    // Expo's create callback.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
