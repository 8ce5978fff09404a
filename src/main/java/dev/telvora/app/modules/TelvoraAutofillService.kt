/*
 * Answers autofill requests for login forms with one locked dataset. The latest fill context goes
 * to LoginForm.parse, and the form's field ids, package and web domain are packed into a pending
 * intent for the AUTOFILL_ACTIVITY class. Every username and password field gets a null value with
 * one shared label, and the dataset is gated behind that intent, so the activity runs before
 * anything is filled. Save requests are acknowledged without storing anything.
 */
package dev.telvora.app.modules

import android.app.PendingIntent
import android.content.Intent
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.widget.RemoteViews

/**
 * Offers a single authenticated dataset for detected login forms. The
 * service never reads credentials itself; the values are supplied by the
 * authentication activity.
 */
class TelvoraAutofillService : AutofillService() {
  override fun onFillRequest(
    request: FillRequest,
    cancellationSignal: CancellationSignal,
    callback: FillCallback,
  ) {
    // An empty context list or a null parse result makes form null, which answers with no
    // response.
    val structure = request.fillContexts.lastOrNull()?.structure
    val form = structure?.let { LoginForm.parse(it) }
    // Never offer to fill Telvora's own fields.
    if (form == null || form.packageName == packageName) {
      callback.onSuccess(null)
      return
    }

    // FLAG_CANCEL_CURRENT with the fixed REQUEST_CODE replaces any earlier pending intent, so a
    // previous form's extras are never reused.
    val auth = PendingIntent.getActivity(
      this,
      REQUEST_CODE,
      Intent()
        .setClassName(this, AUTOFILL_ACTIVITY)
        .putParcelableArrayListExtra(EXTRA_USERNAME_IDS, ArrayList(form.usernameIds))
        .putParcelableArrayListExtra(EXTRA_PASSWORD_IDS, ArrayList(form.passwordIds))
        .putExtra(EXTRA_PACKAGE, form.packageName)
        .putExtra(EXTRA_WEB_DOMAIN, form.webDomain),
      PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE,
    )

    // For example, domain "example.com" labels the entry "Telvora · fill for example.com"; a
    // native app with no domain gets "this app".
    val target = form.webDomain ?: "this app"
    val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
      setTextViewText(android.R.id.text1, "Telvora · fill for $target")
    }

    val dataset = Dataset.Builder()
    for (id in form.usernameIds + form.passwordIds) {
      // No value here; the authentication activity supplies it.
      dataset.setValue(id, null, presentation)
    }
    dataset.setAuthentication(auth.intentSender)

    callback.onSuccess(FillResponse.Builder().addDataset(dataset.build()).build())
  }

  override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
    // Nothing is saved from the system prompt.
    callback.onSuccess()
  }

  companion object {
    private const val REQUEST_CODE = 18517
    const val AUTOFILL_ACTIVITY = "dev.telvora.app.AutofillActivity"
    const val EXTRA_USERNAME_IDS = "dev.telvora.app.autofill.USERNAME_IDS"
    const val EXTRA_PASSWORD_IDS = "dev.telvora.app.autofill.PASSWORD_IDS"
    const val EXTRA_PACKAGE = "dev.telvora.app.autofill.PACKAGE"
    const val EXTRA_WEB_DOMAIN = "dev.telvora.app.autofill.WEB_DOMAIN"
  }
}
