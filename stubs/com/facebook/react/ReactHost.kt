// Stand-in for React Native's ReactHost (react-android is served, but its native libraries can't
// load on this JVM). Written from this app's callers: the runtime behind the app's React activities.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.view.View

interface ReactHost {
  /** The root view in which [moduleName], a component registered in JavaScript, is shown. */
  fun createSurfaceView(activity: Activity, moduleName: String): View

  fun onHostResume(activity: Activity)

  fun onNewIntent(intent: Intent)

  fun onHostDestroy(activity: Activity)

  /** True when JavaScript handled the back press. */
  fun onBackPressed(): Boolean

  /** Tears the runtime down. */
  fun destroy()
}
