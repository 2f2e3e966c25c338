/*
 * Handles a tap that removes an app's clone. It calls ProfileBridgeEngine.uncloneApp directly on
 * the caller's thread. Only when that call returns true does it unmark the package in
 * ClonedAppsRegistry and flag the entry as not cloned in the shared appList.
 */
package me.elrerex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import me.elrerex.app.core.ClonedAppsRegistry
import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.ProfileBridgeEngine
import me.elrerex.app.core.models.AppInfo

internal class DeleteCloneAction(
    private val app: AppInfo,
    private val context: Context,
    private val appList: MutableState<List<AppInfo>>
) : () -> Unit {
    override fun invoke() {
        LogCollector.log("UI", "Người dùng bấm Xóa nhân bản: ${app.name} (${app.packageName})")
        val removed = ProfileBridgeEngine.uncloneApp(context, app.packageName)
        // On false, the registry and the list stay unchanged and only the warning toast appears.
        if (removed) {
            ClonedAppsRegistry.unmarkCloned(context, app.packageName)
            appList.value = appList.value.map {
                if (it.packageName == app.packageName) it.copy(isCloned = false) else it
            }
            Toast.makeText(context, "🗑️ Đã xóa bản nhân bản của ${app.name}!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "⚠️ Lỗi khi xóa bản nhân bản của ${app.name}", Toast.LENGTH_SHORT).show()
        }
    }
}
