package dev.telvora.app

import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import expo.modules.kotlin.AppContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The JavaScript side's way into the running app's Expo modules runtime. */
fun js(): AppContext =
  ((RuntimeEnvironment.getApplication() as ReactApplication).reactHost as ExpoReactHost).appContext

/** Runs what is posted to the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
