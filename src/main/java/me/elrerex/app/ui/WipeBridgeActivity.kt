package me.elrerex.app.ui

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import me.elrerex.app.core.ClonedAppsRegistry
import me.elrerex.app.core.LogCollector

/**
 * WipeBridgeActivity - gọi wipeData(0) để xóa Work Profile khi app là Profile Owner.
 *
 * Trước khi xóa, danh sách app đã clone trong ClonedAppsRegistry được làm rỗng.
 */
class WipeBridgeActivity : Activity() {

    companion object {
        const val ACTION_WIPE = "me.elrerex.app.action.BRIDGE_WIPE"
        private const val TAG = "WipeBridgeActivity"

        fun createIntent(context: Context): Intent {
            return Intent(context, WipeBridgeActivity::class.java).apply {
                action = ACTION_WIPE
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
    }

    /**
     * Guarded by an isProfileOwnerApp check because wipeData is only honoured for a profile owner;
     * any other caller finishes at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any exception from the policy calls is logged to both Logcat and LogCollector, and the
        // activity still finishes.
        try {
            val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val isPO = dpm.isProfileOwnerApp(packageName)

            if (!isPO) {
                LogCollector.log(TAG, "\u274c T\u1eeb ch\u1ed1i wipeData \u2014 kh\u00f4ng ph\u1ea3i Profile Owner.")
                finish()
                return
            }

            LogCollector.log(TAG, "\ud83d\uddd1\ufe0f Ng\u01b0\u1eddi d\u00f9ng x\u00e1c nh\u1eadn x\u00f3a s\u1ea1ch Kh\u00f4ng Gian Th\u1ee9 2.")
            
            // X\u00f3a danh s\u00e1ch app \u0111\u00e3 clone
            ClonedAppsRegistry.setClonedPackages(this, emptySet())

            // goi wipeData \u2014 H\u1ec7 \u0111i\u1ec1u h\u00e0nh s\u1ebd x\u00f3a to\u00e0n b\u1ed9 d\u1eef li\u1ec7u Work Profile
            dpm.wipeData(0)
            // Reached only if wipeData returned without throwing.
            LogCollector.log(TAG, "\u2705 \u0110\u00e3 g\u1ecdi wipeData(0) \u2014 Android s\u1ebd x\u00f3a to\u00e0n b\u1ed9 Work Profile.")

        } catch (e: Exception) {
            Log.e(TAG, "L\u1ed7i wipeData: ${e.message}", e)
            LogCollector.log(TAG, "\u274c L\u1ed7i wipeData: ${e.javaClass.simpleName}: ${e.message}")
        }

        finish()
    }
}
