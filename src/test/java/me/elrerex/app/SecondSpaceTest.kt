/*
 * Tests the work-profile side of the bridge by building intents exactly as the personal side sends
 * them and then delivering them in one of two ways. A direct delivery, while the app is not
 * profile owner, checks that nothing happens. Phone.forward first makes the app profile owner and
 * reruns Application.onCreate. It then lets the manifest's filters pick the receiving activity.
 * The effects are read back from shared recorders: Phone.host's installedExisting and
 * forwardingFilters, ClonedAppsRegistry, the shadow device policy manager's wipe count, and
 * Robolectric's queue of started activities.
 */
package me.elrerex.app

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.CrossProfileApps
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Process
import android.os.UserHandle
import androidx.test.ext.junit.runners.AndroidJUnit4
import me.elrerex.app.core.ClonedAppsRegistry
import me.elrerex.app.core.ElreRexAdminReceiver
import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.PackageInstallReceiver
import me.elrerex.app.core.ProfileBridgeEngine
import me.elrerex.app.ui.InstallResultActivity
import me.elrerex.app.ui.LaunchBridgeActivity
import me.elrerex.app.ui.WipeBridgeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/** The work-profile side: the bridge, the installs it starts, the wipe, and the app as profile owner. */
@RunWith(AndroidJUnit4::class)
class SecondSpaceTest {
    /**
     * Each access goes through Phone.app, the Robolectric application of the current test.
     */
    private val app get() = Phone.app
    /**
     * The bridge's enabled state is the sign of whether the app has configured itself as profile
     * owner.
     */
    private val bridge get() = ComponentName(app, LaunchBridgeActivity::class.java)

    /**
     * Runs before each test so every test has an installed package to clone, launch or wipe.
     */
    @Before
    fun installZalo() {
        Phone.install("com.zing.zalo", "Zalo")
    }

