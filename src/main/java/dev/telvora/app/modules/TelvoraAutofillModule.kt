package dev.telvora.app.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.service.autofill.Dataset
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Drives the short-lived AutofillActivity window during a fill interaction.
 *
 * The activity is started with the package, web domain and the username /
 * password field ids as intent extras. JS calls [complete] (fills) or
 * [cancel] (dismisses) and the module finishes the activity so the field
 * app resumes. The filled values are handed back in the Autofill
 * AuthenticationResult Dataset.
 */
class TelvoraAutofillModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("TelvoraAutofill")

    // Never fill Telvora's own views: exclude the whole view subtree from autofill
    // on creation and every time an activity comes to the foreground.
    OnCreate {
      // Views must be touched on the UI thread, and OnCreate gives no such guarantee.
      appContext.currentActivity?.runOnUiThread { excludeFromAutofill() }
    }
    OnActivityEntersForeground {
      excludeFromAutofill()
    }

    Function("request") { ->
      val activity = getActivity() ?: return@Function null
      val intent = activity.intent ?: return@Function null
      mapOf(
        "packageName" to intent.getStringExtra(TelvoraAutofillService.EXTRA_PACKAGE),
        "webDomain" to intent.getStringExtra(TelvoraAutofillService.EXTRA_WEB_DOMAIN),
        "hasUsername" to ids(intent, TelvoraAutofillService.EXTRA_USERNAME_IDS).isNotEmpty(),
      )
    }

    AsyncFunction("complete") { username: String?, password: String? ->
      val activity = getActivity() ?: return@AsyncFunction false

      // One presentation is shared by every field in the dataset.
      val presentation = RemoteViews(activity.packageName, android.R.layout.simple_list_item_1)
        .also { it.setTextViewText(android.R.id.text1, "Telvora") }

      val dataset = Dataset.Builder()
      var placed = false
      // A null username leaves the username fields untouched, but an empty string still fills them
      // with "".
      if (username != null) {
        ids(activity.intent, TelvoraAutofillService.EXTRA_USERNAME_IDS).forEach { id ->
          dataset.setValue(id, AutofillValue.forText(username), presentation)
          placed = true
        }
      }
      if (password != null) {
        ids(activity.intent, TelvoraAutofillService.EXTRA_PASSWORD_IDS).forEach { id ->
          dataset.setValue(id, AutofillValue.forText(password), presentation)
          placed = true
        }
      }
      // Dataset.Builder.build() throws when no value was set, so this returns false first and
      // leaves the activity open with no result set.
      if (!placed) return@AsyncFunction false

      val result = Intent().putExtra(
        AutofillManager.EXTRA_AUTHENTICATION_RESULT,
        dataset.build(),
      )
      // The result has to be set before finish() or the autofill framework never receives the
      // dataset.
      activity.setResult(Activity.RESULT_OK, result)
      activity.finish()
      true
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("cancel") {
      val activity = getActivity() ?: return@AsyncFunction null
      activity.setResult(Activity.RESULT_CANCELED)
      activity.finish()
    }.runOnQueue(Queues.MAIN)

    // Cancels the current autofill session so the next fill request starts fresh.
    AsyncFunction("forgetSession") {
      appContext.currentActivity?.getSystemService(AutofillManager::class.java)?.cancel()
      Unit
    }.runOnQueue(Queues.MAIN)

    // Is an autofill service of this app enabled? Backs the in-app guided enable flow.
    Function("isEnabled") {
      // A null AutofillManager counts as not enabled.
      appContext.reactContext?.getSystemService(AutofillManager::class.java)
        ?.hasEnabledAutofillServices() == true
    }

    // Open the system "Autofill service" settings, where the user picks Telvora as the
    // provider; the toggle has to be flipped by the user there. Returns true if the
    // settings screen was started.
    Function("openSettings") {
      val context: Context = appContext.currentActivity
        ?: appContext.reactContext
        ?: return@Function false
      val intent = Intent(
        Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE,
        Uri.parse("package:${context.packageName}"),
      )
      // Only needed when not backing a live activity; an Activity context adds no flags.
      if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // A missing settings screen (ActivityNotFoundException) becomes false here instead of a
      // thrown error.
      runCatching { context.startActivity(intent) }.isSuccess
    }
  }

  private fun getActivity(): Activity? {
    val activity = appContext.currentActivity ?: return null
    // Only the AutofillActivity is returned, so request, complete and cancel never read extras
    // from, or finish, the app's main activity.
    return if (activity.javaClass.name == TelvoraAutofillService.AUTOFILL_ACTIVITY) activity else null
  }

  /**
   * A missing extra gives an empty list, so callers just skip those fields.
   */
  private fun ids(intent: Intent, key: String): List<AutofillId> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableArrayListExtra(key, AutofillId::class.java).orEmpty()
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableArrayListExtra<AutofillId>(key).orEmpty()
    }

  private fun excludeFromAutofill() {
    appContext.currentActivity?.window?.decorView
      ?.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
  }
}
