/*
 * Fingerprint unlock. The vault key that the passphrase derives is sealed with AES-GCM under a key
 * that lives in the phone's keystore ("AndroidKeyStore") and can only be used after a strong
 * biometric match: enable seals it once the finger is read, unlock opens it the same way. Only the
 * sealed copy and its IV are stored ("nortavel_bio" preferences); the keystore key never leaves the
 * hardware. Every result goes to the caller's callback on the main thread.
 */
package com.nortavel.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Opt-in fingerprint unlock of the wallet's vault key.
 *
 * The passphrase is never stored: what is kept is the vault key sealed under a keystore key that
 * requires the user's fingerprint for every use.
 */
object Bio {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "nortavel_bio"
    private const val PREFS = "nortavel_bio"
    private const val PREF_IV = "iv"
    private const val PREF_SEALED = "sealed"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val TAG_BITS = 128
    private const val STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True when the phone has a strong fingerprint sensor with a finger enrolled. */
    fun available(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /** True when a sealed copy of the vault key is stored and the sensor can open it. */
    fun enabled(ctx: Context): Boolean = available(ctx) && prefs(ctx).contains(PREF_SEALED)

    /**
     * Asks for the fingerprint and seals [vaultKey] under the keystore key; [cb] gets null on
     * success and a message otherwise. Any earlier copy is removed first, as the new key replaces
     * the one it was sealed under.
     */
    fun enable(activity: FragmentActivity, vaultKey: ByteArray, cb: (String?) -> Unit) {
        if (!available(activity)) {
            cb("This phone has no fingerprint set up.")
            return
        }
        disable(activity)
        val cipher = try {
            Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, newKey()) }
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: ProviderException) {
            null
        }
        if (cipher == null) {
            cb("Could not make a fingerprint key on this phone.")
            return
        }
        // The caller keeps its vault key; this copy is wiped once it is sealed or the prompt ends.
        val secret = vaultKey.copyOf()
        authenticate(activity, cipher, "Turn on fingerprint unlock") { done, err ->
            try {
                if (done == null) {
                    cb(err)
                } else {
                    val sealed = done.doFinal(secret)
                    prefs(activity).edit()
                        .putString(PREF_IV, Base64.encodeToString(done.iv, Base64.NO_WRAP))
                        .putString(PREF_SEALED, Base64.encodeToString(sealed, Base64.NO_WRAP))
                        .apply()
                    cb(null)
                }
            } catch (e: GeneralSecurityException) {
                cb("Could not seal the key with the fingerprint.")
            } finally {
                secret.fill(0)
            }
        }
    }

    /**
     * Asks for the fingerprint and opens the sealed vault key: [cb] gets the key, or null and a
     * message. A keystore key that is gone or was invalidated (fingerprints changed) turns
     * fingerprint unlock off.
     */
    fun unlock(activity: FragmentActivity, cb: (ByteArray?, String?) -> Unit) {
        val p = prefs(activity)
        val iv = p.getString(PREF_IV, null)
        val sealed = p.getString(PREF_SEALED, null)
        if (!available(activity) || iv == null || sealed == null) {
            cb(null, "Fingerprint unlock is off.")
            return
        }
        val cipher = try {
            val key = keyStore().getKey(KEY_ALIAS, null) as? SecretKey
                ?: throw KeyPermanentlyInvalidatedException()
            Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, Base64.decode(iv, Base64.NO_WRAP)))
            }
        } catch (e: KeyPermanentlyInvalidatedException) {
            disable(activity)
            cb(null, "Fingerprints changed on this phone. Unlock with the passphrase and set up fingerprint unlock again.")
            return
        } catch (e: GeneralSecurityException) {
            cb(null, "Fingerprint unlock failed. Use the passphrase.")
            return
        }
        authenticate(activity, cipher, "Unlock wallet") { done, err ->
            if (done == null) {
                cb(null, err)
            } else {
                val key = try {
                    done.doFinal(Base64.decode(sealed, Base64.NO_WRAP))
                } catch (e: GeneralSecurityException) {
                    null
                }
                if (key != null) cb(key, null) else cb(null, "Fingerprint unlock failed. Use the passphrase.")
            }
        }
    }

    /** Removes the sealed copy and the keystore key. */
    fun disable(ctx: Context) {
        prefs(ctx).edit().clear().apply()
        // No keystore or no key: nothing is left to remove.
        runCatching { keyStore().deleteEntry(KEY_ALIAS) }
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    /** A fresh AES-256 key under [KEY_ALIAS] that needs a strong biometric for every use. */
    private fun newKey(): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // Timeout 0 (or -1 before API 30): each use needs its own fingerprint match.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                } else {
                    @Suppress("DEPRECATION")
                    setUserAuthenticationValidityDurationSeconds(-1)
                }
            }
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
            init(spec)
            generateKey()
        }
    }

    /**
     * Shows the fingerprint prompt for [cipher]'s keystore operation. [done] gets the cipher from
     * the result, ready to use, or null and a message; it runs on the main thread.
     */
    private fun authenticate(
        activity: FragmentActivity,
        cipher: Cipher,
        title: String,
        done: (Cipher?, String?) -> Unit,
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                val c = result.cryptoObject?.cipher
                if (c != null) done(c, null) else done(null, "The fingerprint did not open the key.")
            }

            // A finger that does not match keeps the prompt open for another try, so only the end
            // of the prompt is reported.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                done(null, when (errorCode) {
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_CANCELED -> "Fingerprint cancelled."
                    BiometricPrompt.ERROR_LOCKOUT,
                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> "Too many tries. Use the passphrase."
                    else -> errString.toString()
                })
            }
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle("Touch the fingerprint sensor")
            .setNegativeButtonText("Use passphrase")
            .setAllowedAuthenticators(STRONG)
            .build()
        // The main thread's executor (Context.getMainExecutor needs API 28).
        val main = Handler(Looper.getMainLooper())
        BiometricPrompt(activity, Executor { main.post(it) }, callback)
            .authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}
