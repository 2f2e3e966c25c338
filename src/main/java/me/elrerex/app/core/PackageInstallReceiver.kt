/*
 * Handles status broadcasts from PackageInstaller sessions and acts on the status. On success it
 * records the target package as cloned and shows a toast; on pending user action it starts the
 * system confirmation screen. Any other status opens a result screen, unless the user aborted. The
 * target package comes from a custom extra, and a missing value reads as an empty string. Every
 * outcome is written to LogCollector.
 */
package me.elrerex.app.core

import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.widget.Toast
import me.elrerex.app.ui.InstallResultActivity

class PackageInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so such an intent falls into the else
        // branch and is reported as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val targetPkg = intent.getStringExtra("extra_target_package") ?: ""
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        LogCollector.log(TAG, "Kết quả PackageInstaller cho gói '$targetPkg': status=$status, message=$message")
        Log.d(TAG, "onReceive: status=$status, targetPkg=$targetPkg, message=$message")

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                // A blank package name skips the registry, but the success toast still shows.
                if (targetPkg.isNotBlank()) {
                    // Lưu package name vào danh sách các ứng dụng đã clone
                    ClonedAppsRegistry.addClonedPackage(context, targetPkg)
                }
                LogCollector.log(TAG, "🎉 Đã cài đặt thành công $targetPkg vào Không Gian Thứ 2!")
                Toast.makeText(context, "✅ Đã nhân bản tài khoản 2 thành công!", Toast.LENGTH_SHORT).show()
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Cần mở giao diện xác nhận (Confirm dialog) của hệ thống.
                val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 and later use the typed getParcelableExtra; older releases need the
                    // deprecated untyped form.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                
                if (confirmIntent != null) {
                    // NEW_TASK is needed because the activity is started from a receiver context
                    // rather than an activity.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val options = ActivityOptions.makeBasic()
                            // On API 34 and later, the options ask the system to allow the
                            // background activity start for this launch.
                            options.setPendingIntentBackgroundActivityStartMode(
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                            )
                            context.startActivity(confirmIntent, options.toBundle())
                        } else {
                            context.startActivity(confirmIntent)
                        }
                        LogCollector.log(TAG, "🚀 Đã kích hoạt hộp thoại xác nhận cài đặt của hệ thống cho $targetPkg")
                    } catch (e: Exception) {
                        // A failed launch is only logged; the user gets no fallback screen or
                        // toast here.
                        Log.e(TAG, "Lỗi khởi chạy confirmIntent: ${e.message}", e)
                        LogCollector.log(TAG, "❌ Lỗi mở hộp thoại xác nhận: ${e.message}")
                    }
                } else {
                    LogCollector.log(TAG, "⚠️ confirmIntent rỗng trong STATUS_PENDING_USER_ACTION")
                }
            }
            else -> {
                LogCollector.log(TAG, "⚠️ PackageInstaller kết thúc với mã [$status]: $message")
                // STATUS_FAILURE_ABORTED shows nothing beyond the log. Any other failure shows
                // text such as "Mã <code>: <message>", and a null message appears as "null".
                if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                    // Không hiện dialog nếu người dùng chủ động Huỷ
                    try {
                        InstallResultActivity.show(context, targetPkg, "Mã " + status + ": " + message)
                    } catch (e: Exception) {
                        Log.e(TAG, "Lỗi hiện kết quả cài đặt: ${e.message}", e)
                        // If the result activity cannot be shown, a long toast with the installer
                        // message is shown instead.
                        Toast.makeText(context, "❌ Không cài được: " + message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "PackageInstallReceiver"
        /**
         * Public action name for install-status intents; onReceive reads only the extras and does
         * not compare the action.
         */
        const val ACTION_INSTALL_STATUS = "me.elrerex.app.action.INSTALL_STATUS"
    }
}
