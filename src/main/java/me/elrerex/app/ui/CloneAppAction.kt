/*
 * Handles a tap that clones one app into the second profile and runs as a no-argument callback.
 * invoke logs the tap and does the work in the given coroutine scope. It reads isProfileReady to
 * decide between starting profile provisioning and calling ProfileBridgeEngine.cloneApp. The
 * outcome is reported through the shared states isLoading, appList and cloneError, through toasts,
 * and through ClonedAppsRegistry.
 */
package me.elrerex.app.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.elrerex.app.core.ClonedAppsRegistry
import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.ProfileBridgeEngine
import me.elrerex.app.core.models.AppInfo

internal class CloneAppAction(
    private val app: AppInfo,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val isProfileReady: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val appList: MutableState<List<AppInfo>>,
    private val cloneError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        LogCollector.log("UI", "Người dùng bấm + Nhân bản: ${app.name} (${app.packageName})")
        coroutineScope.launch {
            // When the profile is not ready, nothing is cloned. Provisioning starts only if the
            // context is an Activity, and isLoading is never set because the return comes first.
            if (!isProfileReady.value) {
                Toast.makeText(context, "Vui lòng bấm kích hoạt Không Gian Thứ 2 trước!", Toast.LENGTH_SHORT).show()
                if (context is Activity) {
                    ProfileBridgeEngine.provisionProfile(context)
                }
                return@launch
            }

            isLoading.value = true
            val result = ProfileBridgeEngine.cloneApp(context, app.packageName)

            // false: installation still waits for the user in the system dialog
            if (result.getOrNull() == false) {
                Toast.makeText(context, "📲 Hãy bấm Cài đặt trong hộp thoại hệ thống để hoàn tất ${app.name}.", Toast.LENGTH_LONG).show()
            } else {
                // Reaching this branch with isSuccess means the result held true, since false was
                // handled above. The package is recorded in the registry before the list changes.
                if (result.isSuccess) {
                    ClonedAppsRegistry.markCloned(context, app.packageName)
                    // A new list is assigned so Compose sees the change, and only entries with a
                    // matching packageName get isCloned = true.
                    appList.value = appList.value.map {
                        if (it.packageName == app.packageName) it.copy(isCloned = true) else it
                    }
                    Toast.makeText(context, "🎉 Đã nhân bản ${app.name}! Bấm 'Mở' khi bạn muốn sử dụng.", Toast.LENGTH_SHORT).show()
                } else {
                    val err = result.exceptionOrNull()?.message ?: "Không rõ nguyên nhân"
                    LogCollector.log("UI", "❌ Lỗi nhân bản ${app.packageName}: $err")
                    cloneError.value = err
                }
            }
            // This is cleared on both the pending-dialog path and the finished path.
            isLoading.value = false

        }
    }
}
