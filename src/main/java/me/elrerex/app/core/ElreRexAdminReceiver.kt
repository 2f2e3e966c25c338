/*
 * Sets up and maintains a managed work profile in which this app is profile owner. When
 * provisioning finishes, onProfileProvisioningComplete passes the DevicePolicyManager and admin
 * ComponentName to configureProfile. ProfileUpgradeReceiver calls the same method again later, so
 * it must cope with an already configured profile. configureProfile names and enables the profile,
 * opens cross-profile access, lifts install restrictions, enables two activities and installs
 * filters that forward bridge intents from the personal profile into the work profile.
 */
package me.elrerex.app.core

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import me.elrerex.app.ui.LaunchBridgeActivity

/**
 * Second Soul Device Admin Receiver.
 * Handles Work Profile provisioning, cross-profile configuration, and intent forwarding.
 */
class ElreRexAdminReceiver : DeviceAdminReceiver() {

    companion object {
        private const val TAG = "ElreRexAdminReceiver"

        /**
         * Every policy call in this class and in ProfileUpgradeReceiver passes this name as the
         * admin argument, and DevicePolicyManager rejects admin calls whose component is not an
         * active admin of the calling user.
         */
        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context.applicationContext, ElreRexAdminReceiver::class.java)
        }

        /**
         * Runs the numbered steps in order inside one outer try. Steps 3, 4, 5 and the filter
         * clearing each have their own catch, so a failure there is logged and the next step still
         * runs. A throw from setProfileName, setProfileEnabled or any addCrossProfileIntentFilter
         * call lands in the outer catch, which skips every later step, including the final success
         * log.
         */
        fun configureProfile(context: Context, dpm: DevicePolicyManager, admin: ComponentName) {
            try {
                // 1. Set clean profile name
                dpm.setProfileName(admin, "Second Soul")

                // 2. Enable profile explicitly
                dpm.setProfileEnabled(admin)

                // 3. Cross-Profile Package Allowlist (Android 11+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        // Only this app's own package is put on the cross-profile allowlist; a
                        // failure goes to logcat as a warning and the method carries on.
                        dpm.setCrossProfilePackages(admin, setOf(context.packageName))
                        LogCollector.log(TAG, "✅ Đã cấp quyền tương tác liên không gian (setCrossProfilePackages).")
                    } catch (e: Exception) {
                        Log.w(TAG, "setCrossProfilePackages error: ${e.message}")
                    }
                }

                // 4. Ensure Install Packages is allowed inside Work Profile
                try {
                    // Auto-grant permission requests as profile owner
                    dpm.setPermissionPolicy(admin, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT)
                    // The four calls in this block run in sequence, so if one throws, the rest of
                    // the block is skipped, the error reaches logcat only, and step 5 still runs.
                    dpm.setPermissionGrantState(
                        admin,
                        context.packageName,
                        android.Manifest.permission.REQUEST_INSTALL_PACKAGES,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                    )
                    
                    // Clear user restrictions preventing installs
                    dpm.clearUserRestriction(
                        admin,
                        android.os.UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES
                    )
                    dpm.clearUserRestriction(
                        admin,
                        android.os.UserManager.DISALLOW_INSTALL_APPS
                    )
                    LogCollector.log(TAG, "✅ Đã tự động cấp quyền REQUEST_INSTALL_PACKAGES trong Không Gian Thứ 2.")
                } catch (e: Exception) {
                    Log.w(TAG, "Lỗi cấp quyền cài đặt: ${e.message}")
                }

                // 5. Enable LaunchBridgeActivity & MainActivity in the Work Profile
                try {
                    // Enabled state is kept per user, and ProfileUpgradeReceiver disables the
                    // bridge activity wherever the app is not profile owner, so both activities
                    // are enabled explicitly here. DONT_KILL_APP keeps the process alive while
                    // this method is still running.
                    val pm = context.packageManager
                    val bridgeComp = ComponentName(context, LaunchBridgeActivity::class.java)
                    val mainComp = ComponentName(context, "me.elrerex.app.ui.MainActivity")
                    pm.setComponentEnabledSetting(
                        bridgeComp,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                    )
                    pm.setComponentEnabledSetting(
                        mainComp,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                    )
                    LogCollector.log(TAG, "✅ Đã kích hoạt LaunchBridgeActivity & MainActivity trong Không Gian Thứ 2.")
                } catch (e: Exception) {
                    Log.w(TAG, "Lỗi khi kích hoạt bridge components: ${e.message}")
                }

                // 6. Cross-Profile Intent forwarder (Personal -> Work)
                try {
                    // Clearing first means a repeat run replaces the forwarding rules instead of
                    // stacking new copies on top of old ones; if clearing throws, the error is
                    // dropped and the new filters are added anyway.
                    dpm.clearCrossProfileIntentFilters(admin)
                } catch (e: Exception) {
                    // Ignore
                }

                val bridgeActions = LaunchBridgeActivity.ALL_BRIDGE_ACTIONS

                // Matcher A: bridge actions without data
                val filterA = IntentFilter().apply {
                    // A filter with no data scheme matches only intents that carry no data, so
                    // this one covers bare bridge actions and never the URIs handled by B and C.
                    bridgeActions.forEach { addAction(it) }
                    addCategory(Intent.CATEGORY_DEFAULT)
                }

                // Matcher B: text commands (elrerex://cmd)
                val filterB = IntentFilter().apply {
                    bridgeActions.forEach { addAction(it) }
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addDataScheme("elrerex")
                    // A null port means any port matches, so only the host "cmd" under the
                    // elrerex scheme is required.
                    addDataAuthority("cmd", null)
                }

                // Matcher C: package: scheme intents
                val filterC = IntentFilter().apply {
                    bridgeActions.forEach { addAction(it) }
                    addCategory(Intent.CATEGORY_DEFAULT)
                    // Only the scheme is set, so any package: URI paired with a bridge action
                    // matches, whatever package it names.
                    addDataScheme("package")
                }

                // FLAG_PARENT_CAN_ACCESS_MANAGED makes matching intents sent in the personal
                // profile resolve into the work profile, so forwarding runs one way only.
                dpm.addCrossProfileIntentFilter(admin, filterA, DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED)
                dpm.addCrossProfileIntentFilter(admin, filterB, DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED)
                dpm.addCrossProfileIntentFilter(admin, filterC, DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED)

                LogCollector.log(TAG, "✅ Đã cấu hình Không Gian Thứ 2 và IntentForwarder 1 chiều Personal -> Work thành công.")
            } catch (e: Exception) {
                // Reports to both logcat and LogCollector, unlike the inner steps, whose failures
                // reach logcat alone.
                Log.e(TAG, "Lỗi khi cấu hình profile: ${e.message}", e)
                LogCollector.log(TAG, "❌ Lỗi cấu hình profile: ${e.message}")
            }
        }
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        super.onProfileProvisioningComplete(context, intent)
        LogCollector.log(TAG, "🎉 Không Gian Thứ 2 đã được khởi tạo thành công từ Android OS!")
        Log.d(TAG, "Profile provisioning completed successfully!")

        // Runs inside the newly provisioned profile, where this app is profile owner, so the
        // policies set by configureProfile apply to that profile.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminComponent = getComponentName(context)
        configureProfile(context, dpm, adminComponent)
    }

    /**
     * Only logs; enabling or disabling the admin changes no policy here.
     */
    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        LogCollector.log(TAG, "Second Soul Device Admin đã được kích hoạt.")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        LogCollector.log(TAG, "Second Soul Device Admin đã bị hủy.")
    }
}
