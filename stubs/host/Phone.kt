package me.elrerex.app

import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.CrossProfileApps
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.os.UserHandle
import android.os.UserManager
import androidx.test.core.app.ApplicationProvider
import me.elrerex.app.core.ElreRexAdminReceiver
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUserManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File

/**
 * Stand-in for the phone (Robolectric plays it): installed apps, the second space, its launcher
 * activities and the app as its profile owner. Used by the tests and by StartOnHost.
 */
object Phone {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val work: UserHandle = UserHandle.of(10)
    val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    val launcherApps get() = app.getSystemService(LauncherApps::class.java)

    fun install(pkg: String, label: String, flags: Int = 0): ApplicationInfo {
        val info = ApplicationInfo().apply {
            packageName = pkg
            name = label
            nonLocalizedLabel = label
            this.flags = flags
            sourceDir = File.createTempFile(pkg, ".apk").apply { writeText("apk of $pkg") }.path
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = info
        })
        return info
    }

    fun addWorkProfile() {
        shadowOf(app.getSystemService(UserManager::class.java))
            .addProfile(0, work.identifier, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE)
        shadowOf(app.getSystemService(CrossProfileApps::class.java)).addTargetUserProfile(work)
    }

    /** The package's launcher activity in the second space, as the profile's launcher lists it. */
    fun cloneInProfile(pkg: String, profile: UserHandle = work) {
        val activity = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.Main"
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        val internal = LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0), profile)
        shadowOf(launcherApps).addActivity(profile, ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, app),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, internal),
        ))
    }

    fun becomeProfileOwner() = shadowOf(dpm).setProfileOwner(ElreRexAdminReceiver.getComponentName(app))

    val host: HostDevicePolicyManager get() = Shadow.extract(dpm)
    val launcher: HostLauncherApps get() = Shadow.extract(launcherApps)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The system installer ends a committed session: its status goes to the session's receiver. */
    fun finishInstall(sessionId: Int, status: Int, message: String? = null) {
        val sessions = ReflectionHelpers.getField<Map<Int, Any>>(Shadow.extract(app.packageManager.packageInstaller), "sessions")
        val receiver = ReflectionHelpers.getField<IntentSender>(Shadow.extract(sessions[sessionId]), "statusReceiver")
        // Only the status reaches the receiver. Unlike a real PackageInstaller commit, no package
        // gets installed.
        receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null)
        idle()
    }

    /**
     * Carries an intent that the personal side sent into the second space: there the app is
     * profile owner, its Application has enabled the bridge, and the manifest's filters pick the
     * activity that receives it.
     */
    fun forward(intent: Intent): Activity {
        becomeProfileOwner()
        app.onCreate()
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent).create().get()
    }
}
