package dev.telvora.app.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Captures plain text shared into the app so the JS side can take it or receive it as an event.
class TelvoraShareModule : Module() {
  private fun sharedText(intent: Intent?): Map<String, String>? {
    if (intent?.action != Intent.ACTION_SEND) return null
    // A share without text yields null even if a subject is present; a missing subject becomes an
    // empty string.
    val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
    return mapOf("text" to text, "subject" to (intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: ""))
  }

  // Replaces the activity's intent with a copy stripped of the share action and extras,
  // so the same share is not delivered twice.
  private fun clearShare(activity: Activity?, intent: Intent?) {
    val source = intent ?: activity?.intent ?: return
    val cleared = Intent(source).apply {
      // With the action no longer ACTION_SEND, sharedText returns null for this intent.
      action = Intent.ACTION_MAIN
      removeExtra(Intent.EXTRA_TEXT)
      removeExtra(Intent.EXTRA_SUBJECT)
    }
    activity?.intent = cleared
  }

  override fun definition() = ModuleDefinition {
    Name("TelvoraShare")
    Events("onSharedText")

    Function("takeSharedText") {
      val activity = appContext.currentActivity
      val shared = sharedText(activity?.intent)

      if (shared != null) {
        clearShare(activity, activity?.intent)
      }

      shared
    }

    OnNewIntent { intent ->
      val shared = sharedText(intent)
      if (shared != null) {
        // A later takeSharedText call must not return this share again after the event has
        // delivered it.
        clearShare(appContext.currentActivity, intent)
        sendEvent("onSharedText", shared)
      }
    }
  }
}
