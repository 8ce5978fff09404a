// Stand-in for the device's Android keystore (a device: not rebuilt), which Robolectric lacks. A
// java.security provider named "AndroidKeyStore", installed for every run by
// stubs/android-keystore.security (surefire's argLine). Only what TelvoraDeviceKeyModule uses: an EC
// KeyPairGenerator that takes a KeyGenParameterSpec and keeps the pair under its alias, and a
// KeyStore to look keys up and delete them. The keys are the JDK's own, so they sign with the JDK's
// SHA256withECDSA; they stay in this JVM's memory, and no user authentication is enforced.
package standin

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the device's Android keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", EcGenerator::class.java.name)
  }

  class EcGenerator : KeyPairGeneratorSpi() {
    private var alias: String? = null
    private var curve: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw UnsupportedOperationException("The Android keystore takes a KeyGenParameterSpec")

    // KeyGenParameterSpec is an Android class of the app's class loader, so it is read through its getters.
    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      // Only the alias and curve are read; the purposes, digests and other settings that Android's
      // keystore enforces on use are ignored.
      alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
      (params.javaClass.getMethod("getAlgorithmParameterSpec").invoke(params) as AlgorithmParameterSpec?)
        ?.let { curve = it }
    }

    override fun generateKeyPair(): KeyPair {
      val alias = alias ?: throw IllegalStateException("initialize with a KeyGenParameterSpec first")
      val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
      entries[alias] = pair
      return pair
    }
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    /**
     * Gives the JDK's private key, whose getEncoded returns its bytes; Android's keystore keys
     * aren't exportable and give null there.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private

    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys)

    override fun engineSize() = entries.size

    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String) = false

    /**
     * Null here; Android's keystore gives each generated pair a self-signed certificate holding
     * its public key.
     */
    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("Keys are made with KeyPairGenerator")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("Keys are made with KeyPairGenerator")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("Certificates aren't kept")

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("The Android keystore isn't written to a stream")
  }

  private companion object {
    val entries = ConcurrentHashMap<String, KeyPair>()
  }
}
