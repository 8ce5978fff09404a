/*
 * Bridges Android Credential Manager passkey sign-in and registration to JavaScript as an Expo
 * module. Both async calls follow the same path: find the foreground activity, launch a coroutine
 * on the module's shared main-thread scope, and call Credential Manager. They then resolve the
 * promise with the library's response JSON or reject it with a coded error. The scope lives as
 * long as the module and is cancelled when the module is destroyed.
 */
package dev.telvora.app.modules

import android.os.Build
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Passkeys through Credential Manager. The request JSON is handed to the
 * library unchanged and the response JSON is returned unchanged.
 */
class TelvoraPasskeyModule : Module() {
  // Input and output are JSON strings, not objects.
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  override fun definition() = ModuleDefinition {
    // JavaScript finds the module by this name.
    Name("TelvoraPasskey")

    // Checks only the OS level and does not ask whether any credential provider is installed, so
    // API 27 gives false and API 28 gives true.
    Function("isSupported") {
      // Passkeys are offered from API 28.
      return@Function Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    }

    // requestJson is passed straight to the library, which parses it.
    AsyncFunction("get") { requestJson: String, promise: Promise ->
      val activity = appContext.currentActivity ?: run {
        // Rejecting and returning here keeps the null activity out of the Credential Manager calls
        // below.
        promise.reject(CodedException("ERR_NO_ACTIVITY", "Telvora isn't in the foreground.", null))
        return@AsyncFunction
      }
      // getCredential suspends while the system sheet is shown. The SupervisorJob keeps one failed
      // request from cancelling others on the same scope.
      scope.launch {
        try {
          val response = CredentialManager.create(activity).getCredential(
            activity,
            GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson))),
          )
          val credential = response.credential
          // Only a public key option was requested, but the credential is still type-checked
          // before its JSON is read.
          if (credential is PublicKeyCredential) {
            promise.resolve(credential.authenticationResponseJson)
          } else {
            promise.reject(CodedException("ERR_NOT_PASSKEY", "That wasn't a passkey.", null))
          }
        } catch (cancelled: GetCredentialCancellationException) {
          // The cancellation and no-credential catches sit before the general
          // GetCredentialException because they are its subclasses; if they came after it, they
          // could never be reached.
          promise.reject(CodedException("ERR_CANCELLED", "Passkey cancelled.", cancelled))
        } catch (missing: NoCredentialException) {
          // No passkey for Telvora on this device.
          promise.reject(CodedException(
            "ERR_NO_PASSKEY",
            "No passkey for Telvora on this phone. Use a code, or add a passkey here.",
            missing,
          ))
        } catch (failed: GetCredentialException) {
          // The library message is used when present; otherwise a fixed text is used.
          promise.reject(CodedException("ERR_PASSKEY", failed.message ?: "The passkey didn't work.", failed))
        }
      }
    }

    AsyncFunction("create") { requestJson: String, promise: Promise ->
      val activity = appContext.currentActivity ?: run {
        promise.reject(CodedException("ERR_NO_ACTIVITY", "Telvora isn't in the foreground.", null))
        return@AsyncFunction
      }
      scope.launch {
        try {
          val response = CredentialManager.create(activity).createCredential(
            activity,
            CreatePublicKeyCredentialRequest(requestJson),
          )
          // Only a public key response carries registrationResponseJson.
          if (response is CreatePublicKeyCredentialResponse) {
            promise.resolve(response.registrationResponseJson)
          } else {
            promise.reject(CodedException("ERR_NOT_PASSKEY", "That wasn't a passkey.", null))
          }
        } catch (cancelled: CreateCredentialCancellationException) {
          // As in get, this catch must come before the general create exception.
          promise.reject(CodedException("ERR_CANCELLED", "Passkey cancelled.", cancelled))
        } catch (failed: CreateCredentialException) {
          promise.reject(CodedException("ERR_PASSKEY", failed.message ?: "Couldn't create the passkey.", failed))
        }
      }
    }

    // Cancels the shared scope, which stops any requests still in progress.
    OnDestroy { scope.cancel() }
  }
}
