/*
 * Checks fingerprint unlock on the stand-in phone: a vault key sealed by enable comes back from
 * unlock on the main thread, disable turns it off and removes the keystore key, and the keystore
 * key opens nothing without the prompt.
 */
package com.nortavel.app.data

import android.content.Context
import android.os.Looper
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BioTest {
    /** An activity that can host the prompt. */
    class HostActivity : FragmentActivity()

    private val activity: FragmentActivity =
        Robolectric.buildActivity(HostActivity::class.java).create().start().resume().get()

    private val vaultKey = ByteArray(32) { (it * 7 + 1).toByte() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Turns fingerprint unlock on and returns the callback's error (null on success). */
    private fun enable(): String? {
        var result: String? = "no callback"
        Bio.enable(activity, vaultKey) { result = it }
        idle()
        return result
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    @Test
    fun enableThenUnlockGivesTheSameKeyOnTheMainThread() {
        assertTrue(Bio.available(activity))
        assertFalse(Bio.enabled(activity))
        assertNull(enable())
        assertTrue(Bio.enabled(activity))

        var key: ByteArray? = null
        var err: String? = "no callback"
        var onMain = false
        Bio.unlock(activity) { k, e ->
            key = k; err = e; onMain = Looper.myLooper() == Looper.getMainLooper()
        }
        idle()
        assertNull(err)
        assertArrayEquals(vaultKey, key)
        assertTrue(onMain)
    }

    @Test
    fun disableTurnsItOffAndRemovesTheKeystoreKey() {
        assertNull(enable())
        assertEquals(1, keyStore().size())
        Bio.disable(activity)
        assertFalse(Bio.enabled(activity))
        assertEquals(0, keyStore().size())

        var key: ByteArray? = null
        var err: String? = null
        Bio.unlock(activity) { k, e -> key = k; err = e }
        idle()
        assertNull(key)
        assertNotNull(err)
    }

    @Test
    fun theKeystoreKeyOpensNothingWithoutTheFingerprint() {
        assertNull(enable())
        val ks = keyStore()
        val key = ks.getKey(ks.aliases().nextElement(), null) as SecretKey
        // The key material stays in the keystore.
        assertNull(key.encoded)

        // Opening the stored copy without the prompt fails.
        val prefs = activity.getSharedPreferences("nortavel_bio", Context.MODE_PRIVATE)
        val iv = Base64.decode(prefs.getString("iv", null), Base64.NO_WRAP)
        val sealed = Base64.decode(prefs.getString("sealed", null), Base64.NO_WRAP)
        assertFalse(sealed.toList().windowed(vaultKey.size).any { it == vaultKey.toList() })
        val decrypt = Cipher.getInstance("AES/GCM/NoPadding")
        decrypt.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        val denied = runCatching { decrypt.doFinal(sealed) }.exceptionOrNull()
        assertTrue(denied is IllegalBlockSizeException)
        assertTrue(denied?.cause is UserNotAuthenticatedException)

        // So does sealing something new.
        val encrypt = Cipher.getInstance("AES/GCM/NoPadding")
        encrypt.init(Cipher.ENCRYPT_MODE, key)
        assertTrue(runCatching { encrypt.doFinal(vaultKey) }.exceptionOrNull()?.cause is UserNotAuthenticatedException)
    }
}
