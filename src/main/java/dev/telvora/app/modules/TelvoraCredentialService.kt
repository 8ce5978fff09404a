/*
 * Acts as an Android Credential Manager provider that handles only passkeys: any other create
 * request fails as unsupported. Passkey create and get requests get back entries whose pending
 * intents open PasskeyActivity, with a mode and an option index in the extras. Requests for the
 * own relying party, or from this app's own package, get a response with no Telvora entry.
 * Clearing credential state does no work and reports success.
 */
package dev.telvora.app.modules

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry
import org.json.JSONObject

/**
 * Android Credential Manager passkey provider.
 *
 * Create and get requests are answered with entries that open PasskeyActivity,
 * except for Telvora's own relying party or calls from this app itself.
 */
class TelvoraCredentialService : CredentialProviderService() {
  override fun onBeginCreateCredentialRequest(request: BeginCreateCredentialRequest, cancellationSignal: CancellationSignal, callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>) {
    if (request !is BeginCreatePublicKeyCredentialRequest) {
      callback.onError(CreateCredentialUnsupportedException("Telvora stores passkeys only."))
      return
    }

    // The relying party id comes from rp.id in the request JSON. Malformed JSON or a missing rp
    // object gives an empty string, which can still be skipped only by the caller-package check.
    val rpId = runCatching { JSONObject(request.requestJson).optJSONObject("rp")?.optString("id") }.getOrNull().orEmpty()
    // No entry for Telvora's own relying party or for calls from this app.
    if (isOwnSignIn(rpId, request.callingAppInfo?.packageName)) {
      // This answers with an empty response instead of an error, so the call succeeds but offers
      // nothing to pick.
      callback.onResult(BeginCreateCredentialResponse.Builder().build())
      return
    }

    // Create always passes option 0, so its pending intent gets request code 1000.
    val entry = CreateEntry.Builder("Telvora", pendingIntent(MODE_CREATE, 0))
      .setDescription("Saved encrypted in your Telvora vault")
      .build()

    callback.onResult(BeginCreateCredentialResponse.Builder().addCreateEntry(entry).build())
  }

  override fun onBeginGetCredentialRequest(request: BeginGetCredentialRequest, cancellationSignal: CancellationSignal, callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>) {
    val response = BeginGetCredentialResponse.Builder()

    // Non-passkey options are filtered out before indexing, so the index counts only passkey
    // options. An option skipped as own sign-in still uses up its index.
    request.beginGetCredentialOptions.filterIsInstance<BeginGetPublicKeyCredentialOption>().forEachIndexed { index, option ->
      val rpId = runCatching { JSONObject(option.requestJson).optString("rpId") }.getOrDefault("")
      // Here rpId is read from the top-level rpId field. Bad JSON gives an empty string, which the
      // entry shows as "this site".
      if (isOwnSignIn(rpId, request.callingAppInfo?.packageName)) return@forEachIndexed

      // The index is the option's position among the passkey options, as PasskeyActivity counts
      // them, telling it which option was picked.
      val entry = PublicKeyCredentialEntry.Builder(this, rpId.ifEmpty { "this site" }, pendingIntent(MODE_GET, index), option)
        .setDisplayName("Passkey in Telvora")
        .build()

      response.addCredentialEntry(entry)
    }

    // If no option was a passkey, or every one was skipped, the response holds no entries.
    callback.onResult(response.build())
  }

  override fun onClearCredentialStateRequest(request: ProviderClearCredentialStateRequest, cancellationSignal: CancellationSignal, callback: OutcomeReceiver<Void?, ClearCredentialException>) {
    // The clear request is acknowledged without doing any work.
    callback.onResult(null)
  }

  // True for Telvora's own relying party or when the caller is this app.
  private fun isOwnSignIn(rpId: String, callerPackage: String?): Boolean = rpId.equals(OWN_RP_ID, ignoreCase = true) || callerPackage == packageName

  private fun pendingIntent(mode: String, option: Int): PendingIntent {
    val intent = Intent()
      .setClassName(this, PASSKEY_ACTIVITY)
      .putExtra(EXTRA_MODE, mode)
      .putExtra(EXTRA_OPTION, option)
    // The intent is mutable so the system can add the request data when it launches it.
    // FLAG_UPDATE_CURRENT replaces the extras of an existing intent that has the same request
    // code.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

    // Distinct request codes keep entries apart, since extras alone do not tell pending intents
    // apart. For example, create maps to 1000 and get option 2 to 2002, so one entry never
    // overwrites another's extras.
    return PendingIntent.getActivity(this, (if (mode == MODE_CREATE) 1000 else 2000) + option, intent, flags)
  }

  companion object {
    const val EXTRA_MODE = "dev.telvora.app.passkey.MODE"
    const val EXTRA_OPTION = "dev.telvora.app.passkey.OPTION"
    const val MODE_CREATE = "create"
    const val MODE_GET = "get"
    /**
     * isOwnSignIn compares this value case-insensitively.
     */
    const val OWN_RP_ID = "telvora.in"
    /**
     * setClassName resolves this name against this app's own package.
     */
    const val PASSKEY_ACTIVITY = "dev.telvora.app.PasskeyActivity"
  }
}
