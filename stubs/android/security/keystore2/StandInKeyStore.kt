/*
 * Stand-in for the phone's hardware keystore, which apps reach as the JCA provider "AndroidKeyStore"
 * (android.security.keystore2.AndroidKeyStoreProvider on a phone; Robolectric has none). Keys live
 * in memory for the life of the process and their bytes never leave it: a key is a handle whose
 * getEncoded() is null, as on a phone, so only this provider's AES/GCM cipher can use it. A key made
 * with setUserAuthenticationRequired(true) lets that cipher start, but each operation stays shut
 * (update/doFinal fail with UserNotAuthenticatedException as the cause) until the fingerprint
 * stand-in, androidx.biometric.BiometricPrompt, releases it after a match. The operation's IV is the
 * handle the sensor releases it by. BiometricManager and BiometricPrompt install the provider.
 */
package android.security.keystore2

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.UserNotAuthenticatedException
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.ProviderException
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The "AndroidKeyStore" provider: KeyStore, KeyGenerator.AES and Cipher.AES/GCM/NoPadding. */
object StandInKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in hardware keystore") {
    /** A key as the keystore hands it out: a name, no bytes. */
    class StandInKey(val alias: String) : SecretKey {
        override fun getAlgorithm(): String = "AES"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    /** What the hardware keeps for one alias. */
    private class Slot(val material: ByteArray, val userRequired: Boolean, val created: Date = Date())

    private val slots = HashMap<String, Slot>()
    private val waiting = HashMap<String, GcmCipher>()

    private fun slot(alias: String): Slot? = synchronized(slots) { slots[alias] }

    private fun ivKey(iv: ByteArray): String = iv.joinToString("") { "%02x".format(it) }

    private class Svc(type: String, algorithm: String, private val make: () -> Any) :
        Service(StandInKeyStore, type, algorithm, "StandInKeyStore.$type", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
        // The cipher serves this keystore's keys only; every other key goes to the usual providers.
        override fun supportsParameter(parameter: Any?): Boolean = type != "Cipher" || parameter is StandInKey
    }

    init {
        putService(Svc("KeyStore", "AndroidKeyStore") { Store() })
        putService(Svc("KeyGenerator", "AES") { Generator() })
        putService(Svc("Cipher", "AES/GCM/NoPadding") { GcmCipher() })
    }

    /**
     * Makes this provider the process's "AndroidKeyStore". A provider left by another Robolectric
     * sandbox (another class loader) is replaced, so specs and keys are this sandbox's classes.
     */
    fun install() = synchronized(Security::class.java) {
        if (Security.getProvider(name) !== this) {
            Security.removeProvider(name)
            Security.addProvider(this)
        }
    }

    /** The sensor's side, after a matching finger: lets the operation [cipher] waits on go ahead. */
    fun release(cipher: Cipher) {
        if (cipher.provider !== this) return
        val iv = cipher.iv ?: return
        synchronized(slots) { waiting.remove(ivKey(iv)) }?.released = true
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) =
            require(stream == null) { "AndroidKeyStore loads from no stream" }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = slot(alias)?.let { StandInKey(alias) }
        override fun engineContainsAlias(alias: String): Boolean = slot(alias) != null
        override fun engineIsKeyEntry(alias: String): Boolean = slot(alias) != null
        override fun engineDeleteEntry(alias: String) { synchronized(slots) { slots.remove(alias) } }
        override fun engineAliases(): Enumeration<String> = synchronized(slots) { Collections.enumeration(slots.keys.toList()) }
        override fun engineSize(): Int = synchronized(slots) { slots.size }
        override fun engineGetCreationDate(alias: String): Date? = slot(alias)?.created
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the stand-in keystore")
    }

    private class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "KeyGenerator not initialised" }
            val bits = if (s.keySize > 0) s.keySize else 128
            val material = ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }
            synchronized(slots) { slots[s.keystoreAlias] = Slot(material, s.isUserAuthenticationRequired) }
            return StandInKey(s.keystoreAlias)
        }
    }

    /** AES/GCM/NoPadding over a keystore key; the work is done by the platform's AES-GCM. */
    private class GcmCipher : CipherSpi() {
        private var inner: Cipher? = null
        private var iv: ByteArray? = null
        private var userRequired = false
        @Volatile var released = false

        override fun engineSetMode(mode: String) {}
        override fun engineSetPadding(padding: String) {}
        override fun engineGetBlockSize(): Int = 16
        override fun engineGetOutputSize(inputLen: Int): Int = started().getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = iv?.clone()
        override fun engineGetParameters(): AlgorithmParameters? = inner?.parameters

        override fun engineInit(opmode: Int, key: Key, random: SecureRandom?) =
            engineInit(opmode, key, null as AlgorithmParameterSpec?, random)

        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameters?, random: SecureRandom?) =
            engineInit(opmode, key, params?.getParameterSpec(GCMParameterSpec::class.java), random)

        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val alias = (key as? StandInKey)?.alias ?: throw InvalidKeyException("not a key of this keystore")
            val slot = slot(alias) ?: throw InvalidKeyException("no key $alias in the keystore")
            // As on a phone, encryption draws its own IV; decryption takes the one stored with the data.
            val gcm = when (opmode) {
                Cipher.ENCRYPT_MODE -> if (params == null) GCMParameterSpec(128, ByteArray(12).also { SecureRandom().nextBytes(it) })
                    else throw InvalidAlgorithmParameterException("Caller-provided IV not permitted")
                Cipher.DECRYPT_MODE -> params as? GCMParameterSpec
                    ?: throw InvalidAlgorithmParameterException("GCM decryption needs a GCMParameterSpec")
                else -> throw UnsupportedOperationException("encrypt or decrypt only")
            }
            inner = Cipher.getInstance("AES/GCM/NoPadding").apply { init(opmode, SecretKeySpec(slot.material, "AES"), gcm) }
            iv = gcm.iv
            userRequired = slot.userRequired
            released = !userRequired
            if (userRequired) synchronized(slots) { waiting[ivKey(gcm.iv)] = this }
        }

        private fun started(): Cipher = checkNotNull(inner) { "Cipher not initialised" }

        private fun notAuthenticated() = UserNotAuthenticatedException("Key user not authenticated")

        override fun engineUpdate(input: ByteArray?, offset: Int, len: Int): ByteArray? {
            if (!released) throw ProviderException("Keystore operation failed", notAuthenticated())
            return started().update(input ?: ByteArray(0), offset, len)
        }

        override fun engineUpdate(input: ByteArray?, offset: Int, len: Int, output: ByteArray, outputOffset: Int): Int {
            if (!released) throw ProviderException("Keystore operation failed", notAuthenticated())
            return started().update(input ?: ByteArray(0), offset, len, output, outputOffset)
        }

        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray = finish {
            started().doFinal(input ?: ByteArray(0), offset, len)
        }

        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray, outputOffset: Int): Int = finish {
            started().doFinal(input ?: ByteArray(0), offset, len, output, outputOffset)
        }

        /** One release covers one operation: the next one needs the finger again. */
        private fun <T> finish(work: () -> T): T {
            if (!released) throw IllegalBlockSizeException("Key user not authenticated").apply { initCause(notAuthenticated()) }
            try { return work() } finally { released = !userRequired }
        }
    }
}
