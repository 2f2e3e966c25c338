/*
 * Handles every broadcast this receiver gets by checking whether the app is profile owner in the
 * current user. In the work profile it reruns ElreRexAdminReceiver.configureProfile, so policies
 * and forwarding filters are applied again. In any other user it disables LaunchBridgeActivity, so
 * that activity stays usable only where configureProfile enabled it.
 */
package me.elrerex.app.core

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import me.elrerex.app.ui.LaunchBridgeActivity

/**
 * BroadcastReceiver for system broadcasts.
 * Configures Profile Owner settings if running in the Work Profile,
 * or disables LaunchBridgeActivity in User 0.
 */
class ProfileUpgradeReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "ProfileUpgradeReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        LogCollector.log("ProfileUpgradeReceiver", "Nhan broadcast he thong: $action")
        Log.d(TAG, "onReceive: action=$action")

        // The as? cast yields null when no DevicePolicyManager comes back, which routes the call
        // to the else branch instead of throwing.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        val adminComponent = ElreRexAdminReceiver.getComponentName(context)

        // The branch depends only on profile ownership; the action is logged but never compared.
        if (dpm != null && dpm.isProfileOwnerApp(context.packageName)) {
            LogCollector.log("ProfileUpgradeReceiver", "🚀 Dang o Khong Gian Thu 2, tu dong tai cau hinh profile...")
            ElreRexAdminReceiver.configureProfile(context, dpm, adminComponent)
        } else {
            // Running on Personal Profile (User 0)
            // Ensure LaunchBridgeActivity is disabled in User 0
            try {
                val bridgeComp = ComponentName(context, LaunchBridgeActivity::class.java)
                context.packageManager.setComponentEnabledSetting(
                    bridgeComp,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                LogCollector.log("ProfileUpgradeReceiver", "✅ Đã vô hiệu hóa LaunchBridgeActivity ở Không Gian Chính (User 0)")
            } catch (e: Exception) {
                Log.w(TAG, "Lỗi vô hiệu hóa LaunchBridgeActivity ở User 0: ${e.message}")
            }
        }
    }
}
