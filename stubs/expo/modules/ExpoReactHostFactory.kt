// Stand-in for Expo's ExpoReactHostFactory and the ReactHost it makes (React Native's runtime rests
// on native libraries that can't load on this JVM, and the JavaScript bundle isn't part of this
// code). Written from this app's callers. The host starts the Expo modules runtime ([AppContext])
// with the first surface, and tells it of the activities' lifecycle.
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packages)
}

class ExpoReactHost(context: Context, packages: List<ReactPackage>) : ReactHost {
  private val moduleClasses = packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules }

  /** The Expo modules runtime; the JavaScript side's way in. */
  val appContext = AppContext(context.applicationContext)

  /** The root view is where JavaScript would render; its tag is the component's name. */
  override fun createSurfaceView(activity: Activity, moduleName: String): View {
    appContext.currentActivity = activity
    if (!appContext.isStarted) appContext.start(moduleClasses)
    return FrameLayout(activity).apply { tag = moduleName }
  }

  override fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
    appContext.onActivityEntersForeground()
  }

  override fun onNewIntent(intent: Intent) = appContext.onNewIntent(intent)

  override fun onHostDestroy(activity: Activity) {
    if (appContext.currentActivity === activity) appContext.currentActivity = null
  }

  // No JavaScript back handler is loaded.
  override fun onBackPressed(): Boolean = false

  override fun destroy() = appContext.destroy()
}
