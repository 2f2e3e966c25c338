/*
 * Installs a process-wide crash handler as soon as the base context is attached, then on creation
 * turns the launch bridge activity on or off depending on whether the app is the profile owner.
 * The crash handler writes to Logcat and LogCollector, appends the trace through CrashStorage, and
 * then passes the throwable to the handler that was installed before it, so the platform's normal
 * crash handling still follows. In the profile-owner case, the profile is also configured through
 * ElreRexAdminReceiver.
 */
package me.elrerex.app

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log

import me.elrerex.app.core.CrashStorage
import me.elrerex.app.core.LogCollector

class ElreRexApplication : Application() {

    /**
     * The handler is installed here, before onCreate runs, so crashes later in startup are already
     * caught. The closure captures base to resolve the process name and the crash file location.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        
        // Bắt mọi lỗi crash từ các luồng (background threads) hoặc process phụ
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val processName = getProcessName(base)
            val msg = "FATAL CRASH [Process: $processName, Thread: ${thread.name}]: ${throwable.message}"
            Log.e("ElreRexApp", msg, throwable)
            LogCollector.log("ElreRexApp", "❌ $msg", throwable)
            
            // Lưu vết xuống file sandbox_crash.log
            CrashStorage.saveCrash(base, "$processName/${thread.name}", throwable)
            
            // This is forwarded last because the prior handler may end the process. The safe call
            // skips it when no handler was set.
            defaultExceptionHandler?.uncaughtException(thread, throwable)
        }
    }

    override fun onCreate() {
        super.onCreate()
        
        LogCollector.log("ElreRexApp", "Second Soul Application onCreate")
        
        // Chỉ bật LaunchBridgeActivity khi ứng dụng là Profile Owner, ngược lại thì tắt nó
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as? android.app.admin.DevicePolicyManager
            val bridgeComponent = android.content.ComponentName(this, me.elrerex.app.ui.LaunchBridgeActivity::class.java)
            
            // A missing DevicePolicyManager is treated as not being the profile owner.
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            if (dpm != null && dpm.isProfileOwnerApp(packageName)) {
                LogCollector.log("ElreRexApp", "🚀 Tiến trình chạy trong Không Gian Thứ 2 (Profile Owner)")
                packageManager.setComponentEnabledSetting(
                    bridgeComponent,
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP
                )
                
                // Gọi cấu hình static để kiểm soát profile
                me.elrerex.app.core.ElreRexAdminReceiver.configureProfile(this, dpm, me.elrerex.app.core.ElreRexAdminReceiver.getComponentName(this))
            } else {
                packageManager.setComponentEnabledSetting(
                    bridgeComponent,
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP
                )
            }
        } catch (e: Exception) {
            Log.e("ElreRexApp", "Lỗi cấu hình profile trong Application: ${e.message}", e)
        }
    }

    /**
     * On API 28 and later, this returns the real process name, so a crash in a secondary process
     * is labeled separately. Below API 28, or if the call throws, it falls back to the package
     * name, which is the default name of the main process.
     */
    private fun getProcessName(context: Context): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                context.packageName
            }
        } catch (e: Exception) {
            context.packageName
        }
    }
}
