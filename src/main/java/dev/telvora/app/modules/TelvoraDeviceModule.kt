/*
 * Exposes to JavaScript, as the TelvoraDevice module, a synchronous bootCount function that reads
 * the global boot count setting. It also returns -1 when the setting is missing.
 */
package dev.telvora.app.modules

import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class TelvoraDeviceModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("TelvoraDevice")

    // Device boot count, or -1 when it cannot be read.
    Function("bootCount") {
      val cr = appContext.reactContext?.contentResolver ?: return@Function -1
      Settings.Global.getInt(cr, Settings.Global.BOOT_COUNT, -1)
    }
  }
}
