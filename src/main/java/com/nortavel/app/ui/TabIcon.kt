/*
 * The bottom bar's tab icons: one solid shape each (mine a circle, wallet a square, top a
 * triangle, settings a diamond) in the content colour the bar gives, so selected and unselected
 * tabs differ by colour.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

private val triangle = GenericShape { size, _ ->
    moveTo(size.width / 2, 0f); lineTo(size.width, size.height); lineTo(0f, size.height); close()
}

private val diamond = GenericShape { size, _ ->
    moveTo(size.width / 2, 0f); lineTo(size.width, size.height / 2)
    lineTo(size.width / 2, size.height); lineTo(0f, size.height / 2); close()
}

@Composable
internal fun TabIcon(idx: Int) {
    val shape = when (idx) { 0 -> CircleShape; 1 -> RectangleShape; 2 -> triangle; else -> diamond }
    Box(Modifier.size(20.dp).background(LocalContentColor.current, shape))
}
