package me.elrerex.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.ProfileBridgeEngine

/**
 * 📱 ELREREX SHORTCUT RECEIVER ACTIVITY
 * Hỗ trợ click icon ngoài màn hình chính để khởi chạy App Nick 2.
 */
class ShortcutReceiverActivity : Activity() {

    companion object {
        const val EXTRA_TARGET_PACKAGE = "EXTRA_TARGET_PACKAGE"
        const val EXTRA_APP_NAME = "EXTRA_APP_NAME"

        /**
         * Tạo Intent khởi chạy đến ShortcutReceiverActivity.
         */
        fun createLaunchIntent(context: Context, packageName: String, appName: String): Intent {
            return Intent(context, ShortcutReceiverActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                putExtra(EXTRA_TARGET_PACKAGE, packageName)
                putExtra(EXTRA_APP_NAME, appName)
                // Mở trong task mới, xóa các activity nằm phía trên
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    /**
     * Accepts either the package extra from createLaunchIntent or a data URI whose scheme-specific
     * part is the package name.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Ẩn mọi hiệu ứng chuyển cửa sổ để app trông giống mở trực tiếp không bị giật giao diện
        overridePendingTransition(0, 0)
        // The transition override comes before super.onCreate so the opening animation is
        // suppressed from the start.
        super.onCreate(savedInstanceState)

        // 1. Trích xuất thông tin gói mục tiêu từ Intent trực tiếp
        var packageName = intent.getStringExtra(EXTRA_TARGET_PACKAGE)
        if (packageName == null) {
            // Fallback only when the extra is absent; an empty extra is kept and then skips the
            // launch below.
            packageName = intent.data?.schemeSpecificPart
        }

        val appName = intent.getStringExtra(EXTRA_APP_NAME) ?: "Ứng dụng"
        LogCollector.log("ShortcutReceiver", "Nhận click từ màn hình chính cho gói: $packageName ($appName)")

        // 2. Khởi chạy qua ProfileBridgeEngine
        if (!packageName.isNullOrEmpty()) {
            // An empty or missing package skips the launch silently, but the activity still closes
            // after the delay.
            Toast.makeText(this, "🚀 Đang mở $appName (Nick 2)...", Toast.LENGTH_SHORT).show()
            val success = ProfileBridgeEngine.launchApp(this, packageName)
            if (!success) {
                LogCollector.log("ShortcutReceiver", "⚠️ Không thể khởi chạy $packageName qua ProfileBridgeEngine")
                Toast.makeText(this, "⚠️ Không thể mở $appName. Vui lòng kiểm tra lại.", Toast.LENGTH_LONG).show()
            }
        }

        // 3. Đóng sau 300ms
        Handler(Looper.getMainLooper()).postDelayed({
            finish()
            overridePendingTransition(0, 0)
        }, 300)
    }
}
