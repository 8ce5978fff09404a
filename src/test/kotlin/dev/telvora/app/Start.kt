/*
 * Starts the app the way the launcher would and prints what came up, without asserting anything.
 * It finds the launcher activity class from the package's launch intent instead of naming
 * MainActivity. It then reads the root view's tag and the module names registered in the Expo
 * runtime.
 */
package dev.telvora.app

import android.app.Activity
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeApplicationEntryPoint
import expo.modules.ExpoReactHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start: runs the app in Robolectric as Android does. The host creates the
 * Application that the manifest names and starts the launcher activity from its launcher intent;
 * this prints what is shown and which native modules are registered.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    // The !! fails the test at once if the manifest declares no launcher activity for this
    // package.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(launcher, launch).setup().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    // This is the same cast chain as js(): it throws ClassCastException unless the Application is
    // a ReactApplication whose host is an ExpoReactHost.
    val runtime = ((app as ReactApplication).reactHost as ExpoReactHost).appContext

    println("Application: ${app.javaClass.name}")
    println("React Native loaded, release level: ${ReactNativeApplicationEntryPoint.loadedReleaseLevel}")
    println("Shown: ${activity.javaClass.simpleName}, React component \"${root.tag}\"")
    println("Native modules registered: ${runtime.moduleNames.joinToString(", ")}")
  }
}
