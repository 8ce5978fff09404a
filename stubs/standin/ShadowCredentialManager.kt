// Stand-in for the phone's Credential Manager with a passkey provider behind it (a sign-in service:
// not rebuilt). Robolectric's system Credential Manager answers nothing, so this Robolectric shadow
// of android.credentials.CredentialManager answers in its place; src/test/resources/
// robolectric.properties installs it for every run. The provider registers a passkey for the
// request's rp id and user on create, and answers get for a passkey created earlier for the rpId;
// the responses carry the credential id and a clientDataJSON with the request's challenge, with no
// attestation or signature. Whether a provider service is enabled comes from the system setting
// that lists the enabled credential services.
package standin

import android.app.ActivityThread
import android.content.ComponentName
import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.provider.Settings
import android.util.Base64
import java.security.SecureRandom
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Answers passkey create and get calls from a process-wide list: create records the rp id, a
 * random 16-byte credential id and the user id, while get returns the most recently created
 * passkey for the first public-key option whose rpId matches, or a no-credential error. Results
 * always arrive through the given executor, and the list sits in the companion object, so it
 * outlives any one instance.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
  private class Passkey(val rpId: String, val credentialId: String, val userId: String)

  @Implementation
  protected fun createCredential(
    context: Context,
    request: CreateCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
  ) {
    /**
     * The cancellation signal is ignored here, unlike the platform API, which uses it to cancel a
     * pending request.
     */
    val options = JSONObject(request.credentialData.getString(KEY_REQUEST_JSON)!!)
    val passkey = Passkey(
      options.getJSONObject("rp").optString("id"),
      b64url(ByteArray(16).also { random.nextBytes(it) }),
      options.getJSONObject("user").getString("id"),
    )
    passkeys += passkey
    val response = JSONObject()
      .put("id", passkey.credentialId)
      .put("rawId", passkey.credentialId)
      .put("type", "public-key")
      .put("response", JSONObject().put("clientDataJSON", clientData("webauthn.create", options)))
    val data = Bundle().apply { putString(KEY_REGISTRATION_RESPONSE, response.toString()) }
    executor.execute { callback.onResult(CreateCredentialResponse(data)) }
  }

  @Implementation
  protected fun getCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
  ) {
    val options = request.credentialOptions.filter { it.type == TYPE_PUBLIC_KEY }
      .map { JSONObject(it.credentialRetrievalData.getString(KEY_REQUEST_JSON)!!) }
    val match = options.firstNotNullOfOrNull { option ->
      passkeys.lastOrNull { it.rpId == option.optString("rpId") }?.let { it to option }
    }
    if (match == null) {
      executor.execute {
        callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey for this site"))
      }
      return
    }
    val (passkey, option) = match
    val response = JSONObject()
      .put("id", passkey.credentialId)
      .put("rawId", passkey.credentialId)
      .put("type", "public-key")
      .put(
        "response",
        JSONObject()
          .put("clientDataJSON", clientData("webauthn.get", option))
          .put("userHandle", passkey.userId),
      )
    val data = Bundle().apply { putString(KEY_AUTHENTICATION_RESPONSE, response.toString()) }
    executor.execute { callback.onResult(GetCredentialResponse(Credential(TYPE_PUBLIC_KEY, data))) }
  }

  @Implementation
  protected fun isEnabledCredentialProviderService(componentName: ComponentName): Boolean {
    val resolver = ActivityThread.currentApplication().contentResolver
    val enabled = Settings.Secure.getString(resolver, ENABLED_SERVICES_SETTING).orEmpty()
    return componentName.flattenToString() in enabled.split(':')
  }

  private fun clientData(type: String, options: JSONObject): String {
    val json = JSONObject().put("type", type).put("challenge", options.getString("challenge"))
    return b64url(json.toString().toByteArray())
  }

  private fun b64url(bytes: ByteArray) =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  companion object {
    private const val TYPE_PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
    private const val KEY_REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
    private const val KEY_REGISTRATION_RESPONSE = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"
    private const val KEY_AUTHENTICATION_RESPONSE = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"

    // Settings.Secure.CREDENTIAL_SERVICE: the enabled credential services, ':'-separated.
    private const val ENABLED_SERVICES_SETTING = "credential_service"

    private val random = SecureRandom()
    private val passkeys = mutableListOf<Passkey>()
  }
}
