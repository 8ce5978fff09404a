// Stand-in for Expo's ApplicationLifecycleDispatcher (expo-modules-core rests on React Native's
// native libraries, which can't load on this JVM). Written from this app's callers: it reaches the
// application lifecycle listeners of every Expo package autolinking lists.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import expo.modules.core.interfaces.ApplicationLifecycleListener

object ApplicationLifecycleDispatcher {
  private var listeners: List<ApplicationLifecycleListener> = emptyList()

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    listeners = ExpoModulesPackageList.getPackageList()
      .flatMap { it.createApplicationLifecycleListeners(application) }
    listeners.forEach { it.onCreate(application) }
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners.forEach { it.onConfigurationChanged(newConfig) }
  }
}
