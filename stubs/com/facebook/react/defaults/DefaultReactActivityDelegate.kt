// Stand-in for React Native's DefaultReactActivityDelegate (react-android is served, but its native
// libraries can't load on this JVM). Written from this app's callers.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
