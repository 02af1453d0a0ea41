package click.animax.mobile.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Stand-in for the device part that Robolectric lacks: Android's "AndroidKeyStore" JCA provider, which
 * EncryptedSharedPreferences (MobileSession, GoogleSignInBridge) and OfflineStore's download keys need.
 * Keys live in an in-memory PKCS12 store; AES keys are plain software keys.
 */
object FakeAndroidKeyStore {
    internal val store: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null) }

    /** (Re)registers the provider; re-adding keeps it bound to the current Robolectric sandbox class loader. */
    @JvmStatic
    fun install() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(ProviderImpl())
    }

    @JvmStatic
    fun uninstall() {
        Security.removeProvider("AndroidKeyStore")
    }

    class ProviderImpl : Provider("AndroidKeyStore", "1.0", "fake AndroidKeyStore for tests") {
        init {
            put("KeyStore.AndroidKeyStore", KeyStoreImpl::class.java.name)
            put("KeyGenerator.AES", AesKeyGeneratorImpl::class.java.name)
        }
    }

    class KeyStoreImpl : KeyStoreSpi() {
        private val ks get() = store
        override fun engineGetKey(alias: String, password: CharArray?): Key? = ks.getKey(alias, password ?: CharArray(0))
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = ks.getCertificateChain(alias)
        override fun engineGetCertificate(alias: String): Certificate? = ks.getCertificate(alias)
        override fun engineGetCreationDate(alias: String): Date? = ks.getCreationDate(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            ks.setKeyEntry(alias, key, password ?: CharArray(0), chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = ks.setKeyEntry(alias, key, chain)
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = ks.setCertificateEntry(alias, cert)
        override fun engineDeleteEntry(alias: String) = ks.deleteEntry(alias)
        override fun engineAliases(): Enumeration<String> = ks.aliases()
        override fun engineContainsAlias(alias: String): Boolean = ks.containsAlias(alias)
        override fun engineSize(): Int = ks.size()
        override fun engineIsKeyEntry(alias: String): Boolean = ks.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = ks.isCertificateEntry(alias)
        override fun engineGetCertificateAlias(cert: Certificate): String? = ks.getCertificateAlias(cert)
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesKeyGeneratorImpl : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec)
            val key = KeyGenerator.getInstance("AES").apply { init(if (s.keySize > 0) s.keySize else 256) }.generateKey()
            store.setEntry(s.keystoreAlias, KeyStore.SecretKeyEntry(key), KeyStore.PasswordProtection(CharArray(0)))
            return key
        }
    }
}
