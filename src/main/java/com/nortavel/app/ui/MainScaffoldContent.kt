/*
 * Builds the main screen as a composable that is called on an instance holding the activity. The
 * selected tab index survives activity recreation through rememberSaveable, while the profile is
 * read once from Store and passed, with the scaffold's inner padding, to whichever tab screen is
 * shown.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

import com.nortavel.app.data.Store

/**
 * Main screen: a scaffold with a bottom navigation bar that switches between
 * the mine, wallet, top and settings screens.
 */
internal class MainScaffoldContent(private val activity: MainActivity) {
  @Composable
  operator fun invoke() {
    // Holds 0 to 3, matching the item indices below.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var me by remember { mutableStateOf(Store.me(activity)) }
    val itemColors = NavigationBarItemDefaults.colors(
      selectedIconColor = onSignal, selectedTextColor = fg,
      indicatorColor = signal, unselectedIconColor = mute, unselectedTextColor = mute,
    )
    Scaffold(
      modifier = Modifier.pointerInput(Unit) { detectTapGestures { } },
      bottomBar = {
        val items = arrayOf("我的" to 0, "钱包" to 1, "热荐" to 2, "设置" to 3)
        NavigationBar(containerColor = paper, contentColor = fg) {
          // Each item's index is its tab value, so a click sets tab and the when block below swaps
          // the content.
          items.forEach { (label, idx) ->
            NavigationBarItem(
              selected = tab == idx, onClick = { tab = idx },
              icon = { TabIcon(idx) }, label = { Text(label) }, colors = itemColors,
            )
          }
        }
      },
      containerColor = paper,
    ) { pad ->
      val m = Modifier.padding(pad)
      // For example, tab 2 shows TopScreen, and any value outside 0 to 2 falls to settings.
      when (tab) {
        0 -> MineScreen(me, m)
        1 -> WalletScreen(me, m)
        2 -> TopScreen(me, m)
        else -> {
          // Reloads the profile from the store after settings change it.
          val refreshMe = remember(activity) { { me = Store.me(activity) } }
          SettingsScreen(me, refreshMe, m)
        }
      }
    }
  }
}
