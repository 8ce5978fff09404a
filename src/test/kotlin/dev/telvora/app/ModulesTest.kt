/*
 * Robolectric tests that call the app's share, clipboard and device modules through the Expo
 * runtime, the same way JavaScript calls them. Each test starts MainActivity first, and for the
 * share tests its intent carries the shared text and subject that share() builds. The share module
 * must hand the launch text over once and then return null. A share that reaches the running
 * activity must arrive only as an onSharedText event. The clipboard module must mark its clip
 * sensitive and clear it only while the clip still holds that secret.
 */
package dev.telvora.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Null extras are still put, so share(null) yields an intent whose EXTRA_TEXT is null; the
   * subject defaults to null too.
   */
  private fun share(text: String?, subject: String? = null) =
    Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, text)
      .putExtra(Intent.EXTRA_SUBJECT, subject)

  @Test
  fun sharedTextIsTakenOnceAndAShareWhileRunningArrivesAsAnEvent() {
    val main = Robolectric.buildActivity(MainActivity::class.java, share("hello", "Hi")).setup()

    // The first take returns the launch intent's text and subject. The second returns null, so a
    // share is handed over only once.
    assertEquals(mapOf("text" to "hello", "subject" to "Hi"), js().callFunction("TelvoraShare", "takeSharedText"))
    assertNull(js().callFunction("TelvoraShare", "takeSharedText"))

    val events = mutableListOf<Map<String, Any?>?>()
    js().addListener("TelvoraShare", "onSharedText") { events += it }
    // newIntent delivers to the running activity. The missing subject comes through as an empty
    // string, and the text goes only to the listener, so takeSharedText stays null.
    main.newIntent(share("second"))
    assertEquals(listOf(mapOf("text" to "second", "subject" to "")), events)
    assertNull(js().callFunction("TelvoraShare", "takeSharedText"))
  }

  @Test
  fun aShareWithoutTextGivesNull() {
    Robolectric.buildActivity(MainActivity::class.java, share(null, "Only a subject")).setup()

    assertNull(js().callFunction("TelvoraShare", "takeSharedText"))
  }

  @Test
  fun clipboardSecretIsSensitiveAndClearedOnlyWhileUnchanged() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val clipboard = app.getSystemService(ClipboardManager::class.java)!!

    // Setting the secret must also flag the clip description with the IS_SENSITIVE extra, which
    // the next lines read.
    js().callAsyncFunction("TelvoraClipboard", "setSecretAsync", "s3cret")
    val clip = clipboard.primaryClip!!
    assertEquals("s3cret", clip.getItemAt(0).text)
    assertTrue(clip.description.extras.getBoolean("android.content.extra.IS_SENSITIVE"))
    assertEquals(true, js().callAsyncFunction("TelvoraClipboard", "clearIfUnchangedAsync", "s3cret").value)
    assertFalse(clipboard.hasPrimaryClip())

    js().callAsyncFunction("TelvoraClipboard", "setSecretAsync", "s3cret")
    // Another copy replaces the clip, so clearing the old secret must answer false and leave the
    // new text in place.
    clipboard.setPrimaryClip(ClipData.newPlainText("", "copied since"))
    assertEquals(false, js().callAsyncFunction("TelvoraClipboard", "clearIfUnchangedAsync", "s3cret").value)
    assertEquals("copied since", clipboard.primaryClip!!.getItemAt(0).text)
  }

  @Test
  fun bootCountIsTheGlobalSettingOrMinusOne() {
    Robolectric.buildActivity(MainActivity::class.java).setup()

    // Robolectric starts with no boot_count global setting, so the module answers -1. After the
    // setting is put to 7 it answers 7.
    assertEquals(-1, js().callFunction("TelvoraDevice", "bootCount"))
    Settings.Global.putInt(app.contentResolver, "boot_count", 7)
    assertEquals(7, js().callFunction("TelvoraDevice", "bootCount"))
  }
}
