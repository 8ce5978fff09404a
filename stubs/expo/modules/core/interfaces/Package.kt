// Stand-in for Expo's Package (expo-modules-core rests on React Native's native libraries, which
// can't load on this JVM). Written from this app's callers.
package expo.modules.core.interfaces

import android.content.Context

interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}
