/*
 * Stand-in for androidx.biometric's BiometricPrompt (androidx.biometric:biometric), which no
 * registry reachable here serves. The stand-in sensor always reads a matching finger: authenticate
 * releases the crypto object's keystore operation (StandInKeyStore.release), then delivers
 * onAuthenticationSucceeded through the executor with the same crypto object. No dialog is drawn.
 */
package androidx.biometric

import android.security.keystore2.StandInKeyStore
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor
import javax.crypto.Cipher

class BiometricPrompt(
    @Suppress("UNUSED_PARAMETER") activity: FragmentActivity,
    private val executor: Executor,
    private val callback: AuthenticationCallback,
) {
    init {
        StandInKeyStore.install()
    }

    /** What the prompt shows. */
    class PromptInfo private constructor(
        val title: CharSequence,
        val subtitle: CharSequence?,
        val negativeButtonText: CharSequence,
        val allowedAuthenticators: Int,
    ) {
        class Builder {
            private var title: CharSequence? = null
            private var subtitle: CharSequence? = null
            private var negativeButtonText: CharSequence? = null
            private var allowedAuthenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG

            fun setTitle(title: CharSequence) = apply { this.title = title }
            fun setSubtitle(subtitle: CharSequence?) = apply { this.subtitle = subtitle }
            fun setNegativeButtonText(text: CharSequence) = apply { negativeButtonText = text }
            fun setAllowedAuthenticators(authenticators: Int) = apply { allowedAuthenticators = authenticators }

            /** Checks what the real builder checks: a title, and a button to back out with. */
            fun build(): PromptInfo {
                val t = title
                val n = negativeButtonText
                require(!t.isNullOrEmpty()) { "Title must be set and non-empty." }
                require(!n.isNullOrEmpty()) { "Negative text must be set and non-empty." }
                return PromptInfo(t, subtitle, n, allowedAuthenticators)
            }
        }
    }

    /** The cipher whose keystore operation a successful match unlocks. */
    class CryptoObject(cipher: Cipher) {
        val cipher: Cipher? = cipher
    }

    class AuthenticationResult internal constructor(val cryptoObject: CryptoObject?)

    abstract class AuthenticationCallback {
        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}
    }

    /** Shows the prompt; the stand-in sensor reads a matching finger. */
    fun authenticate(info: PromptInfo, crypto: CryptoObject) {
        crypto.cipher?.let { StandInKeyStore.release(it) }
        executor.execute { callback.onAuthenticationSucceeded(AuthenticationResult(crypto)) }
    }

    companion object {
        const val ERROR_CANCELED = 5
        const val ERROR_LOCKOUT = 7
        const val ERROR_LOCKOUT_PERMANENT = 9
        const val ERROR_USER_CANCELED = 10
        const val ERROR_NEGATIVE_BUTTON = 13
    }
}