    /** What the personal side sends for [action], as Robolectric recorded it. */
    private fun sendFromPersonalSide(action: String): Intent {
        // nextStartedActivity removes the intent from Robolectric's queue, so each call returns
        // the next activity started after the previous read.
        assertTrue(LaunchBridgeActivity.sendToWorkProfile(app, action, "com.zing.zalo"))
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun forwardedCloneInstallsExistingPackageOnlyAsProfileOwner() {
        val clone = sendFromPersonalSide(LaunchBridgeActivity.ACTION_CLONE)
        // With the flag set, the stub accepts installExistingPackage, so an empty list below can
        // only mean the activity never asked for it.
        Phone.host.installExisting = true
        Robolectric.buildActivity(LaunchBridgeActivity::class.java, clone).create()
        assertTrue(Phone.host.installedExisting.isEmpty())

        // The cast proves the manifest routes ACTION_CLONE to this activity once it is enabled in
        // the profile.
        assertTrue(Phone.forward(clone) is LaunchBridgeActivity)
        assertEquals(listOf("com.zing.zalo"), Phone.host.installedExisting)
        assertTrue(ClonedAppsRegistry.isCloned(app, "com.zing.zalo"))
    }

    @Test
    fun refusedCloneInstallsThroughSessionWhoseStatusReachesReceiver() {
        Phone.install("org.example.notes", "Notes")
        // installExisting is left false here, so the stub refuses installExistingPackage and the
        // clone has to fall back to a PackageInstaller session.
        val installer = app.packageManager.packageInstaller
        Phone.forward(sendFromPersonalSide(LaunchBridgeActivity.ACTION_CLONE))
        // single fails unless exactly one session was opened for this package.
        val zaloSession = installer.allSessions.single { it.appPackageName == "com.zing.zalo" }.sessionId
        // The status is sent to the receiver attached to the session at commit, and the main
        // looper is idled so the receiver runs before the asserts.
        Phone.finishInstall(zaloSession, PackageInstaller.STATUS_SUCCESS)
        assertTrue(ClonedAppsRegistry.isCloned(app, "com.zing.zalo"))
        assertEquals("✅ Đã nhân bản tài khoản 2 thành công!", ShadowToast.getTextOfLatestToast())

        LaunchBridgeActivity.sendToWorkProfile(app, LaunchBridgeActivity.ACTION_CLONE, "org.example.notes")
        Phone.forward(shadowOf(app).nextStartedActivity)
        val notesSession = installer.allSessions.single { it.appPackageName == "org.example.notes" }.sessionId
        // A failing status with a message must not register the clone and must start
        // InstallResultActivity instead.
        Phone.finishInstall(notesSession, PackageInstaller.STATUS_FAILURE_STORAGE, "không đủ bộ nhớ")
        assertFalse(ClonedAppsRegistry.isCloned(app, "org.example.notes"))
        val result = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(InstallResultActivity::class.java, result).create()
        // Clicking the positive button must copy the package name, the status code and the message
        // to the clipboard. For STATUS_FAILURE_STORAGE and this message, that gives
        // "org.example.notes", then a newline, then "Mã " plus the code, a colon and the message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The copy may be posted to the main looper, so the looper is idled before the clipboard
        // is read.
        Phone.idle()
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals("org.example.notes\nMã ${PackageInstaller.STATUS_FAILURE_STORAGE}: không đủ bộ nhớ", copied)
    }

    @Test
    fun installWaitingForUserOpensSystemConfirmation() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // setPackage makes the broadcast explicit, so it reaches the app's own receiver.
        // STATUS_PENDING_USER_ACTION carries in EXTRA_INTENT the system screen that the receiver
        // must start.
        app.sendBroadcast(Intent(PackageInstallReceiver.ACTION_INSTALL_STATUS).setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        Phone.idle()
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun forwardedLaunchStartsLauncherActivityInProfile() {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zing.zalo")
        // Robolectric resolves nothing by default, so the launcher query is given one MAIN
        // activity for the package to find.
        shadowOf(app.packageManager).addResolveInfoForIntent(main, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.zing.zalo"; name = "com.zing.zalo.Main" }
        })
        Phone.forward(sendFromPersonalSide(LaunchBridgeActivity.ACTION_LAUNCH))
        assertEquals(ComponentName("com.zing.zalo", "com.zing.zalo.Main"), shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun wipeReachesWipeBridgeWhichWipesOnlyAsProfileOwner() {
        val wipe = sendFromPersonalSide(WipeBridgeActivity.ACTION_WIPE)
        // The entry is added after the intent is captured, so emptying the registry later can only
        // come from the forwarded wipe.
        ClonedAppsRegistry.addClonedPackage(app, "com.zing.zalo")
        Robolectric.buildActivity(WipeBridgeActivity::class.java, wipe).create()
        // Without profile ownership the activity must not call wipeData.
        assertEquals(0L, shadowOf(Phone.dpm).wipeCalledTimes)

        assertTrue(Phone.forward(wipe) is WipeBridgeActivity)
        assertEquals(1L, shadowOf(Phone.dpm).wipeCalledTimes)
        assertTrue(ClonedAppsRegistry.getClonedPackages(app).isEmpty())
    }

    @Test
    fun asProfileOwnerApplicationEnablesBridgeAndConfiguresProfile() {
        // Before the app becomes profile owner, the bridge is disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(bridge))
        Phone.becomeProfileOwner()
        // The Application has already been created by Robolectric, so onCreate is called again to
        // run its profile-owner setup.
        app.onCreate()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(bridge))
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT,
            Phone.dpm.getPermissionPolicy(ElreRexAdminReceiver.getComponentName(app)))
        val filters = Phone.host.forwardingFilters
        // The stub only records filters added with FLAG_PARENT_CAN_ACCESS_MANAGED. Three are
        // expected, in order: one without a data scheme, one for elrerex and one for package.
        assertEquals(listOf(null, "elrerex", "package"), filters.map { if (it.countDataSchemes() > 0) it.getDataScheme(0) else null })
        // Every filter must carry every bridge action.
        assertTrue(filters.all { f -> LaunchBridgeActivity.ALL_BRIDGE_ACTIONS.all { f.hasAction(it) } })
    }

    @Test
    fun asProfileOwnerAppsOfPersonalProfileAreNotCloned() {
        // This process runs in the second space; its other profile is the personal one, listing Notes.
        Phone.becomeProfileOwner()
        // UserHandle.getUid combines user 10 with this process's app id. For an app id of 10123
        // this gives uid 1010123, so the process appears to run in the second space.
        ShadowProcess.setUid(Phone.work.getUid(Process.myUid()))
        val personal = UserHandle.of(0)
        shadowOf(app.getSystemService(CrossProfileApps::class.java)).addTargetUserProfile(personal)
        // The package's launcher activity is listed only in the personal profile, which is the
        // other profile as seen from here.
        Phone.cloneInProfile("org.example.notes", personal)
        assertFalse(ProfileBridgeEngine.isAppCloned(app, "org.example.notes"))
        // The test expects a package installed in this space to count as cloned, while the
        // registry stays empty.
        assertTrue(ProfileBridgeEngine.isAppCloned(app, "com.zing.zalo"))
        assertTrue(ClonedAppsRegistry.getClonedPackages(app).isEmpty())
    }

    @Test
    fun upgradeReceiverReconfiguresProfileOrDisablesBridgeInUserZero() {
        // The bridge is enabled first so that disabling it on the replaced-package broadcast is
        // observable.
        app.packageManager.setComponentEnabledSetting(bridge, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        // In user 0, without profile ownership, the receiver must disable the bridge and add no
        // filters.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        Phone.idle()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(bridge))
        assertTrue(Phone.host.forwardingFilters.isEmpty())

        Phone.becomeProfileOwner()
        // As profile owner, a boot broadcast must re-enable the bridge and add the same three
        // filters as onCreate.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        Phone.idle()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(bridge))
        assertEquals(3, Phone.host.forwardingFilters.size)
    }

    @Test
    fun uncaughtExceptionIsStoredAndShownInDiagnostics() {
        // join waits until the thread has died, so the uncaught-exception handler has finished
        // writing before the file is read.
        Thread { throw IllegalStateException("boom on worker") }.apply { start(); join() }
        val crashFile = java.io.File(app.filesDir, "sandbox_crash.log")
        assertTrue(crashFile.readText().contains("[THÔNG ĐIỆP: boom on worker]"))
        assertTrue(LogCollector.getSystemDiagnosticInfo(app).contains("=== ⚠️ PHÁT HIỆN CRASH TRONG SANDBOX ==="))
    }
}
