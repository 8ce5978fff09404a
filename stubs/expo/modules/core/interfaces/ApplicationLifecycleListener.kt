// Stand-in for Expo's ApplicationLifecycleListener (expo-modules-core rests on React Native's native
// libraries, which can't load on this JVM). Written from this app's callers.
package expo.modules.core.interfaces

import android.app.Application
import android.content.res.Configuration

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}

  fun onConfigurationChanged(newConfig: Configuration) {}
}
