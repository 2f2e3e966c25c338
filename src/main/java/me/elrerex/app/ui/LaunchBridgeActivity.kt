package me.elrerex.app.ui

import android.app.Activity
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import java.io.File

import me.elrerex.app.core.ClonedAppsRegistry
import me.elrerex.app.core.ElreRexAdminReceiver
import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.PackageInstallReceiver
import me.elrerex.app.core.ProfileBridgeEngine

/**
 * Cầu nối trong Không Gian Thứ 2: nhận lệnh nhân bản, xóa, mở (được chuyển tiếp từ không gian
 * chính qua các cross-profile intent filter) và thực hiện chúng với quyền Profile Owner.
 */
class LaunchBridgeActivity : Activity() {

    companion object {
        private const val TAG = "LaunchBridge"
        const val ACTION_LAUNCH = "me.elrerex.app.action.BRIDGE_LAUNCH"
        const val ACTION_CLONE = "me.elrerex.app.action.BRIDGE_CLONE"
        const val ACTION_UNCLONE = "me.elrerex.app.action.BRIDGE_UNCLONE"
        const val EXTRA_TARGET_PACKAGE = "extra_target_package"

        /** Every action that the cross-profile filters forward, the wipe included. */
        val ALL_BRIDGE_ACTIONS = listOf(ACTION_LAUNCH, ACTION_CLONE, ACTION_UNCLONE, WipeBridgeActivity.ACTION_WIPE)

        /**
         * Volatile, so a read on another thread sees the outcome of the latest send.
         */
        @Volatile
        private var lastDispatchError: String? = null

        /** Message of the last send that failed; a later successful send clears it. */
        fun getLastDispatchError(): String? = lastDispatchError

        /**
         * Starts the implicit intent that the cross-profile filters forward into the work profile.
         * Returns false when nothing takes it, for example while no second space exists.
         */
        fun sendToWorkProfile(context: Context, action: String, packageName: String): Boolean {
            return try {
                val intent = Intent(action).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    // The package travels twice, as a data URI and as an extra. onCreate reads the
                    // extra first and falls back to the URI.
                    data = Uri.fromParts("package", packageName, null)
                    putExtra(EXTRA_TARGET_PACKAGE, packageName)
                    // NEW_TASK lets a non-Activity context, such as the application, start the
                    // intent.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                lastDispatchError = null
                LogCollector.log(TAG, "Đã chuyển lệnh $action ($packageName) sang Không Gian Thứ 2")
                true
            } catch (e: Exception) {
                // Falls back to the class name, so a failure without a message still leaves a
                // non-null error.
                lastDispatchError = e.message ?: e.javaClass.simpleName
                Log.w(TAG, "Lỗi chuyển lệnh $action: ${e.message}", e)
                LogCollector.log(TAG, "❌ Không chuyển được lệnh $action ($packageName): $lastDispatchError")
                false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action = intent.action
        // Same fallback as ShortcutReceiverActivity: the extra first, then the data URI.
        val packageName = intent.getStringExtra(EXTRA_TARGET_PACKAGE) ?: intent.data?.schemeSpecificPart
        LogCollector.log(TAG, "Nhận lệnh $action cho gói: $packageName")

        // Commands run only while this app is profile owner; anywhere else the activity just
        // finishes.
        if (packageName.isNullOrEmpty() || !ProfileBridgeEngine.isProfileOwner(this)) {
            LogCollector.log(TAG, "⚠️ Bỏ qua lệnh $action: không phải Profile Owner hoặc thiếu tên gói")
            finish()
            return
        }

        when (action) {
            ACTION_CLONE -> cloneIntoProfile(packageName)
            ACTION_UNCLONE -> ProfileBridgeEngine.uncloneApp(this, packageName)
            ACTION_LAUNCH -> ProfileBridgeEngine.launchApp(this, packageName)
            else -> LogCollector.log(TAG, "⚠️ Lệnh không hỗ trợ: $action")
        }
        // Every path finishes: the activity only carries out the command and has no screen of its
        // own.
        finish()
    }

    private fun cloneIntoProfile(packageName: String) {
        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // installExistingPackage makes a package already on the device available in this profile
        // without copying APKs. Any exception counts as a refusal and falls through to the
        // installer.
        val installed = try {
            dpm.installExistingPackage(ElreRexAdminReceiver.getComponentName(this), packageName)
        } catch (e: Exception) {
            LogCollector.log(TAG, "installExistingPackage exception: ${e.message}")
            false
        }
        if (installed) {
            // Only this path records the clone here; the installer path records nothing in this
            // method.
            ClonedAppsRegistry.addClonedPackage(this, packageName)
            LogCollector.log(TAG, "✅ Đã nạp $packageName bằng installExistingPackage")
            return
        }
        LogCollector.log(TAG, "installExistingPackage bị từ chối, cài $packageName qua PackageInstaller...")
        try {
            installFromApks(packageName)
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi cài qua PackageInstaller: ${e.message}", e)
            LogCollector.log(TAG, "❌ Lỗi cài $packageName qua PackageInstaller: ${e.message}")
        }
    }

    /** Writes the package's installed APK files (base and splits) into a session and commits it. */
    private fun installFromApks(packageName: String) {
        // MATCH_UNINSTALLED_PACKAGES lets the lookup find a package that isn't installed for this
        // profile's user.
        val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES)
        // Base APK first, then any splits. For example, a base plus two splits is written as
        // split_0 to split_2.
        val apks = listOf(appInfo.sourceDir) + (appInfo.splitSourceDirs?.toList() ?: emptyList())
        val installer = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(packageName)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apks.forEachIndexed { index, path ->
                val apk = File(path)
                session.openWrite("split_$index.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                }
            }
            val status = Intent(this, PackageInstallReceiver::class.java).apply {
                action = PackageInstallReceiver.ACTION_INSTALL_STATUS
                putExtra(EXTRA_TARGET_PACKAGE, packageName)
            }
            // Mutable: the installer adds the status extras to this intent.
            val pending = PendingIntent.getBroadcast(
                this, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            // commit returns at once; the outcome reaches PackageInstallReceiver later. The
            // session is closed by use afterwards.
            session.commit(pending.intentSender)
        }
        LogCollector.log(TAG, "Đã gửi phiên cài đặt #$sessionId cho $packageName (${apks.size} APK)")
    }
}
