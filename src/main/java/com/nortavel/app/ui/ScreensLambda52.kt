/*
 * Wraps eleven captured values in an object that can be called with no arguments, so code holding
 * a Function0<Unit> can run lambda52 later. Each constructor value is kept as a public field and
 * passed on unchanged each time invoke runs.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.nortavel.app.data.Store
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ScreensLambda52(
    @JvmField val `$scope`: CoroutineScope,
    @JvmField val `$demo`: MutableState<Boolean>,
    @JvmField val `$ctx`: Context,
    @JvmField val `$me`: Store.Me,
    @JvmField val `$plan`: SendPlan,
    @JvmField val `$sk`: JSONObject,
    @JvmField val `$sig`: MutableState<String?>,
    @JvmField val `$err`: MutableState<String?>,
    @JvmField val `$busy`: MutableState<Boolean>,
    @JvmField val `$sent`: MutableState<Pair<String, String>?>,
    @JvmField val `$step`: MutableIntState
) : Function0<Unit> {
    /**
     * Arguments keep constructor order, and $sig and $err share a type, so swapping them would
     * still compile but mix them up.
     */
    public override operator fun invoke() {
        lambda52(
            `$scope`,
            `$demo`,
            `$ctx`,
            `$me`,
            `$plan`,
            `$sk`,
            `$sig`,
            `$err`,
            `$busy`,
            `$sent`,
            `$step`
        )
    }
}
