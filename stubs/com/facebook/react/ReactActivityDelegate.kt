// Stand-in for React Native's ReactActivityDelegate (react-android is served, but its native
// libraries can't load on this JVM). Written from this app's callers: it shows the root view of the
// named component and forwards resume, new intents, destroy and back to the app's ReactHost.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: Activity,
  val mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    // A null name throws here; React Native's delegate skips loading the app instead.
    val name = mainComponentName ?: throw IllegalStateException("${activity.javaClass.name} names no component")
    activity.setContentView(reactHost.createSurfaceView(activity, name))
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onNewIntent(intent: Intent) = reactHost.onNewIntent(intent)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  /** True when JavaScript handled the back press. */
  open fun onBackPressed(): Boolean = reactHost.onBackPressed()
}
