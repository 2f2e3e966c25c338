package me.elrerex.app.core

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.CrossProfileApps
import android.content.pm.LauncherApps
import android.os.Process
import android.os.UserHandle
import android.util.Log
import me.elrerex.app.ui.LaunchBridgeActivity

object ProfileBridgeEngine {
    /**
     * Request code passed to startActivityForResult by provisionProfile, so the caller's
     * onActivityResult can tell the provisioning result apart from other results.
     */
    const val REQUEST_PROVISION = 2001
    private const val TAG = "ProfileBridgeEngine"

    /**
     * Kiểm tra xem App hiện tại có đang giữ quyền Profile Owner (Kích hoạt thẳng) hay không.
     */
    fun isProfileOwner(context: Context): Boolean {
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.isProfileOwnerApp(context.packageName)
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi kiểm tra isProfileOwner: ${e.message}")
            false
        }
    }

    /**
     * Lấy UserHandle của Không Gian Thứ 2 (Work Profile) bằng cách duyệt các user profile cấp phát.
     */
    fun getWorkProfileUserHandle(context: Context): UserHandle? {
        return try {
            // Below Android R the work profile is found through LauncherApps: any profile that is
            // not the current user counts, and the first such one wins.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                val lApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
                val currentUser = Process.myUserHandle()
                lApps.profiles.firstOrNull { it != currentUser }
            } else {
                // From R onward, CrossProfileApps lists only the other profiles this app may
                // reach, so the current user does not need to be filtered out.
                val crossApps = context.getSystemService(CrossProfileApps::class.java)
                val targetProfiles = crossApps.targetUserProfiles
                
                // 🚀 Ưu tiên thu hẹp phạm vi tìm chính xác ManagedProfile khi đạt SDK 35 (VanillaIceCream)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    // On SDK 35 and above a managed profile is preferred over other target
                    // profiles; if none is managed, the first target is still used.
                    val managedProfile = targetProfiles.firstOrNull { crossApps.isManagedProfile(it) }
                    managedProfile ?: targetProfiles.firstOrNull()
                } else {
                    targetProfiles.firstOrNull()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi khi lấy work profile user handle: ${e.message}")
            // Any lookup failure is treated the same as having no second profile, so callers only
            // ever check for null.
            null
        }
    }

    /**
     * Kiểm tra xem Không Gian Thứ 2 đã được thiết lập ở chế độ managed profile chưa
     */
    fun isReady(context: Context): Boolean {
        // Ready means either this process is itself the profile owner (it runs inside the second
        // profile) or a second profile is reachable from here.
        return isProfileOwner(context) || getWorkProfileUserHandle(context) != null
    }

    /**
     * Gọi API managed-profile provisioning để yêu cầu Android tự khởi tạo Không Gian Thứ 2.
     */
    fun provisionProfile(activity: Activity, requestCode: Int = REQUEST_PROVISION) {
        try {
            LogCollector.log("ProfileBridgeEngine", "Bắt đầu yêu cầu Android khởi tạo Không Gian Thứ 2...")
            val intent = Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE).apply {
                putExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    ElreRexAdminReceiver.getComponentName(activity)
                )
                putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, true)
            }
            activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi khi khởi chạy provision: ${e.message}", e)
            LogCollector.log("ProfileBridgeEngine", "❌ Lỗi khởi tạo Không Gian: ${e.message}")
        }
    }

    /**
     * Returns whether the package has a launcher activity in the second profile, and brings the
     * registry in line with that answer in both directions.
     */
    fun isAppCloned(context: Context, packageName: String): Boolean {
        // As profile owner this process runs inside the second profile, whose other profile is the
        // personal parent, so only the local check below applies.
        val profileOwner = isProfileOwner(context)
        val targetProfile = if (profileOwner) null else getWorkProfileUserHandle(context)
        if (targetProfile != null) {
            try {
                val lApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
                val activities = lApps.getActivityList(packageName, targetProfile)
                // An installed package without a launcher activity counts here as not cloned and
                // is removed from the registry.
                val isInstalled = activities.isNotEmpty()
                if (isInstalled) {
                    ClonedAppsRegistry.addClonedPackage(context, packageName)
                } else {
                    ClonedAppsRegistry.removeClonedPackage(context, packageName)
                }
                return isInstalled
            } catch (e: Exception) {
                Log.w(TAG, "Lỗi tra cứu LauncherApps cho $packageName: ${e.message}")
            }
        }
        
        // Reached as profile owner, when no profile was found or when the LauncherApps query threw.
        // As profile owner this process runs inside the profile, so the local package manager
        // shows that profile's packages.
        if (profileOwner) {
            return try {
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: Exception) {
                false
            }
        }
        
        // Neither check could confirm the package, so it is reported as not cloned.
        return false
    }

    /**
     * Nhân bản ứng dụng trực tiếp (Profile Owner) hoặc lấy gián tiếp (Work Profile).
     */
    fun cloneApp(context: Context, packageName: String): Result<Boolean> {
        return try {
            LogCollector.log("ProfileBridgeEngine", "Bắt đầu nhân bản app: $packageName")
            
            // As profile owner the package is unhidden, enabled and installed in place. Each step
            // has its own try so one refused call does not stop the next.
            if (isProfileOwner(context)) {
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val admin = ElreRexAdminReceiver.getComponentName(context)
                
                // 1. Bỏ ẩn, bật app
                try {
                    dpm.setApplicationHidden(admin, packageName, false)
                } catch (e: Exception) {}
                
                try {
                    dpm.enableSystemApp(admin, packageName)
                } catch (e: Exception) {}
                
                // 2. Cài app trực tiếp trong Work Profile
                val success = try {
                    dpm.installExistingPackage(admin, packageName)
                } catch (e: Exception) {
                    LogCollector.log("ProfileBridgeEngine", "installExistingPackage exception: ${e.message}")
                    false
                }
                
                // Only a true result from installExistingPackage counts as a direct clone; a false
                // result or an exception falls through to the bridge activity below.
                if (success) {
                    ClonedAppsRegistry.addClonedPackage(context, packageName)
                    LogCollector.log("ProfileBridgeEngine", "✅ Đã nhân bản thành công trực tiếp: $packageName")
                    Result.success(true)
                } else {
                    // Fallback dùng Bridge nếu Profile Owner nhưng system install bị cấm
                    val intent = Intent(context, LaunchBridgeActivity::class.java).apply {
                        action = "me.elrerex.app.action.BRIDGE_CLONE"
                        putExtra("extra_target_package", packageName)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    // In this branch the package is added to the registry and success(true) is
                    // returned as soon as the bridge activity has been started, before the install
                    // is confirmed.
                    ClonedAppsRegistry.addClonedPackage(context, packageName)
                    Result.success(true)
                }
            } else {
                // Dùng Bridge truyền sang Work Profile
                val sent = LaunchBridgeActivity.sendToWorkProfile(context, "me.elrerex.app.action.BRIDGE_CLONE", packageName)
                if (sent) {
                    // Đợi tối đa 1.5 giây để app xuất hiện trong Không Gian Thứ 2
                    val targetProfile = getWorkProfileUserHandle(context)
                    var isActuallyInstalled = false
                    val lApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
                    
                    if (targetProfile != null) {
                        // Polls up to 5 times with 300 ms between checks, about 1.5 s in total,
                        // and stops at the first sighting of a launcher activity in the target
                        // profile. The sleeps block the calling thread.
                        for (i in 1..5) {
                            try {
                                Thread.sleep(300)
                                val activities = lApps.getActivityList(packageName, targetProfile)
                                if (activities.isNotEmpty()) {
                                    isActuallyInstalled = true
                                    break
                                }
                            } catch (e: Exception) {}
                        }
                    }
                    
                    if (isActuallyInstalled) {
                        ClonedAppsRegistry.addClonedPackage(context, packageName)
                        LogCollector.log("ProfileBridgeEngine", "✅ Đã nạp thành công $packageName vào Không Gian Thứ 2!")
                    } else {
                        LogCollector.log("ProfileBridgeEngine", "Đã gửi lệnh nhân bản $packageName, chờ người dùng xác nhận cài đặt.")
                    }
                    // success(false) means the command was sent but the package did not appear
                    // within the wait, for example while the user still has to confirm the
                    // install. It is not an error.
                    Result.success(isActuallyInstalled)
                } else {
                    // The bridge's last dispatch error becomes the failure message; the fixed text
                    // is used only when the bridge reports none.
                    val bridgeErr = LaunchBridgeActivity.getLastDispatchError() ?: "Không gửi được lệnh sang Không Gian Thứ 2 (không có chi tiết lỗi)."
                    LogCollector.log(
                        "ProfileBridgeEngine",
                        "❌ Không thể chuyển tiếp lệnh nhân bản $packageName: $bridgeErr"
                    )
                    Result.failure(Exception(bridgeErr))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception khi clone app $packageName: ${e.message}", e)
            LogCollector.log("ProfileBridgeEngine", "❌ Ngoại lệ khi clone $packageName: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Xóa ứng dụng khỏi Không Gian Thứ 2, không gỡ trực tiếp gốc.
     */
    fun uncloneApp(context: Context, packageName: String): Boolean {
        return try {
            LogCollector.log("ProfileBridgeEngine", "Bắt đầu xóa nhân bản app: $packageName")
            // The registry entry is removed before the package is hidden or the command is sent,
            // so it is gone even if a later step fails.
            ClonedAppsRegistry.removeClonedPackage(context, packageName)
            
            if (isProfileOwner(context)) {
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // Hiding keeps the package installed in the profile; it only stops being visible
                // and launchable there.
                dpm.setApplicationHidden(ElreRexAdminReceiver.getComponentName(context), packageName, true)
                LogCollector.log("ProfileBridgeEngine", "✅ Đã ẩn/xóa $packageName khỏi Không Gian Thứ 2")
            } else {
                val sent = LaunchBridgeActivity.sendToWorkProfile(context, "me.elrerex.app.action.BRIDGE_UNCLONE", packageName)
                LogCollector.log("ProfileBridgeEngine", "✅ Đã phát lệnh xóa $packageName qua Bridge: sent=$sent")
            }
            // Reports true once the command has been issued, whether or not the bridge send
            // succeeded.
            true
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi unclone $packageName: ${e.message}", e)
            LogCollector.log("ProfileBridgeEngine", "❌ Lỗi unclone: ${e.message}")
            false
        }
    }

    /**
     * Khởi chạy ứng dụng nhân bản đè lên môi trường Không Gian Thứ 2.
     */
    fun launchApp(context: Context, packageName: String): Boolean {
        return try {
            LogCollector.log("ProfileBridgeEngine", "Khởi chạy app clone: $packageName")
            
            // 1. Direct launch nếu ở Profile Owner
            if (isProfileOwner(context)) {
                // If there is no launch intent, the code falls through to the cross-profile paths
                // below instead of returning.
                val intent = context.packageManager.getLaunchIntentForPackage(packageName)
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    context.startActivity(intent)
                    LogCollector.log("ProfileBridgeEngine", "✅ Đã mở $packageName trực tiếp trong Không Gian Thứ 2")
                    return true
                }
            }

            val targetProfile = getWorkProfileUserHandle(context)
            if (targetProfile != null) {
                // Đánh thức Work Profile nếu nó đang ở Quiet Mode (Chế độ ngủ)
                try {
                    val userManager = context.getSystemService(Context.USER_SERVICE) as android.os.UserManager
                    // A profile in quiet mode is asked to turn it off before the launch is tried.
                    // The launch below goes ahead whatever this request returns.
                    if (userManager.isQuietModeEnabled(targetProfile)) {
                        LogCollector.log("ProfileBridgeEngine", "Đang đánh thức Không Gian Thứ 2 trước khi mở app...")
                        userManager.requestQuietModeEnabled(false, targetProfile)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Lỗi kiểm tra quiet mode: ${e.message}")
                }

                // Khởi chạy app trực tiếp trong work profile bằng LauncherApps
                try {
                    val lApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
                    val activities = lApps.getActivityList(packageName, targetProfile)
                    if (activities.isNotEmpty()) {
                        // Starts the first launcher activity listed for the package in the target
                        // profile.
                        lApps.startMainActivity(
                            activities[0].componentName,
                            targetProfile,
                            null,
                            null
                        )
                        LogCollector.log("ProfileBridgeEngine", "✅ Đã mở $packageName bằng LauncherApps trực tiếp vào Không Gian Thứ 2 (0% hộp thoại hỏi, 0% bounce-back)!")
                        return true
                    } else {
                        LogCollector.log("ProfileBridgeEngine", "⚠️ App $packageName chưa nạp vào Không Gian Thứ 2. Tự động phát lệnh nạp...")
                        LaunchBridgeActivity.sendToWorkProfile(context, "me.elrerex.app.action.BRIDGE_CLONE", packageName)
                        // False here means the package is not yet in the profile and a clone
                        // command has been sent. The bridge launch below is not tried.
                        return false // Trả về false để Loading/UI biết và đang tiến hành nạp tự động
                    }
                } catch (e: Exception) {
                    // If the LauncherApps launch throws, the code continues to the bridge launch
                    // command below.
                    Log.w(TAG, "LauncherApps.startMainActivity fallback: ${e.message}")
                }
            }

            // 2. Bridge relay cho App thường
            val sent = LaunchBridgeActivity.sendToWorkProfile(context, "me.elrerex.app.action.BRIDGE_LAUNCH", packageName)
            LogCollector.log("ProfileBridgeEngine", "Phát lệnh mở $packageName qua Bridge: sent=$sent")
            sent
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi khi mở app clone $packageName: ${e.message}", e)
            LogCollector.log("ProfileBridgeEngine", "❌ Lỗi mở app $packageName: ${e.message}")
            false
        }
    }

    /**
     * Đồng bộ & Lấy danh sách ứng dụng đang nằm trong môi trường Không Gian Thứ 2 để hiển thị trong danh mục riêng biệt.
     */
    fun syncClonedPackagesFromWorkProfile(context: Context) {
        try {
            // Without a second profile the registry is left as it is rather than cleared.
            val userHandle = getWorkProfileUserHandle(context) ?: return
            val lApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
            // A null package lists launcher activities of every package in that profile. The set
            // keeps a package with several launcher activities only once.
            val activities = lApps.getActivityList(null, userHandle)
            val packages = mutableSetOf<String>()
            for (activity in activities) {
                val pkg = activity.applicationInfo.packageName
                // This app and packages under the com.android. and com.google.android. prefixes
                // are left out of the registry.
                if (pkg != context.packageName && !pkg.startsWith("com.android.") && !pkg.startsWith("com.google.android.")) {
                    packages.add(pkg)
                }
            }
            // Replaces the whole registry with what the profile holds now, so entries for packages
            // no longer present are dropped.
            ClonedAppsRegistry.setClonedPackages(context, packages)
            LogCollector.log("ProfileBridgeEngine", "✅ Đã đồng bộ ${packages.size} ứng dụng từ Không Gian Thứ 2 vào danh mục.")
        } catch (e: Exception) {
            Log.w(TAG, "Lỗi đồng bộ app từ work profile: ${e.message}")
        }
    }

    /**
     * Lấy chính xác danh sách ứng dụng đang tồn tại trong Không Gian Thứ 2 (để hiển thị).
     */
    fun getClonedPackages(context: Context): List<String> {
        // Unlike the sync above, this list only leaves out this app itself. A missing profile or a
        // failed query gives an empty list, and the registry is not changed.
        val packages = mutableSetOf<String>()
        val userHandle = getWorkProfileUserHandle(context)
        if (userHandle != null) {
            try {
                val lApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
                val activities = lApps.getActivityList(null, userHandle)
                for (activity in activities) {
                    val pkg = activity.applicationInfo.packageName
                    if (pkg != context.packageName) {
                        packages.add(pkg)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Lỗi getClonedPackages: ${e.message}")
            }
        }
        return packages.toList()
    }
}
