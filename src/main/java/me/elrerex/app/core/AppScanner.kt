/*
 * Builds the list of apps offered for cloning from the package manager's installed applications.
 * It skips this app itself and factory system apps, except for a fixed set of popular packages.
 * Each entry carries its label, its icon and a cloned flag from ProfileBridgeEngine. The result is
 * sorted with cloned apps first, then popular apps, then by lowercase name. A failure during the
 * scan is logged, and whatever was collected up to that point is still returned sorted.
 */
package me.elrerex.app.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.os.UserManager

import me.elrerex.app.core.models.AppInfo

class AppScanner(private val context: Context) {
    private val packageManager: PackageManager = context.packageManager
    private val launcherApps: LauncherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    private val userManager: UserManager = context.getSystemService(Context.USER_SERVICE) as UserManager
    
    // Các App phổ biến mặc định
    private val popularPackages = setOf(
        "com.facebook.katana",      // Facebook
        "com.facebook.orca",        // Messenger
        "com.instagram.android",    // Instagram
        "com.zing.zalo",            // Zalo
        "org.telegram.messenger",   // Telegram
        "com.whatsapp",             // WhatsApp
        "com.tiktok.android",       // TikTok
        "com.ss.android.ugc.trill", // TikTok
        "com.twitter.android",      // Twitter / X
        "com.google.android.youtube" // YouTube
    )

    fun getInstalledApps(): List<AppInfo> {
        val result = mutableListOf<AppInfo>()
        val seenPackageNames = mutableSetOf<String>()

        // Quét danh sách ứng dụng đã cài đặt (Raw Package Manager Scan)
        try {
            val installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (app in installedApplications) {
                val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                val isUpdatedSystem = (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                
                // Lọc app hệ thống: Bỏ các app System gốc chưa được cập nhật, trừ các app phổ biến
                if (isSystem && !isUpdatedSystem && !popularPackages.contains(app.packageName)) {
                    continue
                }

                // add returns false for a repeat, so each package appears at most once. The
                // own-package check comes first, so this app is never listed.
                if (app.packageName != context.packageName && seenPackageNames.add(app.packageName)) {
                    val name = packageManager.getApplicationLabel(app).toString()
                    // A failed icon lookup gives null instead of dropping the app.
                    val icon = try { packageManager.getApplicationIcon(app) } catch (e: Exception) { null }
                    val isCloned = ProfileBridgeEngine.isAppCloned(context, app.packageName)

                    result.add(
                        AppInfo(
                            name = name,
                            packageName = app.packageName,
                            icon = icon,
                            isCloned = isCloned
                        )
                    )
                }
            }
        } catch (e: Exception) {
            LogCollector.log("AppScanner", "Lỗi quét local installedApplications", e)
        }

        // Descending order on booleans puts true first. For example, an uncloned Zalo sorts after
        // every cloned app but before an uncloned non-popular app. Lowercasing keeps letter case
        // from splitting the alphabetical order.
        return result.sortedWith(
            compareByDescending<AppInfo> { it.isCloned }
                .thenByDescending { popularPackages.contains(it.packageName) }
                .thenBy { it.name.lowercase() }
        )
    }
}
