/*
 * Robolectric tests of the TelvoraDeviceKey module as JavaScript uses it: status, create, exists,
 * sign and delete. sign() starts a signature and runs the main looper so the biometric prompt
 * appears. The test then answers the prompt through ShadowBiometricPrompt and reads the promise.
 * publicKey() rebuilds a P-256 public key from the uncompressed point that create returns. A real
 * SHA256withECDSA verify then shows that the signature came from that key.
 */
package dev.telvora.app.modules

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.util.Base64
import dev.telvora.app.MainActivity
import dev.telvora.app.idle
import dev.telvora.app.js
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class DeviceKeyTest {
  /**
   * The created key and the signatures come back in the URL-safe Base64 alphabet.
   */
  private fun decode(text: String): ByteArray = Base64.decode(text, Base64.URL_SAFE)

  /**
   * The remaining prompt arguments are passed as they stand. idle() runs what sign posted to the
   * main thread, so the prompt exists before the test answers it.
   */
  private fun sign(alias: String, data: String) =
    js().callAsyncFunction("TelvoraDeviceKey", "sign", alias, data, "Sign in", "Telvora", true).also { idle() }

  /**
   * Byte 0 of an uncompressed point is the 0x04 prefix. Bytes 1 to 32 are X and bytes 33 to 64 are
   * Y, read as unsigned numbers. The curve parameters come from the JDK by the secp256r1 name.
   */
  private fun publicKey(point: ByteArray) = KeyFactory.getInstance("EC").generatePublic(
    ECPublicKeySpec(
      ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65))),
      AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
        .getParameterSpec(ECParameterSpec::class.java),
    ),
  )

  @Test
  fun aCreatedKeySignsAfterTheBiometricPrompt() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals("ready", js().callFunction("TelvoraDeviceKey", "status"))

    val created = js().callAsyncFunction("TelvoraDeviceKey", "create", "phone").value as String
    // 65 point bytes are 21 groups of three plus two left over, which encode to 21 × 4 + 3 = 87
    // characters without padding.
    assertEquals(87, created.length)
    val point = decode(created)
    assertEquals(0x04.toByte(), point[0])
    assertEquals(true, js().callFunction("TelvoraDeviceKey", "exists", "phone"))

    val signature = sign("phone", "challenge-1")
    assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
    // The promise stays unsettled until the prompt is answered.
    assertFalse(signature.isSettled)
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    // Idling again runs the signing that follows a successful prompt.
    idle()
    val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(publicKey(point)) }
    verifier.update("challenge-1".toByteArray())
    // The verify runs over the challenge's own bytes, so the module must sign the data string as
    // given, not a digest or encoding of it.
    assertTrue(verifier.verify(decode(signature.value as String)))

    js().callFunction("TelvoraDeviceKey", "delete", "phone")
    assertEquals(false, js().callFunction("TelvoraDeviceKey", "exists", "phone"))
  }

  @Test
  fun withoutBiometricHardwareTheStatusIsUnsupported() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)!!
    // Once the biometric manager reports that it cannot authenticate, status answers "unsupported"
    // instead of "ready".
    Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(false)

    assertEquals("unsupported", js().callFunction("TelvoraDeviceKey", "status"))
  }

  @Test
  fun promptErrorsMissingKeysAndNoActivityAreRejectedWithTheirCodes() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    // The key is created once, and every sign below uses it.
    js().callAsyncFunction("TelvoraDeviceKey", "create", "phone")

    val cancelled = sign("phone", "data")
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
    idle()
    // A user cancel is rejected as ERR_CANCELLED. A lockout is rejected as ERR_BIOMETRIC and keeps
    // the system's message.
    assertEquals("ERR_CANCELLED", cancelled.rejection!!.code)

    val lockedOut = sign("phone", "data")
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
    idle()
    assertEquals("ERR_BIOMETRIC", lockedOut.rejection!!.code)
    assertEquals("Too many attempts", lockedOut.rejection!!.message)

    // An unknown alias is rejected with ERR_NO_KEY without any prompt being answered.
    assertEquals("ERR_NO_KEY", sign("unknown", "data").rejection!!.code)

    // After MainActivity is destroyed, no activity can show the prompt, so sign is rejected with
    // ERR_NO_ACTIVITY.
    main.pause().stop().destroy()
    assertEquals("ERR_NO_ACTIVITY", sign("phone", "data").rejection!!.code)
  }
}
