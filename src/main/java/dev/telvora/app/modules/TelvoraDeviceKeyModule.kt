/*
 * Exposes a small Expo module to JavaScript that creates, checks, deletes and uses a P-256 signing
 * key held in the Android keystore under an alias. `create` returns the public key as a base64url
 * uncompressed point. `sign` looks up the private key, then moves to the UI thread and takes
 * either the time-bound or the per-use path. Both paths can end in `prompt`, whose callback
 * settles the same promise. The lazily loaded keystore is the only state, and every function
 * shares it.
 */
package dev.telvora.app.modules

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Keeps a P-256 signing key per alias in the Android keystore and signs
 * with it behind a biometric prompt.
 *
 * On API 30 and up the key stays usable for 15 seconds after a strong
 * biometric scan; below that each signature is bound to its own prompt
 * through a CryptoObject.
 */
class TelvoraDeviceKeyModule : Module() {
    /**
     * The AndroidKeyStore must be loaded with a null parameter before any lookup. Making it lazy
     * defers that until the first call.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    }

    override fun definition() = ModuleDefinition {
        Name("TelvoraDeviceKey")

        Function("status") {
            when {
                // Below API 28 this reports "unsupported" without asking BiometricManager. That
                // matches the StrongBox check in `generate`, which also starts at API 28.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> "unsupported"
                else -> {
                    // With no React context, BiometricManager cannot be built, so the device is
                    // treated as unsupported.
                    val context = appContext.reactContext
                        ?: return@Function "unsupported"
                    when (BiometricManager.from(context).canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG,
                    )) {
                        BiometricManager.BIOMETRIC_SUCCESS -> "ready"
                        // Only "no enrolled biometrics" is told apart. Missing hardware,
                        // unavailable hardware or a required security update all fall into
                        // "unsupported".
                        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "noFingerprint"
                        else -> "unsupported"
                    }
                }
            }
        }

        // This is true for a key that has been invalidated by a new biometric enrollment. That
        // case shows up only when `sign` fails with ERR_INVALIDATED.
        Function("exists") { alias: String -> keyStore.containsAlias(alias) }

        // Any existing key under the alias is deleted first, so calling `create` again replaces
        // the key instead of failing.
        AsyncFunction("create") { alias: String ->
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
            val key = try {
                generate(alias, strongBox = true)
            } catch (e: ProviderException) {
                // StrongBox not provided on this device.
                generate(alias, strongBox = false)
            }
            // The result is 65 bytes, encoded as 87 base64url characters with no padding.
            b64url(uncompressed(key))
        }

        // Deleting an alias that is absent does nothing.
        Function("delete") { alias: String ->
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
        }

        AsyncFunction(
            "sign",
        ) { alias: String, data: String, title: String, subtitle: String, fresh: Boolean, promise: Promise ->
            val activity = appContext.currentActivity as? FragmentActivity
            // BiometricPrompt needs a FragmentActivity. Without one in the foreground, nothing can
            // be shown.
            if (activity == null) {
                promise.reject(
                    CodedException("ERR_NO_ACTIVITY", "Telvora isn't in the foreground.", null)
                )
                return@AsyncFunction
            }
            // Any keystore error while reading the entry is treated the same as a missing key.
            val key = try {
                keyStore.getKey(alias, null) as? PrivateKey
            } catch (_: Exception) {
                null
            }
            if (key == null) {
                promise.reject(
                    CodedException(
                        "ERR_NO_KEY",
                        "This phone's key is gone. Add the phone again in Settings → " +
                            "Two-step sign-in.",
                        null,
                    ),
                )
                return@AsyncFunction
            }
            // The string is signed as its raw UTF-8 bytes, without any normalization.
            val message = data.toByteArray(Charsets.UTF_8)
            // The prompt must be built and shown on the main thread. The catches here only cover
            // exceptions thrown synchronously before or while the prompt is started, such as
            // `initSign` on an invalidated key.
            activity.runOnUiThread {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        signTimeBound(activity, key, message, title, subtitle, fresh, promise)
                    } else {
                        signPerUse(activity, key, message, title, subtitle, promise)
                    }
                } catch (e: KeyPermanentlyInvalidatedException) {
                    promise.reject(invalidated(e))
                } catch (e: Exception) {
                    promise.reject(
                        CodedException(
                            "ERR_SIGN",
                            e.message ?: "Couldn't sign with this phone's key.",
                            e,
                        ),
                    )
                }
            }
        }
    }

    // --- key generation ---

    private fun generate(alias: String, strongBox: Boolean): ECPublicKey {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            // Signing needs the user to authenticate.
            .setUserAuthenticationRequired(true)
            // Enrolling a new biometric invalidates the key.
            .setInvalidatedByBiometricEnrollment(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Usable for 15 seconds after a strong biometric scan.
            builder.setUserAuthenticationParameters(
                15,
                KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
        }
        // StrongBox is requested only when the caller asks and the API supports it. When `create`
        // retries with `strongBox` false, the request is skipped.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true)
        }
        val spec = builder.build()
        val kpg = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore",
        )
        kpg.initialize(spec)
        // The private half never leaves the keystore. Only the public key is returned for
        // encoding.
        return kpg.generateKeyPair().public as ECPublicKey
    }

    // --- signing ---

    private fun signTimeBound(
        activity: FragmentActivity,
        key: PrivateKey,
        data: ByteArray,
        title: String,
        subtitle: String,
        freshAuth: Boolean,
        promise: Promise,
    ) {
        // Within the key's authentication window it signs without a prompt.
        if (!freshAuth) {
            // Signing is attempted without a prompt first. If no strong scan happened within the
            // last 15 seconds, `initSign` throws UserNotAuthenticatedException and control falls
            // through to the prompt.
            try {
                val sig = Signature.getInstance("SHA256withECDSA")
                sig.initSign(key)
                promise.resolve(sign(sig, data))
                return
            } catch (_: UserNotAuthenticatedException) {
                // No good scan within the recency window: ask for one.
            }
        }
        // No CryptoObject is passed, because a successful scan opens the key's time window. A new
        // Signature initialised in the callback is then accepted.
        prompt(activity, title, subtitle, null, promise) {
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initSign(key)
            promise.resolve(sign(sig, data))
        }
    }

    private fun signPerUse(
        activity: FragmentActivity,
        key: PrivateKey,
        data: ByteArray,
        title: String,
        subtitle: String,
        promise: Promise,
    ) {
        // One-use CryptoObject: exactly this signature, exactly once.
        val sig = Signature.getInstance("SHA256withECDSA")
        // `initSign` must run before the prompt so the keystore can tie this one operation to the
        // authentication that follows.
        sig.initSign(key)
        prompt(
            activity,
            title,
            subtitle,
            BiometricPrompt.CryptoObject(sig),
            promise,
        ) { result ->
            val authed = result.cryptoObject?.signature ?: sig
            promise.resolve(sign(authed, data))
        }
    }

    private fun prompt(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        crypto: BiometricPrompt.CryptoObject?,
        promise: Promise,
        onSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The callback runs later on the main executor, outside the try in
                // `runOnUiThread`. Signing errors here must therefore be caught and turned into
                // rejections locally.
                try {
                    onSuccess(result)
                } catch (e: KeyPermanentlyInvalidatedException) {
                    promise.reject(invalidated(e))
                } catch (e: Exception) {
                    promise.reject(
                        CodedException(
                            "ERR_SIGN",
                            e.message ?: "Couldn't sign with this phone's key.",
                            e,
                        ),
                    )
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // User cancel, system cancel and the Cancel button map to ERR_CANCELLED. Lockout,
                // timeout and hardware errors become ERR_BIOMETRIC, carrying the platform's
                // message.
                val cancelled = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                promise.reject(
                    CodedException(
                        if (cancelled) "ERR_CANCELLED" else "ERR_BIOMETRIC",
                        errString.toString(),
                        null,
                    ),
                )
            }
            // onAuthenticationFailed is a single bad scan, not terminal:
            // the platform prompt retries on its own.
        }
        // With BIOMETRIC_STRONG as the only authenticator, a negative button text is required.
        // Device credentials are not offered as a fallback.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG,
            )
            .setNegativeButtonText("Cancel")
            .setConfirmationRequired(false)
            .build()
        // The main executor delivers callbacks on the UI thread, the same thread the prompt was
        // started from.
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            callback,
        )
        if (crypto != null) {
            prompt.authenticate(info, crypto)
        } else {
            prompt.authenticate(info)
        }
    }

    /**
     * Java's SHA256withECDSA hashes the data and returns a DER-encoded (r, s) signature. Here that
     * signature is then base64url-encoded.
     */
    private fun sign(sig: Signature, data: ByteArray): String {
        sig.update(data)
        return b64url(sig.sign())
    }

