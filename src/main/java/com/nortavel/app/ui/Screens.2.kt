/*
 * Shared Compose building blocks for screens: a square-cornered outlined button whose border dims
 * when disabled, a private full-size column that scrolls vertically with fixed padding and
 * spacing, and an uppercase heading. The heading can show a label between two rules, and it always
 * shows a blinking block cursor after the title.
 */
package com.nortavel.app.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bordered ghost button, a scrolling screen frame and a heading with an animated cursor.
@Composable
fun Ghost(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Only the border reacts to enabled, switching from rule to mute; contentColor is fixed to fg,
    // so disabled text uses the library's default disabled color.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RectangleShape,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = fg,
        ),
        border = BorderStroke(2.dp, if (enabled) rule else mute),
        content = content,
    )
}
/**
 * The caller's modifier goes first, so its size or padding wraps the whole frame. Padding comes
 * after verticalScroll, so the margins scroll with the content. The scroll gives children
 * unbounded height, so fillMaxHeight or weight inside cannot fill the screen.
 */
@Composable
private fun Screen(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
@Composable
fun Title(title: String, label: String? = null) {
    Column {
        // With a null label the rules and the 10.dp spacer are skipped, so the title sits at the
        // top of the column.
        if (label != null) {
            HorizontalDivider(thickness = 2.dp, color = rule)
            Text(
                label.uppercase(),
                color = mute,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(vertical = 6.dp),
            )
            HorizontalDivider(thickness = 2.dp, color = rule)
            Spacer(Modifier.height(10.dp))
        }
        // Each Title runs its own transition. Over 1000 ms the easing returns 0 until the halfway
        // point, so opacity holds at 1 for 500 ms, then jumps to 0 for 500 ms, and the default
        // restart snaps it back to 1.
        val blink = rememberInfiniteTransition(label = "cursor")
        // Step easing: the cursor is either fully visible or hidden, giving a hard blink.
        val opacity by blink.animateFloat(
            initialValue = 1f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(
                animation = tween(1000, easing = remember { Easing { if (it < 0.5f) 0f else 1f } }),
            ),
            label = "cursor",
        )
        // Bottom alignment plus lineHeight equal to fontSize keeps the cursor near the bottom of
        // the letters instead of floating in extra leading.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                title.uppercase(),
                color = fg,
                fontFamily = display,
                fontSize = 34.sp,
                lineHeight = 34.sp,
            )
            // Alpha is applied before background, so the fill blinks.
            Box(
                modifier = Modifier
                    .padding(start = 4.dp, bottom = 6.dp)
                    .size(width = 22.dp, height = 7.dp)
                    .alpha(opacity)
                    .background(signal),
            )
        }
    }
}
