/*
 * Connects an Android credential-provider activity to JavaScript. The JS side uses it to read the
 * pending passkey create or get request, then to send back a response or an error. `request` reads
 * the provider request from the activity's intent through `PendingIntentHandler`. It returns the
 * WebAuthn JSON, the base64url client data hash and the caller's origin. JS then calls
 * `completeCreate`, `completeGet` or `fail`, each of which puts the result into an Intent and
 * finishes the activity. Each of these calls does nothing and returns null, false or nothing
 * unless the passkey activity is the current activity. `isSupported`, `isEnabled` and
 * `openSettings` help with setup.
 */
package dev.telvora.app.modules

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.credentials.CredentialManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.PendingIntentHandler
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.MessageDigest

class TelvoraPasskeyProviderModule : Module() {

    // The passkey UI activity, only while it is the current activity.
    private val activity: Activity?
        get() = appContext.currentActivity
            ?.takeIf { it.javaClass.name == TelvoraCredentialService.PASSKEY_ACTIVITY }

    private fun originOf(info: CallingAppInfo): Pair<String, Boolean> {
        val webOrigin = runCatching {
            val allowlist = appContext
                .reactContext!!
                .assets
                .open("privileged_browsers.json")
                .bufferedReader()
                .use { it.readText() }
            info.getOrigin(allowlist)
        }.getOrNull()
        if (!webOrigin.isNullOrEmpty()) return webOrigin.removeSuffix("/") to true
        // Non-browser caller: identity is its signing-key hash, never a real origin.
        val certHash = MessageDigest.getInstance("SHA-256")
            .digest(info.signingInfo.apkContentsSigners.firstOrNull()?.toByteArray() ?: byteArrayOf())
        // Base64url without padding or line breaks, so the 32-byte digest becomes 43 characters.
        val hashB64 = Base64.encodeToString(certHash, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return "android:apk-key-hash:$hashB64" to false
    }

    /**
     * A null input gives null, so the map entry is null rather than missing.
     */
    private fun b64(bytes: ByteArray?) = bytes?.let {
        Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * The result is set before finishing so that it reaches the caller. RESULT_OK is used for
     * errors too, because the exception travels in the Intent extras.
     */
    private fun finish(act: Activity, result: Intent) {
        act.setResult(Activity.RESULT_OK, result)
        act.finish()
    }

    override fun definition() = ModuleDefinition {
        Name("TelvoraPasskeyProvider")

        // null when no passkey request is pending in the passkey activity.
        Function("request") {
            val act = activity ?: return@Function null
            // The provider request APIs used here need API 34.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return@Function null

            // Only MODE_CREATE selects the create path; any other or missing mode is handled as a
            // get.
            if (act.intent.getStringExtra(TelvoraCredentialService.EXTRA_MODE) == TelvoraCredentialService.MODE_CREATE) {
                val request = PendingIntentHandler.retrieveProviderCreateCredentialRequest(act.intent)
                    ?: return@Function null
                val option = request.callingRequest as? CreatePublicKeyCredentialRequest
                    ?: return@Function null // non-WebAuthn create (e.g. password) — out of scope here
                val (origin, browser) = originOf(request.callingAppInfo)
                return@Function mapOf(
                    "mode" to "create",
                    "requestJson" to option.requestJson,
                    "clientDataHash" to b64(option.clientDataHash),
                    "origin" to origin,
                    "browser" to browser,
                    "callerPackage" to request.callingAppInfo.packageName,
                )
            }

            val request = PendingIntentHandler.retrieveProviderGetCredentialRequest(act.intent)
                ?: return@Function null
            // Defaults to 0 when the extra is absent.
            val optionIndex = act.intent.getIntExtra(TelvoraCredentialService.EXTRA_OPTION, 0)
            // The option index counts WebAuthn options only.
            val passkeyOptions = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>()
            // For example, index 2 with a single passkey option falls back to that first option,
            // and an empty list returns null.
            val option = passkeyOptions.getOrNull(optionIndex) ?: passkeyOptions.firstOrNull()
                ?: return@Function null
            val (origin, browser) = originOf(request.callingAppInfo)
            mapOf(
                "mode" to "get",
                "requestJson" to option.requestJson,
                "clientDataHash" to b64(option.clientDataHash),
                "origin" to origin,
                "browser" to browser,
                "callerPackage" to request.callingAppInfo.packageName,
            )
        }

        // Runs on the main queue because it finishes the activity. The JSON is wrapped as given.
        // The return is false only when the passkey activity is not current.
        AsyncFunction("completeCreate") { responseJson: String ->
            val act = activity ?: return@AsyncFunction false
            val result = Intent()
            PendingIntentHandler.setCreateCredentialResponse(
                result,
                CreatePublicKeyCredentialResponse(responseJson),
            )
            finish(act, result)
            true
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("completeGet") { responseJson: String ->
            val act = activity ?: return@AsyncFunction false
            val result = Intent()
            PendingIntentHandler.setGetCredentialResponse(
                result,
                GetCredentialResponse(PublicKeyCredential(responseJson)),
            )
            finish(act, result)
            true
        }.runOnQueue(Queues.MAIN)

        // Maps JS error names to Credential Manager exceptions, picking the create or get family
        // with the same mode check as `request`. Unrecognised names become the unknown exception
        // of that family.
        AsyncFunction("fail") { errorType: String, message: String ->
            val act = activity ?: return@AsyncFunction
            val result = Intent()
            if (act.intent.getStringExtra(TelvoraCredentialService.EXTRA_MODE) == TelvoraCredentialService.MODE_CREATE) {
                val ex = when (errorType) {
                    "cancelled" -> CreateCredentialCancellationException(message)
                    // WebAuthn InvalidStateError for an already registered credential.
                    "exists" -> CreatePublicKeyCredentialDomException(InvalidStateError(), message)
                    else -> CreateCredentialUnknownException(message)
                }
                PendingIntentHandler.setCreateCredentialException(result, ex)
            } else {
                // "exists" is a create-only name, so on a get it falls to the unknown exception.
                val ex = when (errorType) {
                    "cancelled" -> GetCredentialCancellationException(message)
                    "none" -> NoCredentialException(message)
                    else -> GetCredentialUnknownException(message)
                }
                PendingIntentHandler.setGetCredentialException(result, ex)
            }
            finish(act, result)
        }.runOnQueue(Queues.MAIN)

        Function("isEnabled") {
            val context = appContext.reactContext ?: return@Function false
            // The CredentialManager provider check needs API 34.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return@Function false
            // Checks only this app's TelvoraCredentialService component, not whether any provider
            // is enabled.
            val credMan = context.getSystemService(CredentialManager::class.java) ?: return@Function false
            credMan.isEnabledCredentialProviderService(
                ComponentName(context, TelvoraCredentialService::class.java)
            )
        }

        Function("isSupported") {
            // True on API 34 (Android 14) and above, matching the guards in `request` and
            // `isEnabled`.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        }

        // Tries the credential provider settings first, then the general settings.
        Function("openSettings") {
            // The activity is preferred so the new-task flag is not needed.
            val context = appContext.currentActivity ?: appContext.reactContext ?: return@Function false
            listOf(
                Intent(Settings.ACTION_CREDENTIAL_PROVIDER, Uri.parse("package:${context.packageName}")),
                Intent(Settings.ACTION_SETTINGS),
            ).forEach {
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // A failed start, such as no activity handling the action, is swallowed and the
                // next Intent is tried. False is returned only if both fail.
                if (runCatching { context.startActivity(it) }.isSuccess) return@Function true
            }
            false
        }
    }
}
