/*
 * Robolectric tests of the launcher activity. Starting it must show the root view tagged "main",
 * and React Native's OkHttp client factory must give a 4000 ms connect timeout. Back behaviour
 * depends on the API level. On API 31 and up, back at the task root finishes the activity. On API
 * 30 the test forces SDK_INT to R: there a root activity moves its task back and stays alive, and
 * a non-root one finishes.
 */
package dev.telvora.app

import android.os.Build
import android.view.ViewGroup
import com.facebook.react.modules.network.OkHttpClientProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startShowsMainAndGivesReactNativeA4SecondConnectTimeout() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // The first child of the content frame is the app's root view, and its tag names the React
    // component shown.
    assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
    val client = OkHttpClientProvider.createClient(RuntimeEnvironment.getApplication())
    assertEquals(4_000, client.connectTimeoutMillis)
  }

  @Test
  fun backAtTaskRootFinishesOnApi31AndUp() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    activity.onBackPressed()

    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun backOnApi30MovesTheTaskBackAtItsRootAndFinishesElsewhere() {
    val sdk = Build.VERSION.SDK_INT
    // Code that reads Build.VERSION.SDK_INT at runtime now sees R, so it takes its API 30 path.
    // The finally block puts the real value back so later tests in the same JVM are not affected.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val root = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      root.onBackPressed()
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)

      val notRoot = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      // The activity above counted as the task root, since it moved its task back. Clearing the
      // flag here drives the other branch.
      shadowOf(notRoot).setIsTaskRoot(false)
      notRoot.onBackPressed()
      assertFalse(shadowOf(notRoot).isTaskMovedToBack)
      assertTrue(notRoot.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
