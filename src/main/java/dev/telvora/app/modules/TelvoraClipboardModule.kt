/*
 * Exposes two clipboard functions to JavaScript as the Expo module TelvoraClipboard, each run on
 * the main queue. One writes text tagged sensitive. The other clears the clipboard only if it
 * still holds that text, so a secret can be removed later without erasing anything copied since.
 * Both fail with a CodedException when no ClipboardManager is available.
 */
package dev.telvora.app.modules

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"

class TelvoraClipboardModule : Module() {
  private fun getClipboard() =
    (appContext.reactContext?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
      ?: throw CodedException("Clipboard is unavailable")

  override fun definition() = ModuleDefinition {
    Name("TelvoraClipboard")

    /** Sets the clip and tags it as sensitive. */
    AsyncFunction("setSecretAsync") { text: String ->
      val clip = ClipData.newPlainText("", text).apply {
        description.extras = PersistableBundle().apply {
          putBoolean(EXTRA_IS_SENSITIVE, true)
        }
      }
      getClipboard().setPrimaryClip(clip)
    }.runOnQueue(Queues.MAIN)

    /** Clears the clipboard if it has no clip or still holds exactly [text]; returns whether it cleared. */
    AsyncFunction("clearIfUnchangedAsync") { text: String ->
      val cb = getClipboard()
      val primary = cb.primaryClip
      val current = primary
        ?.let { if (it.itemCount > 0) it.getItemAt(0)?.text?.toString() else null }
      if (primary == null || current == text) {
        // clearPrimaryClip exists only from API 28; older versions overwrite with an empty clip
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          cb.clearPrimaryClip()
        } else {
          cb.setPrimaryClip(ClipData.newPlainText("", ""))
        }
        true
      } else {
        false
      }
    }.runOnQueue(Queues.MAIN)
  }
}
