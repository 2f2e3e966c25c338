/*
 * Handles a tap on Open for a cloned app. It asks ProfileBridgeEngine.launchApp to start the
 * package and shows a toast in either case. When the launch returns false, it passes the screen's
 * shared loading, profile-ready and list states to refreshApps so the app list can be reloaded.
 */
package me.elrerex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.elrerex.app.core.AppScanner
import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.ProfileBridgeEngine
import me.elrerex.app.core.models.AppInfo

internal class OpenAppAction(
    private val app: AppInfo,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val appScanner: AppScanner,
    private val isLoading: MutableState<Boolean>,
    private val isProfileReady: MutableState<Boolean>,
    private val appList: MutableState<List<AppInfo>>
) : () -> Unit {
    override fun invoke() {
        LogCollector.log("UI", "Người dùng bấm Mở: ${app.name}")
        val launched = ProfileBridgeEngine.launchApp(context, app.packageName)
        // On false, the longer toast is shown first and refreshApps runs right after it.
        if (launched) {
            Toast.makeText(context, "🚀 Đang mở ${app.name} (Nick 2)...", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "🚀 Đang nạp ${app.name} vào Không Gian Thứ 2...", Toast.LENGTH_LONG).show()
            refreshApps(coroutineScope, context, appScanner, isLoading, isProfileReady, appList)
        }
    }
}
