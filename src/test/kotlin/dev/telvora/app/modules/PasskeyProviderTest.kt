/*
 * Robolectric tests of the passkey provider: TelvoraCredentialService's begin calls, then
 * PasskeyActivity, which JavaScript completes or fails. The helpers follow the system's path.
 * beginCreate and beginGet send begin requests from a caller with a fixed signing certificate and
 * collect the OutcomeReceiver's answer. passkeyActivity then starts the intent of the chosen
 * entry's PendingIntent, with the full provider request added as the system adds it. The
 * TelvoraPasskeyProvider module hands that request to JavaScript and turns completeCreate,
 * completeGet or fail into the result intent the tests read back.
 */
package dev.telvora.app.modules

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.credentials.CredentialOption
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.provider.Settings
import android.credentials.ClearCredentialStateException
import android.credentials.CreateCredentialException as FrameworkCreateException
import android.credentials.GetCredentialException as FrameworkGetException
import android.service.credentials.BeginCreateCredentialRequest
import android.service.credentials.BeginCreateCredentialResponse as BeginCreateResponse
import android.service.credentials.BeginGetCredentialOption
import android.service.credentials.BeginGetCredentialRequest
import android.service.credentials.BeginGetCredentialResponse as BeginGetResponse
import android.service.credentials.CallingAppInfo
import android.service.credentials.ClearCredentialStateRequest
import android.service.credentials.CreateCredentialRequest
import android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION
import android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST
import android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE
import android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_EXCEPTION
import android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST
import android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE
import android.service.credentials.GetCredentialRequest
import android.util.Base64
import android.view.ViewGroup
import android.view.WindowManager
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.Credential
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.PublicKeyCredentialEntry
import dev.telvora.app.MainActivity
import dev.telvora.app.PasskeyActivity
import dev.telvora.app.js
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * This is the type string that the androidx public key credential requests and options carry.
 */
private const val PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
private const val SHOP = "com.example.shop"

