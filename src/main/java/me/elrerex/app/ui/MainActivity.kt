package me.elrerex.app.ui

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import me.elrerex.app.core.AppScanner
import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.ProfileBridgeEngine
import me.elrerex.app.core.ElreRexAdminReceiver
import me.elrerex.app.core.updater.UpdateManager
import me.elrerex.app.ui.theme.ElreRexTheme

/**
 * Runs in two modes: as profile owner it only reapplies profile configuration and shows nothing;
 * otherwise it builds the local controller screen.
 */
class MainActivity : ComponentActivity() {

    private lateinit var appScanner: AppScanner
    private lateinit var updateManager: UpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        LogCollector.log("MainActivity", "Khởi động Second Soul v3.2.5 (Managed Profile Engine)")

        // Hành vi khác nhau tùy đang chạy trong Work Profile hay User 0
        if (ProfileBridgeEngine.isProfileOwner(this)) {
            // NẾU LÀ PROFILE OWNER: Cấu hình Work Profile
            val devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val component = ElreRexAdminReceiver.getComponentName(this)
            
            // Reapplied on every create and again in onResume, so configureProfile must tolerate
            // repeated calls.
            ElreRexAdminReceiver.configureProfile(this, devicePolicyManager, component)
            
            // Empty content and an early return: appScanner and updateManager stay uninitialised
            // in this mode, so nothing here may touch them.
            setContent {
                // Không hiển thị giao diện nào trong Work Profile.
            }
            // finish() không được gọi ở đây
            return
        } else {
            // NẾU LÀ USER 0 CHÍNH: Vô hiệu hóa LaunchBridgeActivity
            try {
                val bridgeComponent = ComponentName(this, LaunchBridgeActivity::class.java)
                // DONT_KILL_APP keeps this process alive while the component is switched off; a
                // failure is only logged and the screen still loads.
                packageManager.setComponentEnabledSetting(
                    bridgeComponent,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            } catch (e: Exception) {
                Log.w("MainActivity", "Lỗi vô hiệu hóa bridge ở User 0: ${e.message}")
            }
        }

        // Nếu là USER 0, khởi tạo giao diện controller cục bộ
        appScanner = AppScanner(this)
        updateManager = UpdateManager(this)
        
        setContent {
            ElreRexTheme {
                HomeScreen(
                    appScanner = appScanner,
                    updateManager = updateManager
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Same profile-owner check as onCreate, so the two lifecycle paths never mix.
        if (ProfileBridgeEngine.isProfileOwner(this)) {
            // Cấu hình lại Work Profile mỗi lần quay lại
            val devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val component = ElreRexAdminReceiver.getComponentName(this)
            ElreRexAdminReceiver.configureProfile(this, devicePolicyManager, component)
        } else {
            // Đồng bộ danh sách app clone từ Work Profile
            ProfileBridgeEngine.syncClonedPackagesFromWorkProfile(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the provisioning request is logged; other results pass through to the superclass
        // unchanged.
        if (requestCode == ProfileBridgeEngine.REQUEST_PROVISION) {
            LogCollector.log("MainActivity", "Kết quả thiết lập Không Gian Thứ 2: resultCode=$resultCode")
        }
    }
}
