/*
 * Draws two tabs: index 0 shows all apps and index 1 shows cloned apps. Tapping a tab writes its
 * index into selectedTab.
 */
package me.elrerex.app.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import me.elrerex.app.core.models.AppInfo

@Composable
internal fun HomeScreenTabs(selectedTab: MutableState<Int>, appList: MutableState<List<AppInfo>>) {
    Tab(selected = selectedTab.value == 0, onClick = { selectedTab.value = 0 }, text = {
        allAppsTabLabel(appList, selectedTab)
    })
    Tab(selected = selectedTab.value == 1, onClick = { selectedTab.value = 1 }, text = {
        Text("Đã nhân bản (${appList.value.count { it.isCloned }})", fontWeight = if (selectedTab.value == 1) FontWeight.Bold else FontWeight.Normal)
    })
}
