// Stand-in for Expo's SplashScreenManager (expo-splash-screen; Expo's runtime rests on React Native's
// native libraries, which can't load on this JVM). The splash screen here is the activity's manifest
// theme, Theme.App.SplashScreen, shown until the activity draws; nothing is kept on screen for
// JavaScript to hide.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  /**
   * Empty; Expo's version installs the androidx splash screen here.
   */
  @JvmStatic
  fun registerOnActivity(activity: Activity) {
  }
}
