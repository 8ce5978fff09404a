// Stand-in for Expo's ExpoModulesPackage (expo-modules-core rests on React Native's native libraries,
// which can't load on this JVM). Written from this app's callers: the React Native package through
// which the Expo modules that autolinking lists reach the ReactHost.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage : ReactPackage {
  val modules: List<Class<out Module>>
    get() = ExpoModulesPackageList.getModulesList()
}
