/*
 * Stand-in for androidx.fragment's FragmentActivity, which no registry reachable here serves: the
 * activity kind that hosts a biometric prompt.
 */
package androidx.fragment.app

import androidx.activity.ComponentActivity

open class FragmentActivity : ComponentActivity()
