// Stand-in for Expo's ReactActivityDelegateWrapper (expo-modules-core rests on React Native's native
// libraries, which can't load on this JVM). Written from this app's callers: it forwards each call to
// the delegate it wraps.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  /**
   * Expo's wrapper also runs the packages' ReactActivityLifecycleListeners around these calls;
   * this stub only forwards.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onNewIntent(intent: Intent) = delegate.onNewIntent(intent)

  override fun onDestroy() = delegate.onDestroy()

  override fun onBackPressed() = delegate.onBackPressed()
}
