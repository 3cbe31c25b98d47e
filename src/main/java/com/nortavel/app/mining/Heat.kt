/*
 * Reads battery temperature, charge level, plug state and system thermal status into an immutable
 * Reading, whose derived flags grade heat into three rising tiers: warm, tooHot, mustStop. Each
 * tier trips on either its Celsius threshold or a PowerManager status, whichever comes first.
 * RESUME_C is lower than PAUSE_C but Reading itself never consults it.
 */
package com.nortavel.app.mining

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

/**
 * Battery temperature + thermal status, used to keep the phone safe while
 * mining.
 *
 * No permissions needed: both readings come from the sticky
 * ACTION_BATTERY_CHANGED intent and PowerManager thermal status.
 *
 * Caveat: temps reflect the *battery*, not the phone's skin.
 */
object Heat {

    /** A snapshot of the cooling-relevant facts. */
    data class Reading(
        val tempC: Double,
        val plugged: Boolean,
        val level: Int,        // battery %
        val thermal: Int       // PowerManager.THERMAL_STATUS_* (-1 unknown)
    ) {
        /** Warm enough to pace down. */
        val warm: Boolean get() = tempC >= WARN_C || thermal >= PowerManager.THERMAL_STATUS_MODERATE
        /** Hot enough to pause. */
        val tooHot: Boolean get() = tempC >= PAUSE_C || thermal >= PowerManager.THERMAL_STATUS_SEVERE
        /** Don't keep grinding into real heat — wind the run down. */
        val mustStop: Boolean get() = tempC >= STOP_C || thermal >= PowerManager.THERMAL_STATUS_CRITICAL

        /**
         * Temperature wins when both causes hold; otherwise the thermal label is used, falling
         * back to "critical" when status is unknown. For example, 45.4 gives "battery reached
         * 45°C".
         */
        fun stopReason(): String =
            if (tempC >= STOP_C) "battery reached ${"%.0f".format(tempC)}°C"
            else "phone reported ${thermalLabel ?: "critical"} heat"

        /**
         * Statuses above CRITICAL (emergency, shutdown) all fall to "emergency"; -1 gives null.
         */
        val thermalLabel: String? get() = when (thermal) {
            -1 -> null
            PowerManager.THERMAL_STATUS_NONE -> "normal"
            PowerManager.THERMAL_STATUS_LIGHT -> "light"
            PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
            PowerManager.THERMAL_STATUS_SEVERE -> "severe"
            PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
            else -> "emergency"
        }
    }

    // Thresholds for a phone on charge.
    const val WARN_C = 40.0   // pace down
    const val PAUSE_C = 42.0  // pause
    const val RESUME_C = 38.0 // resume threshold
    const val STOP_C = 45.0   // wind down

    fun read(ctx: Context): Reading? {
        // A null receiver just returns the sticky intent and registers nothing, so there is
        // nothing to unregister; with no sticky broadcast the result is null.
        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        // This guards the level division against a zero scale.
        val scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        // currentThermalStatus needs API 29; earlier devices get -1, below every status, so only
        // temperature drives the flags.
        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus
        } else -1
        // Temperature arrives in tenths of a degree, so 412 becomes 41.2. Level 150 on scale 200
        // becomes 75.
        return Reading(
            tempC = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0,
            plugged = bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0,
            level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / scale,
            thermal = thermal,
        )
    }
}
