/*
 * Stand-in for androidx.biometric's BiometricManager (androidx.biometric:biometric), which no
 * registry reachable here serves. The stand-in phone has a strong fingerprint sensor with a finger
 * enrolled, so canAuthenticate answers BIOMETRIC_SUCCESS. from() also makes sure the keystore
 * stand-in is installed, as a phone has its keystore from boot.
 */
package androidx.biometric

import android.content.Context
import android.security.keystore2.StandInKeyStore

class BiometricManager private constructor() {

    /** The kinds of authentication a caller asks for. */
    object Authenticators {
        const val BIOMETRIC_STRONG = 0x000F
    }

    /** Whether the phone can authenticate the user with [authenticators]: here, always. */
    fun canAuthenticate(authenticators: Int): Int = BIOMETRIC_SUCCESS

    companion object {
        const val BIOMETRIC_SUCCESS = 0

        @JvmStatic
        fun from(context: Context): BiometricManager {
            StandInKeyStore.install()
            return BiometricManager()
        }
    }
}