@RunWith(RobolectricTestRunner::class)
class PasskeyProviderTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The certificate bytes matter only as input to the SHA-256 hash that forms the app origin
   * checked below.
   */
  private val cert = Signature(byteArrayOf(0x30, 0x0a, 0x01, 0x02, 0x03))

  /** An app caller as the system describes it to the provider (Robolectric's SigningInfo holds the signers). */
  private fun caller(pkg: String = SHOP) = CallingAppInfo(pkg, SigningInfo().also { shadowOf(it).setSignatures(arrayOf(cert)) })

  /**
   * It builds a registration request JSON for the given relying party id. The challenge and user
   * fields are fixed.
   */
  private fun registration(rpId: String) =
    JSONObject().put("challenge", "Y2g").put("rp", JSONObject().put("id", rpId))
      .put("user", JSONObject().put("id", "dQ").put("name", "ana")).toString()

  /**
   * It builds an assertion request JSON that names rpId at the top level.
   */
  private fun assertion(rpId: String) = JSONObject().put("challenge", "Y2g").put("rpId", rpId).toString()

  /** What the service answers: its result or its error. */
  private fun <R, E : Throwable> outcome(call: (OutcomeReceiver<R, E>) -> Unit): Any? {
    // The "none" sentinel tells a callback that never ran apart from a null result, such as the
    // one onClearCredentialState gives.
    var result: Any? = "none"
    call(object : OutcomeReceiver<R, E> {
      override fun onResult(value: R) { result = value }
      override fun onError(error: E) { result = error }
    })
    return result
  }

  /**
   * JUnit creates a new test instance for each test, so each test gets a service of its own.
   */
  private val service = Robolectric.setupService(TelvoraCredentialService::class.java)

  private fun beginCreate(type: String, data: Bundle, from: CallingAppInfo = caller()) =
    outcome<BeginCreateResponse, FrameworkCreateException> {
      service.onBeginCreateCredential(BeginCreateCredentialRequest(type, data, from), CancellationSignal(), it)
    }

  /**
   * There are three passkey options with different rp ids. options puts a password option in
   * front, so a.example is at index 1, telvora.in at 2 and b.example at 3.
   */
  private val passkeyOptions = listOf("a.example", "telvora.in", "b.example").map { GetPublicKeyCredentialOption(assertion(it)) }
  private val options = listOf(GetPasswordOption()) + passkeyOptions

  /**
   * Each option's index becomes its id, so the b.example option is "3". The cast to
   * BeginGetResponse fails the test if the service answered with an error.
   */
  private fun beginGet(from: CallingAppInfo = caller(), asked: List<androidx.credentials.CredentialOption> = options): List<PublicKeyCredentialEntry> {
    val request = BeginGetCredentialRequest.Builder().setCallingAppInfo(from)
      .setBeginGetCredentialOptions(asked.mapIndexed { i, o -> BeginGetCredentialOption("$i", o.type, o.candidateQueryData) })
      .build()
    val response = outcome<BeginGetResponse, FrameworkGetException> { service.onBeginGetCredential(request, CancellationSignal(), it) }
    return (response as BeginGetResponse).credentialEntries.map { PublicKeyCredentialEntry.fromCredentialEntry(it)!! }
  }

  /**
   * Robolectric records the intent that the PendingIntent would launch.
   */
  private fun PendingIntent.started() = shadowOf(this).savedIntent

  /** PasskeyActivity started from an entry's PendingIntent with the provider request the system adds. */
  private fun passkeyActivity(entry: PendingIntent, request: android.os.Parcelable): PasskeyActivity {
    // The request's type picks the extra key, just as the system adds a create or a get request
    // under its own key.
    val extra = if (request is CreateCredentialRequest) EXTRA_CREATE_CREDENTIAL_REQUEST else EXTRA_GET_CREDENTIAL_REQUEST
    // The saved intent is copied before the extra is added, so the PendingIntent's record stays
    // unchanged.
    return Robolectric.buildActivity(PasskeyActivity::class.java, Intent(entry.started()).putExtra(extra, request)).setup().get()
  }

  private fun createActivity(): PasskeyActivity {
    // The begin call sees only candidate query data. The client data hash arrives later, in the
    // request extra of the activity.
    val response = beginCreate(PUBLIC_KEY, CreatePublicKeyCredentialRequest(registration("shop.example")).candidateQueryData)
    // A passkey for another site must yield exactly one create entry.
    val entry = CreateEntry.fromCreateEntry((response as BeginCreateResponse).createEntries.single())!!
    val request = CreatePublicKeyCredentialRequest(registration("shop.example"), clientDataHash = byteArrayOf(1, 2, 3))
    // The request extra repeats the registration with clientDataHash 1, 2, 3, which the module
    // reports as the base64url string AQID.
    return passkeyActivity(entry.pendingIntent, CreateCredentialRequest(caller(), PUBLIC_KEY, request.credentialData))
  }

  /**
   * The request carries every option, so the activity has to find the one its entry points at.
   */
  private fun getActivity(entry: PublicKeyCredentialEntry) = passkeyActivity(
    entry.pendingIntent,
    GetCredentialRequest(caller(), options.map { CredentialOption(it.type, it.requestData, it.candidateQueryData, false) }),
  )

  /**
   * This gives unpadded, unwrapped URL-safe Base64, the form the app origin takes.
   */
  private fun b64url(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  @Test
  fun aCreateEntryLeadsThroughPasskeyActivityToTheCreateResponse() {
    val activity = createActivity()
    // The window's flags must include FLAG_SECURE.
    assertEquals(WindowManager.LayoutParams.FLAG_SECURE, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    assertEquals("passkey", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)

    // An app caller's origin is "android:apk-key-hash:" followed by the unpadded base64url SHA-256
    // of its signing certificate.
    val origin = "android:apk-key-hash:" + b64url(MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()))
    assertEquals(
      mapOf(
        "mode" to "create", "requestJson" to registration("shop.example"), "clientDataHash" to "AQID",
        "origin" to origin, "browser" to false, "callerPackage" to SHOP,
      ),
      js().callFunction("TelvoraPasskeyProvider", "request"),
    )
    // completeCreate takes the registration response JSON. It answers true because a create
    // request is open.
    assertEquals(true, js().callAsyncFunction("TelvoraPasskeyProvider", "completeCreate", """{"id":"bmV3"}""").value)

    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertTrue(activity.isFinishing)
    val result = shadowOf(activity).resultIntent
      .getParcelableExtra(EXTRA_CREATE_CREDENTIAL_RESPONSE, android.credentials.CreateCredentialResponse::class.java)!!
    // The framework response carries androidx data, and createFrom turns it back so the JSON can
    // be read.
    val response = CreateCredentialResponse.createFrom(PUBLIC_KEY, result.data) as CreatePublicKeyCredentialResponse
    assertEquals("""{"id":"bmV3"}""", response.registrationResponseJson)
  }

  @Test
  fun aGetEntryOpensItsOwnOptionAndLeadsToTheGetResponse() {
    val entries = beginGet()
    // The password option and the telvora.in option get no entries. That leaves a.example and
    // b.example, each labelled with its rp id.
    assertEquals(listOf("a.example", "b.example"), entries.map { it.username.toString() })

    // entries[1] is b.example, so the request handed to JavaScript must be that option's assertion
    // and not the first one's.
    val activity = getActivity(entries[1])
    val request = js().callFunction("TelvoraPasskeyProvider", "request") as Map<*, *>
    assertEquals("get", request["mode"])
    assertEquals(assertion("b.example"), request["requestJson"])
    assertEquals(true, js().callAsyncFunction("TelvoraPasskeyProvider", "completeGet", """{"id":"b2xk"}""").value)

    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertTrue(activity.isFinishing)
    val result = shadowOf(activity).resultIntent
      .getParcelableExtra(EXTRA_GET_CREDENTIAL_RESPONSE, android.credentials.GetCredentialResponse::class.java)!!
    // The framework credential is converted back to the androidx PublicKeyCredential to read the
    // response JSON.
    val credential = Credential.createFrom(result.credential.type, result.credential.data) as PublicKeyCredential
    assertEquals("""{"id":"b2xk"}""", credential.authenticationResponseJson)
  }

  @Test
  fun ownSignInPasswordsAndUnlabelledSitesAreAnsweredByTheirRules() {
    // A password create is refused with the androidx unsupported error's type.
    val password = beginCreate("android.credentials.TYPE_PASSWORD_CREDENTIAL", CreatePasswordRequest("ana", "pw").candidateQueryData)
    assertEquals(CreateCredentialUnsupportedException().type, (password as FrameworkCreateException).type)
    // The rp id is matched without regard to case, so TELVORA.in counts as telvora.in and gets no
    // entry.
    val own = beginCreate(PUBLIC_KEY, CreatePublicKeyCredentialRequest(registration("TELVORA.in")).candidateQueryData)
    assertTrue((own as BeginCreateResponse).createEntries.isEmpty())
    // A create request coming from this app itself gets no entry either.
    val fromThisApp = beginCreate(PUBLIC_KEY, CreatePublicKeyCredentialRequest(registration("shop.example")).candidateQueryData, caller(app.packageName))
    assertTrue((fromThisApp as BeginCreateResponse).createEntries.isEmpty())

    // A get request coming from this app gets no entries at all.
    assertTrue(beginGet(caller(app.packageName)).isEmpty())
    // An option JSON without rpId still gets an entry, labelled "this site".
    assertEquals(listOf("this site"), beginGet(asked = listOf(GetPublicKeyCredentialOption("{}"))).map { it.username.toString() })

    val cleared = outcome<Void, ClearCredentialStateException> {
      service.onClearCredentialState(ClearCredentialStateRequest(caller(), Bundle()), CancellationSignal(), it)
    }
    // Clearing answers with a null result rather than an error, so the "none" sentinel is
    // replaced.
    assertNull(cleared)
  }

  @Test
  fun failPutsTheMatchingExceptionOnTheResult() {
    // Each call builds a fresh create activity, because fail finishes the previous one.
    fun failCreate(type: String) = createActivity().let {
      js().callAsyncFunction("TelvoraPasskeyProvider", "fail", type, "why")
      assertTrue(it.isFinishing)
      shadowOf(it).resultIntent.getParcelableExtra(EXTRA_CREATE_CREDENTIAL_EXCEPTION, FrameworkCreateException::class.java)!!.type
    }
    // "cancelled" maps to user canceled, "exists" to a type ending in TYPE_INVALID_STATE_ERROR,
    // and any other reason to unknown.
    assertEquals(FrameworkCreateException.TYPE_USER_CANCELED, failCreate("cancelled"))
    assertTrue(failCreate("exists").endsWith("TYPE_INVALID_STATE_ERROR"))
    assertEquals(FrameworkCreateException.TYPE_UNKNOWN, failCreate("broken"))

    // The same a.example entry is reused, and each failGet starts a new activity from its intent.
    val entry = beginGet().first()
    fun failGet(type: String) = getActivity(entry).let {
      js().callAsyncFunction("TelvoraPasskeyProvider", "fail", type, "why")
      shadowOf(it).resultIntent.getParcelableExtra(EXTRA_GET_CREDENTIAL_EXCEPTION, FrameworkGetException::class.java)!!.type
    }
    assertEquals(FrameworkGetException.TYPE_USER_CANCELED, failGet("cancelled"))
    // On get, "none" maps to no credential, and the other reasons map as they do on create.
    assertEquals(FrameworkGetException.TYPE_NO_CREDENTIAL, failGet("none"))
    assertEquals(FrameworkGetException.TYPE_UNKNOWN, failGet("broken"))
  }

  @Test
  fun outsidePasskeyActivityThereIsNoRequestAndSettingsAreReachable() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // MainActivity holds no provider request, so request is null and both completes answer false.
    assertNull(js().callFunction("TelvoraPasskeyProvider", "request"))
    assertEquals(false, js().callAsyncFunction("TelvoraPasskeyProvider", "completeCreate", "{}").value)
    assertEquals(false, js().callAsyncFunction("TelvoraPasskeyProvider", "completeGet", "{}").value)
    assertEquals(true, js().callFunction("TelvoraPasskeyProvider", "isSupported"))

    // isEnabled looks for this service's flattened component in the credential_service secure
    // setting. That setting holds colon-separated components, and here this one is second of two.
    assertEquals(false, js().callFunction("TelvoraPasskeyProvider", "isEnabled"))
    val component = ComponentName(app, TelvoraCredentialService::class.java).flattenToString()
    Settings.Secure.putString(app.contentResolver, "credential_service", "com.other/.Service:$component")
    assertEquals(true, js().callFunction("TelvoraPasskeyProvider", "isEnabled"))

    // openSettings starts the credential provider page for this package from MainActivity.
    assertEquals(true, js().callFunction("TelvoraPasskeyProvider", "openSettings"))
    val settings = shadowOf(main).nextStartedActivity
    assertEquals(Settings.ACTION_CREDENTIAL_PROVIDER, settings.action)
    assertEquals("package:${app.packageName}", settings.dataString)
  }
}