    private fun invalidated(e: Exception) = CodedException(
        "ERR_INVALIDATED",
        "Fingerprints on this phone changed, so its sign-in key stopped working. " +
            "Add the phone again in Settings → Two-step sign-in.",
        e,
    )

    // --- encoding ---

    private fun uncompressed(key: ECPublicKey): ByteArray {
        // This is the SEC1 uncompressed form: a 0x04 prefix, then X in bytes 1–32, then Y in bytes
        // 33–64.
        val out = ByteArray(65)
        out[0] = 0x04
        System.arraycopy(fixed32(key.w.affineX), 0, out, 1, 32)
        System.arraycopy(fixed32(key.w.affineY), 0, out, 33, 32)
        return out
    }

    private fun fixed32(value: BigInteger): ByteArray {
        // `toByteArray` gives minimal signed two's-complement bytes, so its length varies with the
        // value.
        val raw = value.toByteArray()
        if (raw.size == 32) return raw
        // If a coordinate's top bit is set, `toByteArray` returns 33 bytes with a leading 0x00
        // sign byte. Keeping the last 32 bytes drops that sign byte.
        if (raw.size > 32) return raw.copyOfRange(raw.size - 32, raw.size)
        // A coordinate whose top byte is zero comes out shorter, for example 31 bytes. It is
        // copied right-aligned into 32 bytes, so the result is zero-padded on the left.
        val out = ByteArray(32)
        System.arraycopy(raw, 0, out, 32 - raw.size, raw.size)
        return out
    }

    /**
     * This uses the URL-safe alphabet with no '=' padding and no line breaks, so the output can be
     * embedded in JSON or URLs as is.
     */
    private fun b64url(data: ByteArray): String =
        Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
