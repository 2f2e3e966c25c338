/*
 * Pins a home-screen shortcut for one app by passing its package name, display name and icon to
 * HomeScreenShortcutHelper, then shows a confirmation toast.
 */
package me.elrerex.app.ui

import android.content.Context
import android.widget.Toast
import me.elrerex.app.core.HomeScreenShortcutHelper
import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.models.AppInfo

internal class PinShortcutAction(
    private val app: AppInfo,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        LogCollector.log("UI", "Người dùng bấm Ghim Shortcut: ${app.name}")
        HomeScreenShortcutHelper.pinAppToHomeScreen(
            context,
            app.packageName,
            app.name,
            app.icon
        )
        // The toast appears every time, because the helper's result is not checked here.
        Toast.makeText(context, "📌 Đã ghim biểu tượng ${app.name} ra Màn hình chính!", Toast.LENGTH_SHORT).show()
    }
}
